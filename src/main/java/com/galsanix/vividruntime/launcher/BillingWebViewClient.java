/*
 * Handles load events for a billing page's WebView on behalf of a BillingActivity, reading and
 * setting that activity's closeRequested flag.
 */
package com.galsanix.vividruntime.launcher;

import android.os.Message;
import android.webkit.WebView;

import com.norratro.utils.WebViewCacheClient;
import com.norratro.utils.service.TrackingParams;

final class BillingWebViewClient extends WebViewCacheClient {

	final BillingActivity activity;

	public BillingWebViewClient(BillingActivity activity_) {
		this.activity = activity_;
	}

	@Override
	public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
		String message = "onFormResubmission view:" + view + " dontResend:" + dontResend + " resend:" + resend;

		// The form is resent every time without asking the user.
		resend.sendToTarget();
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		String message = "view:" + view + " errorCode:" + errorCode + " description:" + description + " failingUrl:" + failingUrl;
		// The first error shows the localized error page from the assets. Once closeRequested is
		// set, any later error falls back to plain text, so a failure of the error page itself
		// does not load that page again.
		if (!this.activity.closeRequested) {
			String path = "file:///android_asset/ggee/billing/%locale%/view/error.html";
			// Replaces the %locale% placeholder in the asset path, using the view's context.
			path = TrackingParams.replaceLocale(view.getContext(), path);
			view.loadUrl(path);
		} else {
			view.loadData("ERROR: Please back key", "text/plain", "utf8");
		}

		this.activity.closeRequested = true;
	}

}
