/*
 * Posts ReloadTask to the controller's handler to run 500 ms later; onClick runs this on a new
 * thread.
 */
package com.norratro.sns;

final class ReloadDelayTask implements Runnable {
    final SNSMenuController outer;

    ReloadDelayTask(SNSMenuController SNSMenuController) {
        outer = SNSMenuController;
    }

    @Override
    public final void run() {
        outer.handler.postDelayed(new ReloadTask(this), 500L);
    }
}
