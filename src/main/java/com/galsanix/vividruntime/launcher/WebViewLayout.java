package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * The in-game web layer: the game's view with two web views over it (hidden until a page is
 * shown in one) and the progress bar they share. The web views' clients keep non-web links for
 * the system and show a slot's stored page when loading fails.
 */
public final class WebViewLayout extends RelativeLayout {

	static ProgressBar progressBar;
	static WebViewHolder[] webViews = new WebViewHolder[2];
	static String[] blankUrls = { "about:blank", "about:blank" };
	static Context context;

	final Handler handler;

	public WebViewLayout(Context context, View content, Handler handler) {
		super(context);
		WebViewLayout.context = context;
		this.handler = handler;
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		for (int i = 0; i < webViews.length; i++) {
			webViews[i] = new WebViewHolder(this, context);
			WebView webView = webViews[i].getWebView();
			webView.setWebViewClient(new WebViewClientHandler(this, i));
			webView.setWebChromeClient(new WebChromeHandler(this, i));
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setVisibility(View.GONE);
			addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setVisibility(View.GONE);
		LayoutParams barLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		barLayout.addRule(ALIGN_PARENT_TOP);
		addView(progressBar, barLayout);
	}
}
