package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK (3.x) web dialogs (app requests, feed). The dialog shows the
 * graph server's dialog page (under facebookGraphUrl, this machine) with the parameters; when the
 * page sends the browser to fbconnect://success, its query is the result, to fbconnect://cancel
 * or when the user backs out, the dialog is cancelled.
 */
public class WebDialog extends Dialog {
	private final OnCompleteListener listener;
	private boolean completed = false;

	/** Called once when the dialog ends. */
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, String url, OnCompleteListener onComplete) {
		super(context);
		this.listener = onComplete;
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String target) {
				if (!target.startsWith("fbconnect://")) {
					return false;
				}
				Uri uri = Uri.parse(target);
				Bundle values = new Bundle();
				for (String name : uri.getQueryParameterNames()) {
					values.putString(name, uri.getQueryParameter(name));
				}
				if (target.startsWith("fbconnect://success") && !values.containsKey("error_code")) {
					complete(values, null);
				} else if (values.containsKey("error_code")) {
					complete(null, new FacebookException(values.getString("error_message")));
				} else {
					complete(null, new FacebookOperationCanceledException("cancelled"));
				}
				dismiss();
				return true;
			}
		});
		setContentView(webView);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("cancelled"));
			}
		});
		webView.loadUrl(url);
	}

	private void complete(Bundle values, FacebookException error) {
		if (!completed && listener != null) {
			completed = true;
			listener.onComplete(values, error);
		}
	}

	/** Builds a dialog of one action with its parameters. */
	public static class Builder<T extends Builder<T>> {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		Builder(Context context, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener onComplete) {
			listener = onComplete;
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T setTo(String id) {
			parameters.putString("to", id);
			return (T) this;
		}

		public WebDialog build() {
			try {
				// The URL carries no app_id or access_token, because the builders ignore their
				// session; the SDK's builders add both from the session and load the dialog from
				// Facebook's own server.
				return new WebDialog(context, Request.graphUrl() + "dialog/" + action + "?" + Request.encode(parameters), listener);
			} catch (Exception e) {
				throw new FacebookException(e.toString());
			}
		}
	}

	/** The app requests dialog. */
	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, "apprequests", parameters);
		}
	}

	/** The feed (post to a wall) dialog. */
	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, "feed", parameters);
		}
	}

}
