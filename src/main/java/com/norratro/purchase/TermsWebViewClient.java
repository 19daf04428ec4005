/*
 * Turns a page that fails to load into an error: the error is reported through ErrorHelper first,
 * and then the activity's dialog 1000 is shown over the page.
 */
package com.norratro.purchase;

import android.webkit.WebView;

import com.norratro.utils.WebViewCacheClient;

/**
 * The terms page's client: a page that fails to load shows the communication error.
 */
final class TermsWebViewClient extends WebViewCacheClient {

	private final TermsActivity activity;

	TermsWebViewClient(final TermsActivity activity, final byte unused) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {
		// The report is made before the dialog, so it is recorded even when the dialog is never
		// shown.
		ErrorHelper.report(ErrorHelper.create(ErrorType.NETWORK_COMMUNICATION));
		activity.showDialog(1000);
	}
}
