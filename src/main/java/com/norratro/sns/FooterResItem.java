/*
 * A menu button with one more image. getPosition returns the configuration index, the same value
 * AppsDatabaseHelper uses to order the bar's buttons.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * A button of the footer bar: a menu button's URL and images, its highlight image, and its 1-based
 * position in the bar.
 */
public final class FooterResItem extends FooterMenuItem {
	private final Drawable imgHighlight;

	public FooterResItem(final FooterElementWrapper element, final ButtonDrawables images, final Drawable imgHighlight){
		super(element, images);
		this.imgHighlight = imgHighlight;
	}

	public final Drawable getImgHighlight(){
		return imgHighlight;
	}

	public final int getPosition(){
		return element.getIndex();
	}
}
