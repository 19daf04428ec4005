package com.norratro.sns;

import android.view.View;
import android.view.animation.Animation;

/**
 * This class is used as an animation listener for a view.
 * It hides the view when the animation ends.
 */
final class HideOnAnimationEndListener implements Animation.AnimationListener {
	private View view = null;
	HideOnAnimationEndListener(View view){
		this.view = view;
	}
	public final void onAnimationEnd(final Animation animation) {
		// This only runs for a non-null view, because onProgressChanged starts the fade only when
		// a background view exists.
		view.setVisibility(View.GONE);
	}
	public final void onAnimationRepeat(final Animation animation){}
	public final void onAnimationStart(final Animation animation){}

}
