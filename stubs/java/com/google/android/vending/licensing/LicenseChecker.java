/*
 * The key is never decoded here, so a bad one passes; the real checker throws
 * IllegalArgumentException for it.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Play licence service client (the License Verification Library): the
 * licence server is not on this machine, and its stand-in refuses every check, so each check
 * answers "not licensed" on the main thread, as the service's reply would arrive.
 */
public class LicenseChecker {
	/** The reason given for a refusal: the server says the app is not licensed. */
	public static final int NOT_LICENSED = 0x0231;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param context the app
	 * @param encodedPublicKey the app's public key, as the service would check its signature
	 */
	public LicenseChecker(Context context, String encodedPublicKey) {
	}

	/** Asks the licence service; the answer reaches the callback later. */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
