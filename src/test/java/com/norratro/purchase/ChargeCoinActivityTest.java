/*
 * Walks a coin top-up from the item screen to the store's web page and back. The game's call opens
 * the item screen, then the top-up screen, then the web page, and each result is delivered back up
 * the chain. It checks that the pay method and pack choices change together, what the page is
 * sent, the balance after the item is bought, and what the game's call returns.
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

import android.app.AlertDialog;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StoreEndpoints;
import com.norratro.sns.PostingWebView;

/**
 * The coin top-up: its ways to pay come from purchase.getOptions and each one's coin packs from
 * coin.getList; a card payment on the store's page tops up the coins, after which the item is
 * bought and the item screen shows what is left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class ChargeCoinActivityTest {

	@Test
	public void topsUpByCardThenBuysTheItem() throws Exception {
		final GameHost game = new GameHost();
		// startSetItemCode blocks until the item screen's result comes back, so it runs on the
		// game's thread.
		game.call(() -> game.manager.startSetItemCode("token-card", "sword", "icons"));
		final ItemInfoActivity item = GameHost.open(game.activity, ItemInfoActivity.class);
		final ChargeCoinActivity topUp = GameHost.open(item, ChargeCoinActivity.class);
		// The buttons exist only once the payment options and coin packs have loaded from the stub
		// server.
		GameHost.until("ways to pay", () -> topUp.findViewById(ViewIds.purchaseButton) != null);
		assertEquals("Google Play", GameHost.text(topUp.findViewById(ViewIds.settlementButton)));
		assertEquals("100 coins", GameHost.text(topUp.findViewById(ViewIds.coinPackageButton)));

		topUp.findViewById(ViewIds.settlementButton).performClick();
		// Choosing the second way to pay also swaps the pack list to that way's packs, so the
		// first pack becomes 300 coins.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Credit card", GameHost.text(topUp.findViewById(ViewIds.settlementButton)));
		assertEquals("300 coins", GameHost.text(topUp.findViewById(ViewIds.coinPackageButton)));

		topUp.findViewById(ViewIds.purchaseButton).performClick();
		final WebPurchaseActivity web = GameHost.open(topUp, WebPurchaseActivity.class);
		final PostingWebView page = Shadow.extract(web.webView);
		// The store page receives the chosen pack and payment as POST data, which the
		// PostingWebView shadow records.
		assertEquals(true, page.postedData.contains("&coinProductId=11&payment=2"));

		// The card payment on the store's page credited the coins; the page reports it.
		StoreEndpoints.setBalance("token-card", 300);
		((WebPurchaseActivity.JsObj) page.getJavascriptInterface("vividruntime")).result("1");
		GameHost.until("item bought", web::isFinishing);
		// The 300 topped up, less the item's price, leaves 200, so the sword costs 100 here.
		assertEquals(200, StoreEndpoints.balanceOf("token-card"));

		// Results travel back one screen at a time, from the web page to the top-up screen to the
		// item screen, as the system would pass them.
		GameHost.deliver(topUp, web);
		GameHost.deliver(item, topUp);
		assertEquals("Coins: 200", GameHost.text(item.findViewById(ViewIds.coinBalanceText)));
		item.findViewById(ViewIds.titleBackButton).performClick();
		// The back button closes the item screen, and the game's call then returns 0.
		assertEquals(0, game.result(item));
	}
}
