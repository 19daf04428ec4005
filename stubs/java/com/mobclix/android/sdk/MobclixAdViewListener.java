package com.mobclix.android.sdk;

/**
 * Stand-in for the Mobclix ad network SDK: what a banner tells its listeners.
 */
public interface MobclixAdViewListener {

	void onSuccessfulLoad(MobclixAdView view);

	void onFailedLoad(MobclixAdView view, int errorCode);

	void onAdClick(MobclixAdView view);

	boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);

	void onCustomAdTouchThrough(MobclixAdView view, String string);

	String keywords();

	String query();
}
