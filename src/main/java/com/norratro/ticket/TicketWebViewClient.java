/*
 * Adds page handling for the WebView on top of WebViewCacheClient. It tags login flows by URL,
 * stores a key copied from session cookies, shows a local error page once, and hands non-web URLs
 * to other apps. The autoLogin and errorShown flags are set by page callbacks, read through their
 * getters, and never reset here, so once true they stay true for this client. loginType persists
 * across pages and is what gets tracked when a download URL starts.
 */
package com.norratro.ticket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.norratro.config.ServiceFacade;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.WebViewCacheClient;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookies;
import com.norratro.utils.service.TrackerFacade;

/**
 * WebViewClient.
 */
public final class TicketWebViewClient extends WebViewCacheClient {
	/** エラー表示. */
	private boolean errorShown = false;

	/** 自動ログイン中フラグ. */
	private boolean autoLogin = false;
	/** ログインタイプ. */
	private String loginType = "unknown";

	/**
	 * 表示判定.
	 * @return true - 表示済み
	 */
	public boolean isErrorShown() {
		return this.errorShown;
	}

	/**
	 * 自動ログイン中かどうか.
	 * @return 自動ログインURLを読み込んだ場合true
	 */
	public boolean isAutoLogin() {
		RuntimeLog.logDebug("isAutoLogin:" + this.autoLogin);
		return this.autoLogin;
	}

	/**
	 * FormResubmission.
	 * @param view Webview
	 * @param dontResend dontResend
	 * @param resend resend
	 */
	@Override
	public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
		// The form is resent every time, without asking the user.
		resend.sendToTarget();
	}

	/**
	 * ページ終了処理.
	 * @param view WebView
	 * @param url URL
	 */
	@Override
	public void onPageFinished(final WebView view, final String url) {
		String log = "onPageFinished url:" + url;

		// History is cleared once a file: page, such as the local error page, finishes, so back
		// cannot return to earlier pages.
		if (url.startsWith("file") == true) {
			view.clearHistory();
		}

	}

	/**
	 * ページ開始処理.
	 * @param view WebView
	 * @param url URL
	 * @param favicon favicon
	 */
	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		String log = "onPageStarted url:" + url;
		final String mCookei = CookieManager.getInstance().getCookie(url);
		String retKey = "";
		try {
			// These are substring checks and the first match wins. Any URL containing "auto" sets
			// autoLogin and auto_login, even if it also contains loginByEmail. With no match,
			// loginType keeps its last value.
			if (url.indexOf("auto") != -1) {
				// 自動ログイン中
				autoLogin = true;
				loginType = "auto_login";
			} else if (url.indexOf("loginByEmail") != -1) {
				// メールログイン
				loginType = "mail_login";
			} else if (url.indexOf("defaultAccountRegist") != -1) {
				// 新規登録
				loginType = "regist_login";
			}
			// A download URL tracks the last loginType seen, or "unknown" if none was seen.
			if (url.indexOf("download") != -1) {
				TrackerFacade.trackPageView(loginType);
			}
		} catch (Exception e) {
			RuntimeLog.logException(e);
		}

		// A key is copied only when the URL has cookies. An empty key is not stored, and errors
		// while storing it are ignored.
		if (mCookei != null) {
			retKey = SessionCookies.copyKey(ServiceFacade.getInstance().getServerAddress(), url);
			CookieSyncManager.getInstance().sync();
			String log2 = "onPageStarted mCookei:" + mCookei;
			log2 = "ret:" + retKey;
			try {
				if (retKey.length() != 0) {
					PrefsUtil.putEncryptedString(view.getContext(), "local_lsik", retKey, "nvme0oda4tyu3gjs"); //NON-NLS
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * エラー受信処理.
	 * @param view WebView
	 * @param errorCode errorCode
	 * @param description description
	 * @param failingUrl failingUrl
	 */
	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

		// The first error loads the localized asset error page. Later errors show plain text
		// instead, so a failing error page does not load itself again.
		if (!errorShown) {
			final String errorPage = "file:///android_asset/ggee/webview/%locale%/view/error.html"; //NON-NLS
			String errUrl = LocaleUrlResolver.localize(view.getContext(), errorPage);
			view.loadUrl(errUrl);
		} else {
			view.loadData("ERROR: Please back key", "text/plain", "utf8"); //NON-NLS
		}
		errorShown = true;
	}

	/**
	 * URLRead.
	 * @param view WebView
	 * @param url URL
	 * @return boolean
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		boolean ret = false;

		// URLs that start with neither http nor file, such as tel: or a custom scheme, go to an
		// ACTION_VIEW intent and are never loaded here. https counts as http. true is returned
		// even when no app can open the URL.
		if ((!url.startsWith("http")) && (!url.startsWith("file"))) { //NON-NLS
			try {
				view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url))); //NON-NLS
			} catch (Exception e) {
				// 何が渡されるかわからないのでアクセスできなければ何もしない
			}

			ret = true;
		} else {
			ret = super.shouldOverrideUrlLoading(view, url);
		}
		return ret;
	}
}
