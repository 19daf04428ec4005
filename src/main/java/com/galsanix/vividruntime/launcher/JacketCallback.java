/*
 * Callback contract between the launcher and a game host, plus shared constants: the banner types,
 * layout bit flags that callers OR together (top 1, left 2, right 4, bottom 8, vertical centre 16,
 * horizontal centre 32), and the command codes that JacketView2.sendCommand dispatches on.
 */
package com.galsanix.vividruntime.launcher;

import android.view.View;

public interface JacketCallback {
	
	public static final int TYPE_BAR = 0;
	public static final int TYPE_ICON = 1;
	public static final int LAYOUT_LEFT = 2;
	public static final int LAYOUT_TOP = 1;
	public static final int LAYOUT_RIGHT = 4;
	public static final int LAYOUT_BOTTOM = 8;
	public static final int LAYOUT_VERTICAL_CENTER = 16;
	public static final int LAYOUT_HORIZONTAL_CENTER = 32;
	

	public static final int COMMAND_SET_VIEW_LAYOUT = 0x00002000;
	public static final int COMMAND_SWITCH_VIEW  = 0x00002001;
	
	public abstract void prepareExit();

	public abstract void restartInMarket(String appId);
	
	public abstract void onGameViewReady(View view);

	public abstract void finishGame();
	
	/**
	 *  Checks if the view is visible.
	 */
	public abstract boolean isVisible();
	
	/**
	 * Release resource hold by this instance.
	 */
	public abstract void release();
}
