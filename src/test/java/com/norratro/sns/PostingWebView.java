/*
 * Replaces WebView.postUrl under Robolectric so tests can read the last posted URL and body; each
 * post overwrites both fields, and nothing is loaded.
 */
package com.norratro.sns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.WebView;

/**
 * Robolectric's WebView shadow, which also keeps the URL and the body of the last postUrl.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
	public String postedUrl;
	public String postedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		// The body is decoded with the platform default charset.
		postedData = new String(postData);
	}
}
