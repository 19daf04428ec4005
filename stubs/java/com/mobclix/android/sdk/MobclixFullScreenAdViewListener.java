package com.mobclix.android.sdk;

/**
 * Stand-in for the Mobclix ad network SDK: what a full-screen ad tells its listeners.
 */
public interface MobclixFullScreenAdViewListener {

	void onDismissAd(MobclixFullScreenAdView view);

	void onFailedLoad(MobclixFullScreenAdView view, int errorCode);

	void onFinishLoad(MobclixFullScreenAdView view);

	void onPresentAd(MobclixFullScreenAdView view);
}
