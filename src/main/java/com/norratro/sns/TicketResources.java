/*
 * Holds the four ticket images that AppsDatabaseHelper loads from its "ticket_" files. Any of them
 * is null when its file could not be read, and the getters return them unchanged, so callers must
 * cope with null drawables.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * The images of the fifth footer button, which opens and closes the footer menu: released,
 * pressed, highlighted (menu open) and pressed while the menu is open.
 */
public final class TicketResources {
	private final ButtonDrawables images;
	private final Drawable imgHighlight;
	private final Drawable imgOpenedPressed;

	public TicketResources(final ButtonDrawables images, final Drawable imgHighlight, final Drawable imgOpenedPressed){
		this.images = images;
		this.imgHighlight = imgHighlight;
		this.imgOpenedPressed = imgOpenedPressed;
	}

	public final Drawable getImgReleased(){
		return images.getNormalDrawable();
	}

	public final Drawable getImgPressed(){
		return images.getPressedDrawable();
	}

	public final Drawable getImgHighlight(){
		return imgHighlight;
	}

	public final Drawable getImgOpenedPressed(){
		return imgOpenedPressed;
	}
}
