/*
 * Re-enables the header controls on the handler's thread, ending the lock that onClick set.
 */
package com.norratro.sns;

final class ReloadTask implements Runnable {
    final ReloadDelayTask outer;

    ReloadTask(ReloadDelayTask reloadDelayTask) {
        outer = reloadDelayTask;
    }

    @Override
    public final void run() {
        outer.outer.setClickableViewsEnabled(true);
    }
}
