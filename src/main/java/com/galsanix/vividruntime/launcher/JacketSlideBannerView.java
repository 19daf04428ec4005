/*
 * Bar-style banner spanning the owner's full width at its top or bottom edge. It is built from an
 * inflated layout and slides in and out vertically by its own height. layoutMode records the
 * current edge. setViewLayout changes layoutMode at once and posts the matching layout params and
 * new slide animations to the owner's handler. fillBounds reports the rectangle for whichever edge
 * layoutMode holds.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norratro.utils.android.RuntimeLog;

/**
 * Slide up/down version of banner
 */
public final class JacketSlideBannerView extends JacketBannerView implements BannerInterface {
	final JacketView2 jacketView2;
	
	/**
	 * Height in pixels, used for the layout params, the slide distance and fillBounds.
	 */
	int barHeight = 0;
	private int layoutMode;

	/**
	 * Creates this JacketSlideBannerView and adds the bar layout.
	 */
	public JacketSlideBannerView(JacketView2 jacketView2, Context context, int height) {
		super(jacketView2, context);
		this.jacketView2 = jacketView2;

		LinearLayout linearLayout = (LinearLayout) ((Activity)getContext())
				.getLayoutInflater().inflate(LayoutIds.jacketBar, null);
		addView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		this.barHeight = height;
		
		// Starts at the top, matching the rule-less params the owner adds the bar with and the
		// animations made next.
		layoutMode = JacketCallback.LAYOUT_TOP;

		createSlideAnimations(JacketCallback.LAYOUT_TOP, height);
	}

	@Override	
	public int setViewLayout(int value) {
		RuntimeLog.logDebug("setViewLayout value:" + value);

		// Top of Screen
		if ((value & JacketCallback.LAYOUT_TOP) != 0 && layoutMode != JacketCallback.LAYOUT_TOP) {
			// layoutMode changes before the post runs, so fillBounds reports the new edge even
			// before the view has moved.
			layoutMode = JacketCallback.LAYOUT_TOP;
			jacketView2.handler.post(new Runnable() {
				public void run() {
					android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, barHeight);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					((JacketView2) getParent()).updateViewLayout(JacketSlideBannerView.this, layoutParams);
					createSlideAnimations(JacketCallback.LAYOUT_TOP, barHeight);
				}
			});
		// Bottom of Screen
		} else if ((value & JacketCallback.LAYOUT_BOTTOM) != 0 && layoutMode != JacketCallback.LAYOUT_BOTTOM) {
			layoutMode = JacketCallback.LAYOUT_BOTTOM;
			jacketView2.handler.post(new Runnable() {
				public void run() {
					android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, barHeight);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					((JacketView2) getParent()).updateViewLayout(JacketSlideBannerView.this, layoutParams);
					createSlideAnimations(JacketCallback.LAYOUT_BOTTOM, barHeight);
				}
			});
		} else {
			return -2;
		}
		return 0;
	}

	public void createSlideAnimations(int layout, int height) {
		Animation visible;
		Animation invisible;
		// At the bottom the bar enters from height pixels below its place and leaves downward. At
		// the top it uses -height instead: with 60 it slides from y -60 to 0 and back.
		if (layout == JacketCallback.LAYOUT_BOTTOM) {
			visible = new TranslateAnimation(0, 0, height, 0);
			invisible = new TranslateAnimation(0, 0, 0, height);
		} else {
			visible = new TranslateAnimation(0, 0, -height, 0);
			invisible = new TranslateAnimation(0, 0, 0, -height);
		}
		visible.setDuration(200);
		invisible.setDuration(200);
		setAnimations(visible, invisible);
	}

	@Override
	public void fillBounds(int[] rect) {
		if (layoutMode == JacketCallback.LAYOUT_BOTTOM) {
			// Bottom y is owner height minus bar height, e.g. 800 - 60 = 740; x is always 0 and
			// the width is the owner's full width.
			rect[0] = 00;
			rect[1] = jacketView2.height - barHeight;
		} else {
			rect[0] = 00;
			rect[1] = 00;
		}
		rect[2] = jacketView2.width;
		rect[3] = barHeight;
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void hide() {
		super.hide();
	}

}
