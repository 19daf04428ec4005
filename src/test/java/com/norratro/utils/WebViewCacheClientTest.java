/*
 * Drives a cache-aware WebViewClient by calling its callbacks directly on a WebViewBase. After
 * enableCacheMode the cache mode stays cache-else-network until the first page started afterwards
 * finishes, even while a frame starts and finishes inside it. An error reloads for some codes but
 * not for others. An SSL error cancels the handler and loads the bundled error page.
 */
package com.norratro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norratro.utils.android.WebViewBase;

/**
 * The web pages' client as the WebView calls it: a cached first load, a reload after a
 * network error, and the local error page for a page that fails its certificate check.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewCacheClientTest {

	@Test
	public void cachesTheFirstLoadReloadsOnErrorAndShowsTheErrorPageOnBadCertificates() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final WebView view = new WebViewBase(activity);
		final WebViewCacheClient client = new WebViewCacheClient();
		view.setWebViewClient(client);

		client.enableCacheMode(view);
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, view.getSettings().getCacheMode());
		client.onPageStarted(view, "https://localhost/menu.html", null);
		// A second start arrives before the first finishes; its own finish must leave the cache
		// mode unchanged, so only menu.html's finish restores LOAD_DEFAULT.
		client.onPageStarted(view, "https://localhost/frame.html", null);
		client.onPageFinished(view, "https://localhost/frame.html");
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, view.getSettings().getCacheMode());
		client.onPageFinished(view, "https://localhost/menu.html");
		assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());

		// reloadOnError answers false for -8, while -1 passed to onReceivedError must trigger
		// exactly one reload.
		assertFalse(WebViewCacheClient.reloadOnError(view, -8));
		client.onReceivedError(view, -1, "net::ERR_FAILED", "https://localhost/menu.html");
		assertEquals(1, shadowOf(view).getReloadInvocations());

		final boolean[] cancelled = { false };
		// The handler only records whether cancel was called.
		client.onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, new SslError(SslError.SSL_UNTRUSTED,
				new SslCertificate("localhost", "stub", (Date) null, (Date) null), "https://localhost/menu.html"));
		assertTrue(cancelled[0]);
		// The error page is loaded from the app's assets, the English copy under the jacket view
		// path.
		assertEquals("file:///android_asset/ggee/jacket/en/view/error_social.html", shadowOf(view).getLastLoadedUrl());
	}
}
