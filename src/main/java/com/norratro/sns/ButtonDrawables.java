/*
 * Stores two drawables, named normal and pressed, on a footer item; both fields start null and
 * stay so until their setters are called.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

public final class ButtonDrawables extends FooterItem {
	private Drawable normalDrawable;
	private Drawable pressedDrawable;

	public final Drawable getNormalDrawable(){
		return normalDrawable;
	}
	
	public final void setNormalDrawable(final Drawable normalDrawable){
		this.normalDrawable = normalDrawable;
	}
	
	public final Drawable getPressedDrawable(){
		return pressedDrawable;
	}
	
	public final void setPressedDrawable(final Drawable pressedDrawable){
		this.pressedDrawable = pressedDrawable;
	}
}
