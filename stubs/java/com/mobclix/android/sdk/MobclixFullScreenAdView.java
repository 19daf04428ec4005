package com.mobclix.android.sdk;

/**
 * Stand-in for the Mobclix ad network SDK's full-screen ad. The app never builds one (AdSense
 * keeps the field empty), so asking it for an ad has nothing to do.
 */
public class MobclixFullScreenAdView {

	public void requestAd() {
	}
}
