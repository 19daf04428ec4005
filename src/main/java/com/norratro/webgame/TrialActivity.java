/*
 * Builds a JavaScript-enabled WebView as the whole content view and loads one page: the social
 * game base URL for argument 2 from RegionUrls, with the app id appended as is.
 */
package com.norratro.webgame;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.config.RegionUrls;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.RuntimeLog;

/**
 * The in-app trial of a game as a web game: shows the social game page of the game in the
 * "appid" extra. Opened by the ticket and jacket launchers when the game is not installed, and by
 * an alarm banner (extra "alarm").
 */
public class TrialActivity extends ActivityBase {
	@Override
	public String getPageName() {
		return "webgame";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = RegionUrls.getInstance().getSocialGameUrl(2) + getIntent().getStringExtra("appid");
		// The alarm extra is only logged; it does not change the page.
		RuntimeLog.logDebug("TrialActivity url:" + url + " alarm:" + getIntent().hasExtra("alarm"));

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url);
	}
}
