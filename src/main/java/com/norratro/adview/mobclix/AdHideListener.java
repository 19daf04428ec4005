/*
 * Stops an ad view after its out animation finishes: hideView sets the view index here before
 * starting the animation, and at the end it calls AdSense.stopView for that index.
 */
package com.norratro.adview.mobclix;

import android.view.animation.Animation;

final class AdHideListener implements Animation.AnimationListener {
    private int index;
    final AdSense adSense;

    AdHideListener(AdSense adSense) {
        this.adSense = adSense;
    }

    public final void setIndex(int i) {
        this.index = i;
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        adSense.stopView(index);
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }
}
