/*
 * Handles page events for one WebViewLayout web view. It drives the shared progress bar, skips the
 * pages listed in blankUrls, shows the slot's error page on failure, and passes URLs outside http,
 * https and file to other apps. The state it uses lives in static WebViewLayout fields chosen by
 * index.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.norratro.utils.WebViewCacheClient;
import com.norratro.utils.android.RuntimeLog;

final class WebViewClientHandler extends WebViewCacheClient {

	final WebViewLayout host;
	private int index;

	public WebViewClientHandler(WebViewLayout host, int index_) {
		this.host = host;
		// Only 0 and 1 are kept; any other value falls back to slot 0.
		if (2 > index_ && index_ >= 0) {
			this.index = index_;
		} else {
			this.index = 0;
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		RuntimeLog.logDebug("onPageFinished:" + url);
		WebViewLayout.progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		RuntimeLog.logDebug("onPageStarted:" + url);
		// A blank page moves forward if history allows, and otherwise hides the view. These loads
		// never touch the progress bar.
		if (url.equals(WebViewLayout.blankUrls[0]) || url.equals(WebViewLayout.blankUrls[1])) {
			if (view.canGoForward()) {
				view.goForward();
			} else {
				view.setVisibility(View.GONE);
			}
		} else {
			// Each real load resets the bar to 0, and shows it only once the slot is ready.
			WebViewLayout.progressBar.setProgress(0);
			if (WebViewLayout.webViews[this.index].ready) {
				WebViewLayout.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		RuntimeLog.logDebug("onReceivedError:" + errorCode + "  " + description + "  " + failingUrl);
		RuntimeLog.logDebug("errbase:" + WebViewLayout.webViews[this.index].baseUrl);
		// The error code is recorded even when errorPageHtml is empty.
		WebViewLayout.webViews[this.index].lastErrorCode = errorCode;
		// The slot's error page is loaded as HTML data against baseUrl in place of the failed
		// page. An empty string skips this reload.
		if (!WebViewLayout.webViews[this.index].errorPageHtml.equals("")) {
			view.loadDataWithBaseURL(WebViewLayout.webViews[this.index].baseUrl, WebViewLayout.webViews[this.index].errorPageHtml, "text/html", "utf-8", null);
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handle = false;
		RuntimeLog.logDebug("shouldOverrideUrlLoading:" + url);
		// http, https and file links follow the base class rules. Any other scheme returns true so
		// the WebView does not load it, and is offered to other apps as ACTION_VIEW. If no app can
		// take it, the exception is dropped.
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
			handle = super.shouldOverrideUrlLoading(view, url);
		} else {
			handle = true;
			try {
				WebViewLayout.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
			} catch (Exception e) {
			}
		}

		return handle;
	}

}
