/*
 * verifyLicense starts Google Play's license checker, which later calls allow or dontAllow on this
 * object. Each callback posts a message to the given Handler, so the result is handled on that
 * handler's thread.
 */
package com.norratro.license;

import android.app.Activity;
import android.os.Handler;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.norratro.utils.android.RuntimeLog;

/**
 * Asks Google Play whether this install is licensed, and posts the given message to the handler:
 * the first when it is, the second (with the reason as obj) when it is not.
 */
public final class LicenseChecker implements LicenseCheckerCallback {
	private final Handler handler;
	private final int okWhat;
	private final int ngWhat;
	/**
	 * The library class has the same simple name as this one, so its full name is used.
	 */
	private final com.google.android.vending.licensing.LicenseChecker checker;

	public LicenseChecker(Activity activity, Handler handler, int okWhat, int ngWhat) {
		this.handler = handler;
		this.okWhat = okWhat;
		this.ngWhat = ngWhat;
		// The checker is built with the key from LicenseSourceHolder.
		this.checker = new com.google.android.vending.licensing.LicenseChecker(activity, LicenseSourceHolder.getKey());
	}

	public void verifyLicense() {
		checker.checkAccess(this);
	}

	@Override
	public void allow(int reason) {
		// The reason is not passed on; only okWhat is sent.
		handler.sendMessage(handler.obtainMessage(okWhat));
	}

	@Override
	public void dontAllow(int reason) {
		RuntimeLog.logDebug("license refused reason:" + reason);
		// The reason is boxed and sent as the message's obj so the handler can act on it.
		handler.sendMessage(handler.obtainMessage(ngWhat, Integer.valueOf(reason)));
	}
}
