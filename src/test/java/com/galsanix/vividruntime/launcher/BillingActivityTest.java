/*
 * Starts BillingActivity with the URL, token and payment-id extras and observes it through
 * shadows. PostingWebView records what the WebView was asked to post, the page's JavaScript object
 * is fetched by name and called directly, and ShadowActivity shows the result the activity set.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.norratro.sns.PostingWebView;

/**
 * Web billing as MyBilling starts it: the page is posted the token and payment id, and the page's
 * result reaches the caller when it closes; after a load error Back closes at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class BillingActivityTest {

	private BillingActivity activity;
	private WebView web;

	@Before
	public void open() {
		Intent intent = new Intent().putExtra("billing_url", "https://localhost/store/purchaseConfirm.html")
				.putExtra("access_token", "tok1").putExtra("payment_id", "pay7");
		// setup runs the lifecycle through resume, so the post has already been made when the
		// tests look.
		activity = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		web = (WebView) activity.findViewById(ViewIds.billingWebView);
	}

	private static String posted(WebView web, String field) throws Exception {
		// The recorded URL and body are private fields of the shadow, so they are read by
		// reflection.
		Field f = PostingWebView.class.getDeclaredField(field);
		f.setAccessible(true);
		return (String) f.get(Shadow.extract(web));
	}

	@Test
	public void pageResultIsReturnedWhenThePageCloses() throws Exception {
		assertEquals("https://localhost/store/purchaseConfirm.html", posted(web, "postedUrl"));
		// Only the prefix is fixed; any parameters after the last & are not checked.
		assertTrue(posted(web, "postedData"), posted(web, "postedData").startsWith("accessToken=tok1&paymentId=pay7&"));

		BillingActivity.JsObj page = (BillingActivity.JsObj) shadowOf(web).getJavascriptInterface("vividruntime");
		// The status arrives as the string "0" and comes back as the int extra status; the default
		// of -9 would show a missing extra.
		page.result("0", "pay7");
		page.close();

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(0, shadow.getResultIntent().getIntExtra("status", -9));
		assertEquals("pay7", shadow.getResultIntent().getStringExtra("paymentid"));
	}

	@Test
	public void afterALoadErrorBackClosesAtOnce() throws Exception {
		// Error -2, WebViewClient.ERROR_HOST_LOOKUP, makes the activity load its error page from
		// the app's assets.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://localhost/store/purchaseConfirm.html");
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/view/error.html"));
		activity.getAssets().open(shadowOf(web).getLastLoadedUrl().substring("file:///android_asset/".length())).close();

		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
		// Back after an error finishes with status -1 instead of waiting for the page.
		assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("status", -9));
	}
}
