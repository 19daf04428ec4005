/*
 * Banner contract: apply layout bits, report screen bounds, and show or hide with animation.
 */
package com.galsanix.vividruntime.launcher;

/**
 * Interface for JacketBannerViews.
 */
public interface BannerInterface {
	public int setViewLayout(int value);
	public void fillBounds(int[] rect);
	public void show();
	public void hide();
}
