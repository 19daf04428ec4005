/*
 * Mirrors each R.anim id into a constant of the same name, so code can refer to the animations
 * through this class; the class has no instances.
 */
package com.galsanix.vividruntime.launcher;

/**
 * Animation ids, by the names the code loads them under.
 */
public final class AnimIds {

	public static final int enter = R.anim.enter;
	public static final int exit = R.anim.exit;
	public static final int footer_close = R.anim.footer_close;
	public static final int footer_menu_close = R.anim.footer_menu_close;
	public static final int footer_menu_open = R.anim.footer_menu_open;
	public static final int footer_open = R.anim.footer_open;
	public static final int slide_in = R.anim.slide_in;
	public static final int slide_out = R.anim.slide_out;

	private AnimIds() {
	}
}
