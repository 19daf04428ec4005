/*
 * Base banner view: a clickable layout whose tap opens the social screen through the owning
 * JacketView2, passing that owner's appId. show and hide play the animation pair that a subclass
 * supplies through setAnimations. show makes the view visible before animating in. hide animates
 * out and sets the view GONE only when that animation ends. If no animations have been set, the
 * resulting exception is only logged.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.norratro.utils.android.RuntimeLog;

/**
 * View for banner
 */
public class JacketBannerView extends RelativeLayout {
	final JacketView2 jacketView;

	private Animation visibleAnimation = null;
	private Animation invisibleAnimation = null;

	public JacketBannerView(JacketView2 jacketView, Context context) {
		super(context);

		this.jacketView = jacketView;
		
		RuntimeLog.logDebug("Jacket JacketBannerView new");
		this.setClickable(true);

		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RuntimeLog.logDebug("jacket_goSocial");
				JacketBannerView.this.jacketView.goSocial(JacketBannerView.this.jacketView.appId);
			}
		});
	}

	public void show() {
		RuntimeLog.logDebug("start visibleAnimation");
		this.setVisibility(View.VISIBLE);

		try {
			this.startAnimation(visibleAnimation);
		} catch (Exception e) {
			RuntimeLog.logError("visibleAnimation:" + e.toString());
		}

	}

	public void setAnimations(Animation visible, Animation invisible) {
		visibleAnimation = visible;
		invisibleAnimation = invisible;
	}

	public void hide() {
		RuntimeLog.logDebug("start invisibleAnimation");
		try {
			// setAnimationListener replaces any earlier listener, so only the end of the latest
			// hide animation sets the view GONE.
			invisibleAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					JacketBannerView.this.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
			this.startAnimation(invisibleAnimation);
		} catch (Exception e) {
			RuntimeLog.logError("invisibleAnimation:" + e.toString());
		}
	}
}
