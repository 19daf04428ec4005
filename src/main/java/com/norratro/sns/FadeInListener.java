/*
 * Chains the update button's pulse: when the fade-in ends it starts the fade-out it was given, as
 * FadeOutListener does in the other direction.
 */
package com.norratro.sns;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

final class FadeInListener implements Animation.AnimationListener {
    final SNSMenuController outer;
    final Button button;
    final AlphaAnimation animation;

    FadeInListener(SNSMenuController SNSMenuController, Button button1, AlphaAnimation alphaAnimation1) {
        outer = SNSMenuController;
        button = button1;
        animation = alphaAnimation1;
    }

    @Override
    public final void onAnimationEnd(Animation animation1) {
        // Restarting on end rather than on repeat means the fade-out's 500 ms start offset applies
        // again on each cycle.
        button.startAnimation(animation);
    }

    @Override
    public final void onAnimationRepeat(Animation animation1) {

    }

    @Override
    public final void onAnimationStart(Animation animation1) {

    }
}
