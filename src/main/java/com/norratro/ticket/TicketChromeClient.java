/*
 * Serves a WebView's JavaScript alerts, its confirms and its load progress. Alert and confirm
 * calls are answered with AlertDialogs built on the WebView's context, which must be an Activity,
 * and each dialog outcome goes back to the page through the JsResult. Load progress shows the bar
 * until it reaches 100 and hides it at that value.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * WebChromeClient.
 */
public final class TicketChromeClient extends WebChromeClient {
	/** ProgressBarオブジェクト. */
	private ProgressBar progressBar = null;

	/**
	 * コンストラクタ.
	 * @param pbar ProgressBar
	 */
	public TicketChromeClient(final ProgressBar pbar) {
		super();
		progressBar = pbar;
	}

	/**
	 * JsAlert.
	 * @param view WebView
	 * @param url URL
	 * @param message message
	 * @param result JsResult
	 * @return boolean
	 */
	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
		// The cast throws ClassCastException if the WebView has a non-Activity context. Dismissing
		// with back calls cancel, so the waiting script is released even when no button is
		// pressed.
		new AlertDialog.Builder((Activity) view.getContext()).setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								result.confirm();
							}
						}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						result.cancel();
					}
				})
				.create().show();
		// Returning true tells the WebView this client handles the alert, so no default dialog
		// appears and the page waits for the JsResult.
		return true;
	}

	/**
	 * JsConfirm.
	 * @param view WebView
	 * @param url URL
	 * @param message message
	 * @param result JsResult
	 * @return boolean
	 */
	@Override
	public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
		// OK confirms, which the page sees as true. Both Cancel and dismissal cancel, which the
		// page sees as false.
		new AlertDialog.Builder((Activity) view.getContext())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								result.confirm();
							}
						}
				)
				.setNegativeButton(android.R.string.cancel,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								result.cancel();
							}
						}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						result.cancel();
					}
				})
				.create()
				.show();
		return true;
	}

	/**
	 * ProgressBar表示切り替え.
	 * @param view WebView
	 * @param newProgress int
	 */
	@Override
	public void onProgressChanged(final WebView view, final int newProgress) {
		try {
			if (progressBar != null) {
				// Only the exact value 100 hides the bar; any other value, e.g. 99, shows it
				// again. A null bar is ignored and any exception is swallowed.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			// errは表示しない
		}
	}
}
