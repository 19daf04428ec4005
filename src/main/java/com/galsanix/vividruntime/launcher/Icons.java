/*
 * Mirrors R.drawable ids for the dialog icons and for the ticket menu's backgrounds and buttons
 * into constants of the same names. Each ticket image has a plain form and forms suffixed _540 and
 * _720, and the class has no instances.
 */
package com.galsanix.vividruntime.launcher;

/**
 * Drawable ids of the dialog and ticket-menu icons.
 */
public final class Icons {

	public static final int alert = R.drawable.alert;
	public static final int error = R.drawable.error;
	public static final int info = R.drawable.info;
	public static final int ticket_bg = R.drawable.ticket_bg;
	public static final int ticket_bg_540 = R.drawable.ticket_bg_540;
	public static final int ticket_bg_720 = R.drawable.ticket_bg_720;
	public static final int ticket_restart_button = R.drawable.ticket_restart_button;
	public static final int ticket_restart_button_540 = R.drawable.ticket_restart_button_540;
	public static final int ticket_restart_button_720 = R.drawable.ticket_restart_button_720;
	public static final int ticket_start_button = R.drawable.ticket_start_button;
	public static final int ticket_start_button_540 = R.drawable.ticket_start_button_540;
	public static final int ticket_start_button_720 = R.drawable.ticket_start_button_720;
	public static final int ticket_update_button = R.drawable.ticket_update_button;
	public static final int ticket_update_button_540 = R.drawable.ticket_update_button_540;
	public static final int ticket_update_button_720 = R.drawable.ticket_update_button_720;

	private Icons() {
	}
}
