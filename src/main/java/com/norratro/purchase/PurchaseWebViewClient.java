/*
 * Watches the addresses the social purchase view is about to open and ends the purchase when one
 * leads back to the social game's pages. The decision is a prefix test on the address, and the
 * address itself is handed on in a message to the view's handler.
 */
package com.norratro.purchase;

import android.content.Context;
import android.webkit.WebView;

import com.norratro.config.RegionUrls;
import com.norratro.sns.JacketWebViewClient;

/**
 * The social purchase view's client: a link from the store's pages back to the jacket (the social
 * game's pages) ends the purchase and hands that address to the caller; the rest loads as the
 * jacket's client loads it.
 */
final class PurchaseWebViewClient extends JacketWebViewClient {

	private final SocialPurchaseWebView view;

	PurchaseWebViewClient(final SocialPurchaseWebView view, final Context context) {
		super(view, context);
		this.view = view;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
		// A store address under "game/" never ends the purchase, even when it also starts with one
		// of the base URLs; returning true stops the WebView from loading the matched address
		// itself, and the handler receives it as the message's object.
		if (!url.startsWith(RegionUrls.getInstance().getStoreUrl(2) + "game/")
				&& (url.startsWith(SocialPurchaseWebView.baseUrl) || url.startsWith(SocialPurchaseWebView.baseUrlAlt))) {
			view.handler.sendMessage(view.handler.obtainMessage(SocialWebPurchaseActivity.HANDLER_TYPE_RETURN, url));
			return true;
		}
		return super.shouldOverrideUrlLoading(webView, url);
	}
}
