/*
 * A web view client for a SocialGameWebView that logs page events and passes page start, finish
 * and URL handling to JacketWebViewClient. When a load error is not retried, it shows a localized
 * bundled error page. It keeps the owning view so it can call that view's methods.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.norratro.config.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

final class SocialGameWebViewClient extends JacketWebViewClient {
	/**
	 * The web view element which is associated with this web view client 
	 */
	private final SocialGameWebView webView;
	
	/**
	 * Initializes a SocialGameWebViewClient object.
	 * @param webView The web view which uses this client.
	 * @param context The context of the web view.
	 */
	public SocialGameWebViewClient(SocialGameWebView webView, final Context context) {
		super(webView, context);
		this.webView = webView;
	}
	

	/**
	 * Only logs; no superclass version of this callback runs here.
	 */
	@Override
	public final void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
		RuntimeLog.logDebug("doUpdateVisitedHistory() url:" + url + " isReload:" + isReload);
	}
	
	@Override
	public final void onPageFinished(final WebView view, final String url) {
		RuntimeLog.logDebug("onPageFinished() url:" + url);
		super.onPageFinished(view, url);
	}
	
	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon){
		RuntimeLog.logDebug("onPageStarted() url:" + url);
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public final void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {
		// reloadOnError decides whether a retry handles the error. Only when it returns false is
		// the error page shown and the cache cleared.
		if(!reloadOnError(view, errorCode)){
			webView.setReceivedError(true);
			String assetHtmlPath = "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";
			// The %locale% token in the asset path is replaced through the view's context before
			// the page is loaded.
			assetHtmlPath = TrackingParams.replaceLocale(
					this.webView.getContext(), assetHtmlPath);
			webView.loadAssetsErrorPage(assetHtmlPath, ServiceUrls.getSocialGameAppUrl());
			webView.clearCache(true);
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		RuntimeLog.logDebug("shouldOverrideUrlLoading() url:" + url);
		// Returning true tells the WebView the URL was handled here, so the WebView does not load
		// it.
		if(webView.checkLoadingUrl(url)){
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
