/*
 * A Timer task that, when its delay runs out, posts hideView for its stored index onto AdSense's
 * handler, so the hide runs on the handler's thread rather than the Timer thread.
 */
package com.norratro.adview.mobclix;

import java.util.TimerTask;

final class FadeoutTask extends TimerTask {
    int index;
    final AdSense adSense;

    FadeoutTask(AdSense adSense) {
        this.adSense = adSense;
    }

    public final void setIndex(int i) {
        this.index = i;
    }

    @Override
    public void run() {
        adSense.handler.post(new Runnable() {
            public void run() {
                adSense.hideView(index);
            }
        });
    }
}
