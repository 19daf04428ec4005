/*
 * Builds the social purchase screen directly from an intent, reaches its web view inside the
 * content view, and reads what it posted through the PostingWebView shadow. The page's script is
 * played by calling the bridge object registered as vividruntime. purchaseStart starts billing,
 * the billing result is fed back, and closePurchaseView finishes the screen. Each step depends on
 * the one before: the completion post needs the coin id the page picked, and the payment and price
 * the intent carried.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.sns.PostingWebView;

/**
 * A social game's coin purchase: the store's payment page is posted the game, the payment and the
 * price in the user's store session; the coin pack that the page picks is bought with Google Play,
 * then the completion page is posted, and the page's close hands the caller its return address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class SocialWebPurchaseActivityTest {

	@Test
	public void buysThePagesCoinPackWithGooglePlay() throws Exception {
		StubServer.start();
		// The session cookie is set on the service's server address before the screen opens; the
		// screen must carry it over to the store URL it posts to.
		CookieManager.getInstance().setCookie(ServiceFacade.getInstance().getServerAddress(), "ryoma_app_store_session_key=user-s");
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialWebPurchaseActivity.class)
				.putExtra("paymentId", "pay-s").putExtra("appId", "game.s").putExtra("price", "120");
		final SocialWebPurchaseActivity screen = Robolectric.buildActivity(SocialWebPurchaseActivity.class, intent).setup().get();
		// The web view is the first child of the first child of the content view; a change in that
		// nesting breaks this cast.
		final SocialPurchaseWebView view = (SocialPurchaseWebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		final PostingWebView page = Shadow.extract(view);
		final String store = RegionUrls.getInstance().getStoreUrl(2) + "game/";
		assertEquals(store + "1.0.0/view/coin/social/paymentInfoInput.html", page.postedUrl);
		// The whole body is compared as one string, so the field order is part of the check.
		assertEquals("lang=en&hni=000000&appId=game.s&paymentId=pay-s&price=120&serviceId=2", page.postedData);
		assertTrue(CookieManager.getInstance().getCookie(store).contains("ryoma_app_store_session_key=user-s"));

		final SocialPurchaseWebView.SocialPurchaseJI script = (SocialPurchaseWebView.SocialPurchaseJI) page.getJavascriptInterface("vividruntime");
		script.purchaseStart(1);
		final Intent billing = GameHost.next(screen).intent;
		assertEquals(InAppBillingV3Activity.class.getName(), billing.getComponent().getClassName());
		assertEquals(true, billing.getBooleanExtra("isSocial", false));
		assertEquals("pay-s", billing.getStringExtra("paymentId"));
		assertEquals(1, billing.getIntExtra("coinId", -1));

		// RESULT_OK with an empty intent is enough for the screen to post the completion page with
		// coinId 1.
		shadowOf(screen).receiveResult(billing, Activity.RESULT_OK, new Intent());
		assertEquals(store + "1.0.0/view/coin/social/coinPurchaseComplete.html", page.postedUrl);
		// Only the tail of the body is fixed; the assertion message prints the whole body when it
		// differs.
		assertTrue(page.postedData, page.postedData.endsWith("&price=120&coinId=1"));

		script.closePurchaseView("https://localhost/jacket/back");
		// Closing may finish on a later pass of the looper, so the test waits for isFinishing.
		GameHost.until("closed", screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("https://localhost/jacket/back", shadowOf(screen).getResultIntent().getStringExtra("returnUrl"));
	}
}
