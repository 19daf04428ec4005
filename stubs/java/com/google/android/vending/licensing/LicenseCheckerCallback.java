package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licence service client's answer (see LicenseChecker).
 */
public interface LicenseCheckerCallback {
	/** The app is licensed. */
	void allow(int reason);

	/** The app is not licensed, or the check could not be made. */
	void dontAllow(int reason);
}
