/*
 * Reports GameMenuWebView page events to the view's messageHandler and updates its state flags. A
 * page start clears content-ready and posts a drawer open or close code. A page finish marks the
 * page loaded and posts 393219 with the URL. Errors that reloadOnError does not claim switch to a
 * localized asset error page, and URLs with either social-game prefix are posted as 393217 instead
 * of being loaded.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

final class GameMenuWebViewClient extends JacketWebViewClient {

	final GameMenuWebView webView;

	public GameMenuWebViewClient(GameMenuWebView webView, Context activity) {
		super(webView, activity);
		this.webView = webView;
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		RuntimeLog.logDebug("doUpdateVisitedHistory() url:" + url + " isReload:" + isReload);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		webView.setPageLoaded(true);
		RuntimeLog.logDebug("onPageFinished url:" + url);
		webView.messageHandler.sendMessage(webView.messageHandler.obtainMessage(393219, url));
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		RuntimeLog.logDebug("onPageStarted url:" + url);
		webView.setContentReady(false);
		super.onPageStarted(view, url, favicon);

		// Once a page has finished loading, a new page start closes the drawer unless the local
		// menu is open or the view is a tutorial overlay. Before that it asks to open the drawer.
		if (webView.loadFailed) {
			if (webView.localMenuOpen == true || (view instanceof SNSTutorialWebView)) {
				// メッセージを送信しない
			} else {
				Message msg = webView.messageHandler.obtainMessage(327683);
				webView.messageHandler.sendMessage(msg);
			}
		} else {

			// When loadFailed is clear, the open code 327682 goes out no matter what localMenuOpen
			// is or which view class fired the event.
			Message msg = webView.messageHandler.obtainMessage(327682);
			webView.messageHandler.sendMessage(msg);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// When reloadOnError returns true, handling ends here, so setReceivedError and the asset
		// error page are both skipped.
		if (reloadOnError(view, errorCode)) {
			// 対象外のエラーの場合、拡張しているエラー処理はしないようにする。
			return;
		}

		webView.setReceivedError(true);
		// The %locale% placeholder is filled by TrackingParams.replaceLocale before the page is
		// loaded; the failing URL is passed along with it.
		String url = "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";
		url = TrackingParams.replaceLocale(webView.getContext(), url);
		webView.loadAssetsErrorPage(url, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		RuntimeLog.logDebug("shouldOverrideUrlLoading() url:" + url);
		// Returning true keeps the WebView from loading a social-game URL itself, leaving that URL
		// to whoever handles message 393217; all other URLs get the superclass decision.
		boolean ret = true;
		if (url.startsWith(GameMenuWebView.socialGameUrlPrefix1)|| url.startsWith(GameMenuWebView.socialGameUrlPrefix2)) {
			webView.messageHandler.sendMessage(webView.messageHandler.obtainMessage(393217, url));
		} else {
			ret = super.shouldOverrideUrlLoading(view, url);
		}
		return ret;
	}
}
