/*
 * Mirrors R.drawable ids into constants of the same names. The button and header backgrounds come
 * in plain, Medium and Large forms, and the class has no instances.
 */
package com.galsanix.vividruntime.launcher;

/**
 * Drawable ids of the app's icons and backgrounds.
 */
public final class AppIcons {

	/**
	 * Each value is the id the resource compiler assigned, valid only against this app's own
	 * resources.
	 */
	public static final int appIcon = R.drawable.appIcon;
	public static final int circleButtonBackground = R.drawable.circleButtonBackground;
	public static final int circleButtonBackgroundLarge = R.drawable.circleButtonBackgroundLarge;
	public static final int circleButtonBackgroundMedium = R.drawable.circleButtonBackgroundMedium;
	public static final int headerBackground = R.drawable.headerBackground;
	public static final int headerBackgroundLarge = R.drawable.headerBackgroundLarge;
	public static final int headerBackgroundMedium = R.drawable.headerBackgroundMedium;
	public static final int headerTopBackground = R.drawable.headerTopBackground;
	public static final int headerTopBackgroundLarge = R.drawable.headerTopBackgroundLarge;
	public static final int headerTopBackgroundMedium = R.drawable.headerTopBackgroundMedium;
	public static final int iconHelp = R.drawable.iconHelp;
	public static final int iconMail = R.drawable.iconMail;
	public static final int iconOther = R.drawable.iconOther;
	public static final int iconRestart = R.drawable.iconRestart;
	public static final int iconSetting = R.drawable.iconSetting;
	public static final int iconStopSession = R.drawable.iconStopSession;
	public static final int myPageButtonBackground = R.drawable.myPageButtonBackground;
	public static final int myPageButtonBackgroundLarge = R.drawable.myPageButtonBackgroundLarge;
	public static final int myPageButtonBackgroundMedium = R.drawable.myPageButtonBackgroundMedium;
	public static final int notificationIcon = R.drawable.notificationIcon;
	public static final int q = R.drawable.q;
	public static final int r = R.drawable.r;
	public static final int SPLASH_LOGO = R.drawable.SPLASH_LOGO;
	public static final int v = R.drawable.v;
	public static final int w = R.drawable.w;
	public static final int y = R.drawable.y;
	public static final int z = R.drawable.z;

	private AppIcons() {
	}
}
