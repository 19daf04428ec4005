/*
 * Each test opens the coin payment screen through the manager with a payment type and coin pack
 * 12, then plays the page's script by calling the JsObj bridge directly. The first test sets a
 * phone number on the shadowed TelephonyManager before opening, because the number is part of the
 * posted body.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.config.RegionUrls;
import com.norratro.sns.PostingWebView;

/**
 * A coin payment on the store's web page: the page is posted the token, the language, the
 * network, the service, the coin pack and the way to pay (with the phone number for carrier
 * billing), and its script reports the result: paid, or failed with the error dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class WebPurchaseActivityTest {

	/**
	 * Returns the bridge rather than the screen; the screen stays reachable through the bridge's
	 * activity field.
	 */
	private WebPurchaseActivity.JsObj open(GameHost game, String payment) throws Exception {
		game.call(() -> game.manager.startCoinSelectWithOption("token-web", payment, 12));
		final WebPurchaseActivity screen = GameHost.open(game.activity, WebPurchaseActivity.class);
		return (WebPurchaseActivity.JsObj) Shadow.<PostingWebView>extract(screen.webView).getJavascriptInterface("vividruntime");
	}

	@Test
	public void postsThePaymentAndReportsItPaid() throws Exception {
		final GameHost game = new GameHost();
		// Set before the screen opens, because the body is posted when the screen starts.
		shadowOf((TelephonyManager) game.activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0901234");
		final WebPurchaseActivity.JsObj page = open(game, "4");
		final PostingWebView web = Shadow.extract(page.activity.webView);
		assertEquals(RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/view/coin/purchaseTop.html", web.postedUrl);
		// With payment type 4, the body ends with ctn and the phone number.
		assertEquals("accessToken=token-web&lang=en&hni=000000&serviceId=2&coinProductId=12&payment=4&ctn=0901234", web.postedData);

		// A result of "1" finishes the screen and hands the game 0.
		page.result("1");
		assertEquals(0, game.result(page.activity));
	}

	@Test
	public void aFailedPaymentShowsTheErrorAndCancels() throws Exception {
		final GameHost game = new GameHost();
		final WebPurchaseActivity.JsObj page = open(game, "2");
		// Any other result, here "9", shows the error dialog first; only its OK button ends the
		// screen, with -9 for the game.
		page.result("9");
		GameHost.until("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(ViewIds.okButton).performClick();
		assertEquals(-9, game.result(page.activity));
	}
}
