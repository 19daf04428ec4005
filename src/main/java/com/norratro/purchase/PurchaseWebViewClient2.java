/*
 * Drives the loading state of the purchase WebView. It sets the activity's inProgress to false
 * while a page loads and to true once loading ends. It shows the WebView only when the page loaded
 * without error and the activity's infoTask is null, and reports an error dialog after a failed
 * load. Links whose scheme is not http, https or file are handed to other apps instead of being
 * loaded.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.utils.WebViewCacheClient;
import com.norratro.utils.android.RuntimeLog;

final class PurchaseWebViewClient2 extends WebViewCacheClient {
	//==================================================
    //! Constructor
    //==================================================
	private PurchaseWebViewClient2(final WebPurchaseActivity activity) {
		super();
		this.activity = activity;
	}

	// パッケージ内から生成するためのコンストラクタ
	PurchaseWebViewClient2(final WebPurchaseActivity activity, final byte unused) {
		this(activity);
	}
	
	//==================================================
    //! Methods
    //==================================================
	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		this.activity.inProgress = false;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		RuntimeLog.logDebug("MyWebViewClient:onPageFinished():"
				+ "url=" + url);
		if (this.pageLoadOk) {
			// 情報が取得済みか
			if (null == this.activity.infoTask) {
				this.activity.findViewById(ViewIds.PROGRESS_BAR).setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				view.requestFocus(View.FOCUS_DOWN); // 下フォーカス
			}
		} else {
			ErrorHelper.report(ErrorHelper.create(ErrorType.NETWORK_COMMUNICATION));
			this.activity.showDialog(1000);
		}
		// Set even when the page failed, so inProgress marks only that loading has ended, not that
		// it succeeded.
		this.activity.inProgress = true;
	}
	
	@Override
	public final void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {
		// Any error during a load turns the next onPageFinished into an error report; nothing in
		// this class sets the flag back to true.
		this.pageLoadOk = false;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(
    		final WebView view, final String url) {
		RuntimeLog.logDebug("shouldOverrideUrlLoading:" + url);
		// For example a tel: or mailto: URL goes to an ACTION_VIEW intent. Failures such as no app
		// to handle it are swallowed, and returning true still keeps the WebView from loading the
		// URL.
		if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
			try {
				this.activity.startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (final Exception e) {
				
			}
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
    }
	
	//==================================================
    //! Variables
    //==================================================
	
	final WebPurchaseActivity activity;
	
	boolean pageLoadOk = true;
}
