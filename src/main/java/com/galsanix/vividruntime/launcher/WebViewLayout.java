/*
 * All slot state is static, and each constructor call replaces it, so only the latest layout's
 * slots are live. Most slot-changing calls post their work and return before the change happens.
 * The return codes reflect only whether the slot existed, or was ready, at the moment of the call.
 * createView must have run before a slot can be shown.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.utils.android.RuntimeLog;

/**
 * The in-game web layer (GameViewManager view 7): the game view with two web view slots over it
 * and one shared progress bar. The engine drives the slots by type through MyAvatar; calls from
 * its thread are posted to the handler.
 */
public class WebViewLayout extends RelativeLayout {

	/** The progress bar that every slot shares. */
	static ProgressBar progressBar;
	/** The two web view slots. */
	static WebViewHolder[] webViews = new WebViewHolder[2];
	/** The page each slot loads when it is destroyed. */
	static String[] blankUrls = { "about:blank#0", "about:blank#1" };
	/**
	 * Static like the slots, and overwritten by each new layout.
	 */
	static Context context;

	private final Handler handler;

	public WebViewLayout(Context ctx, View content, Handler h) {
		super(ctx);
		context = ctx;
		handler = h;
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		for (int i = 0; i < webViews.length; i++) {
			webViews[i] = new WebViewHolder(this, ctx);
		}
		progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setVisibility(View.GONE);
		LayoutParams bar = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bar.addRule(ALIGN_PARENT_TOP);
		addView(progressBar, bar);
	}

	private static WebViewHolder slot(int type) {
		// Any type other than 0 or 1 finds no slot, which the public methods treat as a no-op,
		// false or -1.
		return (type >= 0 && type < webViews.length) ? webViews[type] : null;
	}

	/** True when the slot exists and its web view is shown. */
	public static boolean isVisible(int type) {
		WebViewHolder holder = slot(type);
		return holder != null && holder.ready && holder.getWebView().getVisibility() == View.VISIBLE;
	}

	/** True once the page of the slot has taken its first tab touch. */
	public static boolean isLoadFinished(int type) {
		WebViewHolder holder = slot(type);
		// loading is set only when a posted loadUrlAt or reloadUrl runs, so just after loadUrlAt
		// is called this can still report true.
		return holder != null && !holder.loading;
	}

	public static void setLoadFinished(int type, boolean finished) {
		WebViewHolder holder = slot(type);
		if (holder != null) {
			holder.loading = !finished;
		}
	}

	/** Reloads the page of the slot; callable from any thread. */
	public static void reloadUrl(int type) {
		final WebViewHolder holder = slot(type);
		if (holder != null) {
			holder.getWebView().post(new Runnable() {
				public void run() {
					holder.loading = true;
					holder.getWebView().reload();
				}
			});
		}
	}

	/**
	 * Adds the slot's web view at x, y with the size w, h (-1 fills the layout). A slot is made
	 * once; a second call only logs.
	 */
	public void createView(final int type, final int x, final int y, final int w, final int h) {
		final WebViewHolder holder = slot(type);
		if (holder == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				// The check runs on the handler's thread, so two queued createView calls for one
				// type still add the view only once.
				if (holder.ready) {
					RuntimeLog.logDebug("createView already created type:" + type);
					return;
				}
				WebView web = holder.getWebView();
				web.getSettings().setJavaScriptEnabled(true);
				web.setWebViewClient(new WebViewClientHandler(WebViewLayout.this, type));
				web.setWebChromeClient(new WebChromeHandler(WebViewLayout.this, type));
				// Example: w 300 and h -1 give a view 300 pixels wide that fills the layout's
				// height, offset by margins x and y.
				LayoutParams params = new LayoutParams(w == -1 ? LayoutParams.MATCH_PARENT : w,
						h == -1 ? LayoutParams.MATCH_PARENT : h);
				params.leftMargin = x;
				params.topMargin = y;
				// Inserting at the progress bar's index keeps the bar after the web view, so the
				// bar is drawn on top of every slot.
				addView(web, indexOfChild(progressBar), params);
				holder.ready = true;
			}
		});
	}

	public void loadUrlAt(final int type, final String url) {
		final WebViewHolder holder = slot(type);
		if (holder != null) {
			handler.post(new Runnable() {
				public void run() {
					holder.loading = true;
					holder.getWebView().loadUrl(url);
				}
			});
		}
	}

	/** 0 shows nothing of the slot, any other value shows it; -1 for a slot never made. */
	public int setViewVisibility(int type, final int visibility) {
		final WebViewHolder holder = slot(type);
		// ready is read at call time, so while createView is still queued this returns -1.
		if (holder == null || !holder.ready) {
			return -1;
		}
		handler.post(new Runnable() {
			public void run() {
				// Only 0 hides the slot, using GONE so it takes no layout space; every other
				// value, negatives included, shows it.
				holder.getWebView().setVisibility(visibility == 0 ? View.GONE : View.VISIBLE);
			}
		});
		return 0;
	}

	/** Sets the page (HTML data against baseUrl) that the slot shows when a load fails. */
	public int setWebViewInfo(int type, String baseUrl, String data) {
		WebViewHolder holder = slot(type);
		if (holder == null) {
			return -1;
		}
		holder.baseUrl = baseUrl;
		holder.errorPageHtml = data;
		return 0;
	}

	/** The error code of the slot's last failed load, or 0; reading it clears it. */
	public int consumeLastError(int type) {
		WebViewHolder holder = slot(type);
		if (holder == null) {
			return -1;
		}
		int error = holder.lastErrorCode;
		// Cleared on read, so two calls in a row return the error and then 0.
		holder.lastErrorCode = 0;
		return error;
	}

	public void addJsInterface(int type, String name, Object object) {
		WebViewHolder holder = slot(type);
		if (holder != null) {
			holder.getWebView().addJavascriptInterface(object, name);
		}
	}

	/** Loads the slot's blank page, which hides it. */
	public void destroyView(final int type) {
		final WebViewHolder holder = slot(type);
		if (holder != null) {
			handler.post(new Runnable() {
				public void run() {
					// The view is not removed and ready stays true, so createView will not add it
					// again and a later load reuses it.
					holder.getWebView().loadUrl(blankUrls[type]);
				}
			});
		}
	}

	/** Gives the focus to the first web view shown. */
	public void focusWebView() {
		for (int i = 0; i < webViews.length; i++) {
			// Slot 0 wins when both slots are shown.
			if (isVisible(i)) {
				webViews[i].getWebView().requestFocus();
				return;
			}
		}
	}
}
