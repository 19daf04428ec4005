/*
 * Ignores every animation event. hideGameUpdate installs it on the update button's running
 * animation, so that animation ends without starting its partner and the pulse stops.
 */
package com.norratro.sns;

import android.view.animation.Animation;

final class UpdateHideListener implements Animation.AnimationListener {
    final SNSMenuController outer;

    UpdateHideListener(SNSMenuController SNSMenuController) {
        outer = SNSMenuController;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {

    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }
}
