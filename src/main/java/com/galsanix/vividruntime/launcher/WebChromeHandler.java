/*
 * Mirrors one WebView's load progress onto WebViewLayout's shared static progress bar, for the
 * webViews slot given by index.
 */
package com.galsanix.vividruntime.launcher;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebChromeHandler extends WebChromeClient {

	final WebViewLayout host;
	private int index;

	public WebChromeHandler(WebViewLayout host, int index_) {
		this.host = host;
		this.index = index_;
	}

	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		WebViewLayout.progressBar.setProgress(newProgress);
		// The bar's visibility changes only once the slot is ready. It is hidden when the view is
		// gone or the load reaches 100.
		if (WebViewLayout.webViews[this.index].ready) {
			if (view.getVisibility() == View.GONE) {
				WebViewLayout.progressBar.setVisibility(View.GONE);
			} else if (newProgress == 100) {
				WebViewLayout.progressBar.setVisibility(View.GONE);
			} else {
				WebViewLayout.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

}
