/*
 * Pairs a configuration entry with its two images. element is package-visible so that
 * AppsDatabaseHelper's sort and FooterResItem can read the index, and each getter passes through
 * to what it wraps.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * A button of the footer menu: the URL it opens and its released and pressed images.
 */
public class FooterMenuItem extends FooterItem {
	final FooterElementWrapper element;
	private final ButtonDrawables images;

	public FooterMenuItem(final FooterElementWrapper element, final ButtonDrawables images){
		this.element = element;
		this.images = images;
	}

	public final String getUrl(){
		return element.getUrl();
	}

	public final Drawable getImgReleased(){
		return images.getNormalDrawable();
	}

	public final Drawable getImgPressed(){
		return images.getPressedDrawable();
	}
}
