/*
 * On API 19 and above, lets a caller make the next page load prefer the cache, then restores
 * default caching once the tracked pages finish. Unknown load errors trigger a reload. Every SSL
 * error is cancelled, and a local error page is shown when TrackingParams.isConfigUnchanged() is
 * true.
 */
package com.norratro.utils;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.utils.service.TrackingParams;

import java.util.List;
import java.util.Vector;

public class WebViewCacheClient extends WebViewClient {

	private boolean cacheEnabled = false;
	private List pendingUrls = new Vector();

	/**
	 * Reloads only on API 19 or above with error code -1, ERROR_UNKNOWN, and returns whether it
	 * reloaded.
	 */
	public static boolean reloadOnError(WebView webview, int i) {
		boolean flag = true;
		if (Build.VERSION.SDK_INT < 19 || i != -1)
			flag = false;
		else
			webview.reload();
		return flag;
	}

	public final void enableCacheMode(WebView webview) {
		if (Build.VERSION.SDK_INT >= 19) {
			cacheEnabled = true;
			// Mode 1 is LOAD_CACHE_ELSE_NETWORK. The flag is consumed by the next onPageStarted,
			// which records that URL.
			webview.getSettings().setCacheMode(1);
		}
	}

	@Override
	public void onPageFinished(WebView webview, String s) {
		if (Build.VERSION.SDK_INT >= 19) {
			// Mode -1, LOAD_DEFAULT, is restored only when no recorded URL is still loading and no
			// new cache request is waiting.
			pendingUrls.remove(s);
			if (pendingUrls.size() == 0 && !cacheEnabled)
				webview.getSettings().setCacheMode(-1);
		}
	}

	@Override
	public void onPageStarted(WebView webview, String s, Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= 19) {
			if (cacheEnabled)
				pendingUrls.add(s);
			cacheEnabled = false;
		}
	}

	@Override
	public void onReceivedError(WebView webview, int i, String s, String s1) {
		reloadOnError(webview, i);
	}

	@Override
	public void onReceivedSslError(WebView webview, SslErrorHandler sslerrorhandler, SslError ssl) {
		String s = (new StringBuilder("onReceivedSslError errorCode:"))
				.append(ssl.getPrimaryError()).toString();
		if (TrackingParams.isConfigUnchanged()) {
			sslerrorhandler.cancel();
			webview.loadUrl(TrackingParams.replaceLocale(webview.getContext(),
					"file:///android_asset/ggee/jacket/%locale%/view/error_social.html"));
		} else {
			sslerrorhandler.cancel();
		}
	}
}
