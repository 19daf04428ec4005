package com.flurry.android;

/**
 * Stand-in for Flurry's AppCircle SDK: what AppCircle tells the app.
 */
public interface AppCircleCallback {

	void onAdsUpdated(CallbackEvent event);

	void onMarketAppLaunchError(CallbackEvent event);
}
