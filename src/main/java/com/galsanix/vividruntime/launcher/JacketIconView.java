/*
 * Icon-style banner: a fixed 96×96 image pinned to one of eight screen positions, fading in and
 * out over 200 ms each. setViewLayout reduces the caller's bit mask to a single gravity. It then
 * posts a layout update to the owner's handler, so the view only moves when that handler runs.
 * fillBounds later reads the same gravity to compute the icon's rectangle within the owner's
 * display size. Before any setViewLayout, gravity is 0 and fillBounds reports the top-left corner,
 * which matches the rule-less layout params the owner adds the icon with.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norratro.utils.android.RuntimeLog;

/**
 * Icon version of banner
 */
public final class JacketIconView extends JacketBannerView implements BannerInterface {
	/**
	 * Same owner as the superclass's jacketView, used here for its handler and display size.
	 */
	final JacketView2 jacketView3;
	/**
	 * Used both for the posted layout params and for fillBounds; the constructor sets both to 96
	 * whatever width and height it is given.
	 */
	int  iconWidth = 0;
	int  iconHeight = 0;
	int  gravity; // combination of JacketCallback.LAYOUT_* bits

	public JacketIconView(JacketView2 jacketView3, Context context, int width, int height) {
		super(jacketView3, context);
		this.jacketView3 = jacketView3;
		
		ImageView jacketTypeIcon = new ImageView(getContext());
		jacketTypeIcon.setBackgroundResource(Color.parseColor("#00000000"));
		// The drawable is looked up by name at runtime, and getIdentifier returns 0 when no such
		// resource exists.
		int resourceId = getContext().getResources()
		    .getIdentifier("ggee_game_jacket_type_icon", "drawable", getContext().getPackageName());
		jacketTypeIcon.setImageResource(resourceId);
		
		addView(jacketTypeIcon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		iconWidth = 96;
		iconHeight = 96;

		// Installs the fade pair so that show and hide work before any setViewLayout call.
		playFadeAnimation();
	}

	void playFadeAnimation() {
		// Alpha from 0 to 1 fades in and 1 to 0 fades out.
		Animation visible = new AlphaAnimation(0, 1);
		Animation invisible = new AlphaAnimation(1, 0);

		visible.setDuration(200);
		invisible.setDuration(200);

		setAnimations(visible, invisible);
	}

	@Override
	public int setViewLayout(int value) {
		RuntimeLog.logDebug("setViewLayout value:" + value);

		// Defaults already cover top-left, so each branch overrides only the axis that differs.
		int vertical = RelativeLayout.ALIGN_PARENT_TOP;
		int horizontal = RelativeLayout.ALIGN_PARENT_LEFT;

		// Pairs are tried top row first, then bottom row, then vertical middle, and the first
		// match wins. For example, 13 (1|4|8) resolves to top-right. Extra bits are ignored.
		if ((value & JacketCallback.LAYOUT_TOP) != 0 && (value & JacketCallback.LAYOUT_LEFT) != 0) {
			gravity = JacketCallback.LAYOUT_TOP | JacketCallback.LAYOUT_LEFT;
		} else if ((value & JacketCallback.LAYOUT_TOP) != 0
				&& (value & JacketCallback.LAYOUT_RIGHT) != 0) {
			gravity = JacketCallback.LAYOUT_TOP | JacketCallback.LAYOUT_RIGHT;
			horizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else if ((value & JacketCallback.LAYOUT_TOP) != 0
				&& (value & JacketCallback.LAYOUT_HORIZONTAL_CENTER) != 0) {
			gravity = JacketCallback.LAYOUT_TOP | JacketCallback.LAYOUT_HORIZONTAL_CENTER;
			horizontal = RelativeLayout.CENTER_HORIZONTAL;
		}

		else if ((value & JacketCallback.LAYOUT_BOTTOM) != 0
				&& (value & JacketCallback.LAYOUT_LEFT) != 0) {
			gravity = JacketCallback.LAYOUT_BOTTOM | JacketCallback.LAYOUT_LEFT;
			vertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
		} else if ((value & JacketCallback.LAYOUT_BOTTOM) != 0
				&& (value & JacketCallback.LAYOUT_RIGHT) != 0) {
			gravity = JacketCallback.LAYOUT_BOTTOM | JacketCallback.LAYOUT_RIGHT;
			vertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
			horizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else if ((value & JacketCallback.LAYOUT_BOTTOM) != 0
				&& (value & JacketCallback.LAYOUT_HORIZONTAL_CENTER) != 0) {
			gravity = JacketCallback.LAYOUT_BOTTOM | JacketCallback.LAYOUT_HORIZONTAL_CENTER;
			vertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
			horizontal = RelativeLayout.CENTER_HORIZONTAL;
		}

		else if ((value & JacketCallback.LAYOUT_VERTICAL_CENTER) != 0
				&& (value & JacketCallback.LAYOUT_LEFT) != 0) {
			gravity = JacketCallback.LAYOUT_VERTICAL_CENTER | JacketCallback.LAYOUT_LEFT;
			vertical = RelativeLayout.CENTER_VERTICAL;
		} else if ((value & JacketCallback.LAYOUT_VERTICAL_CENTER) != 0
				&& (value & JacketCallback.LAYOUT_RIGHT) != 0) {
			gravity = JacketCallback.LAYOUT_VERTICAL_CENTER | JacketCallback.LAYOUT_RIGHT;
			vertical = RelativeLayout.CENTER_VERTICAL;
			horizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else {
			gravity = JacketCallback.LAYOUT_TOP | JacketCallback.LAYOUT_LEFT;
			vertical = RelativeLayout.ALIGN_PARENT_TOP;
		}

		final int lo_vertical = vertical;
		final int lo_horizontal = horizontal;
		// The move is posted rather than applied here, and the returned 0 does not wait for it;
		// fresh fade animations are made after each move.
		jacketView3.handler.post(new Runnable() {
			public void run() {
				android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						iconWidth, iconHeight);
				layoutParams.addRule(lo_vertical);
				layoutParams.addRule(lo_horizontal);
				((JacketView2) getParent()).updateViewLayout(JacketIconView.this, layoutParams);
				playFadeAnimation();
			}
		});

		return 0;
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void fillBounds(int[] rect) {
		// Offsets are measured in the owner's display size. On 480×800, for example, bottom-right
		// gives x = 384 and y = 704, and horizontal centre gives x = (480-96)/2 = 192.
		int offset_x = 0;
		int offset_y = 0;

		if ((gravity & JacketCallback.LAYOUT_LEFT) != 0)
			offset_x = 0;
		if ((gravity & JacketCallback.LAYOUT_RIGHT) != 0)
			offset_x = jacketView3.width - iconWidth;
		if ((gravity & JacketCallback.LAYOUT_HORIZONTAL_CENTER) != 0)
			offset_x = (jacketView3.width - iconWidth) / 2;

		if ((gravity & JacketCallback.LAYOUT_TOP) != 0)
			offset_y = 0;
		if ((gravity & JacketCallback.LAYOUT_BOTTOM) != 0)
			offset_y = jacketView3.height - iconHeight;
		if ((gravity & JacketCallback.LAYOUT_VERTICAL_CENTER) != 0)
			offset_y = (jacketView3.height - iconHeight) / 2;

		// Writes x, y, width and height into the caller's array, which must hold at least four
		// ints.
		rect[0] = offset_x;
		rect[1] = offset_y;
		rect[2] = iconWidth;
		rect[3] = iconHeight;
		RuntimeLog.logDebug("(" + rect[0] + "," + rect[1] + ")-(" + rect[2] + "," + rect[3] + ")");
	}

	@Override
	public void hide() {
		super.hide();
	}
}
