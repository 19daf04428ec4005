/*
 * Lets the page's script close the terms screen: close() logs the call and finishes the
 * TermsActivity passed to the constructor.
 */
package com.norratro.purchase;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

/**
 * The terms page's bridge, "vividruntime": the page closes the screen with close().
 */
final class TermsActivity$JsObj implements noProguardInterface {

	private final TermsActivity activity;

	TermsActivity$JsObj(final TermsActivity activity) {
		this.activity = activity;
	}

	public void close() {
		RuntimeLog.logDebug("JsObj:close()");
		activity.finish();
	}
}
