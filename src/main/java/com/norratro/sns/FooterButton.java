/*
 * Implements an image button that swaps its drawable to show released, pressed, pressed-when-open
 * and highlighted looks. It tracks pressed and highlight as independent bits in mState, and it
 * stores a URL. Each change method updates the bit even when its drawable was never set, in which
 * case the shown image stays as it was.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norratro.utils.noProguardInterface;

public class FooterButton extends ImageView implements noProguardInterface {

	/**
	 * These are bit flags, so a button can be pressed and highlighted at once, for example mState
	 * 3.
	 */
	private static final int STATE_HIGHLIGHT = 1 << 1;
	private static final int STATE_PRESSED = 1 << 0;
	private static final int STATE_RELEASED = 0;

	private int mState = STATE_RELEASED;

	private String mUrl;

	private Drawable mImgPressed;

	private Drawable mImgOpnedPressed;

	private Drawable mImgReleased;

	private Drawable mImgHighlight;

	public FooterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void changeImgHighlight() {
		if (null != mImgHighlight) {
			setImageDrawable(mImgHighlight);
		}
		// Adds the highlight bit and keeps any pressed bit.
		mState |= STATE_HIGHLIGHT;
	}

	public void changeImgOpendPressed() {
		if (null != mImgOpnedPressed) {
			setImageDrawable(mImgOpnedPressed);
		}
		// Shares the pressed bit with changeImgPressed, so the state alone cannot tell the two
		// pressed looks apart.
		mState |= STATE_PRESSED;
	}

	public void changeImgPressed() {
		if (null != mImgPressed) {
			setImageDrawable(mImgPressed);
		}
		mState |= STATE_PRESSED;
	}

	public void changeImgReleased() {
		if (null != mImgReleased) {
			setImageDrawable(mImgReleased);
		}
		// Clears both bits at once, so releasing also drops the highlight.
		mState = STATE_RELEASED;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isStateHighlight() {
		// Masks out the other bit: with mState 3, this gives 2 == 2, which is true.
		return STATE_HIGHLIGHT == (mState & STATE_HIGHLIGHT);
	}

	public boolean isStatePressed() {
		return STATE_PRESSED == (mState & STATE_PRESSED);
	}

	public void setImgHighlight(Drawable imgHighlight) {
		mImgHighlight = imgHighlight;
	}

	public void setImgOpenedPressed(Drawable imgOpenedPressed) {
		mImgOpnedPressed = imgOpenedPressed;
	}

	public void setImgPressed(Drawable imgPressed) {
		mImgPressed = imgPressed;
	}

	public void setImgReleased(Drawable imgReleased) {
		mImgReleased = imgReleased;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

}
