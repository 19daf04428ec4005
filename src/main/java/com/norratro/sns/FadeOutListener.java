package com.norratro.sns;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

/**
 * Ends of the fade-out start the stored fade-in. The loop ends only if another listener replaces
 * this one, as hideGameUpdate does.
 */
final class FadeOutListener implements Animation.AnimationListener {
    final SNSMenuController outer;

    final Button button;
    final AlphaAnimation animation;

    FadeOutListener(SNSMenuController SNSMenuController, Button button1, AlphaAnimation alphaAnimation) {
        outer = SNSMenuController;
        button = button1;
        animation = alphaAnimation;
    }

    @Override
    public final void onAnimationEnd(Animation animation1) {
        button.startAnimation(animation);
    }

    @Override
    public final void onAnimationRepeat(Animation animation1) {

    }

    @Override
    public final void onAnimationStart(Animation animation1) {

    }
}
