/*
 * Calls PurchaseManager's screenless methods one after another. Each returns an int code, 0 on
 * success, and leaves its answer in an output field that the getPurchaseWebApiOutput getters read
 * until the next call replaces it. Order matters: loadPurchaseStatus reports the sword as not
 * purchased until a payment id has been fetched and completed. Store failures come back as
 * negative codes, and a fixed settlement type makes the manager start its own payment activity.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.galsanix.vividruntime.stubserver.StoreEndpoints;

/**
 * The game's calls that answer from the store without a screen, the return codes of the store's
 * errors, and the screen that a fixed way to pay opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

	@Test
	public void headlessCallsAnswerFromTheStore() throws Exception {
		final PurchaseManager store = new GameHost().manager;
		StoreEndpoints.setBalance("token-api", 500);
		// Each body check must follow its own call, since the next call overwrites the output
		// body.
		assertEquals(0, store.getItemList("token-api"));
		assertTrue(store.getPurchaseWebApiOutputBody().contains("\"itemCode\":\"sword\""));
		assertEquals(0, store.getItemInfo("token-api", "potion"));
		assertTrue(store.getPurchaseWebApiOutputBody().contains("\"itemName\":\"Potion\""));
		assertEquals(0, store.getCoinList("token-api", "sword", "8"));
		assertTrue(store.getPurchaseWebApiOutputBody().contains("500 coins"));
		assertEquals(0, store.getPurchaseOption("token-api"));
		assertTrue(store.getPurchaseWebApiOutputBody().contains("Credit card"));
		assertEquals(0, store.getUserCoinBalance("token-api"));
		assertEquals("500", store.getPurchaseWebApiOutputCoinBalance());
		assertEquals(0, store.startItemPurchase("token-api", "sword"));
		// With 500 coins, starting a sword purchase reports coin status 1.
		assertEquals(1, store.getPurchaseWebApiOutputCoinStatus());
		assertEquals(0, store.loadPurchaseStatus("token-api", "sword"));
		// Starting a purchase alone does not make the item purchased.
		assertFalse(store.isPurchased());

		assertEquals(0, store.getPaymentIdFromServer("token-api", "sword"));
		final String paymentId = store.getPurchaseWebApiOutputPaymentId();
		// The id completed is the one fetched just before it; an id the server doesn't know, such
		// as pay-none below, gives -107 instead.
		assertEquals(0, store.completeItemPurchase("token-api", "sword", paymentId));
		assertEquals(0, store.loadPurchaseStatus("token-api", "sword"));
		assertTrue(store.isPurchased());
		assertEquals(paymentId, store.getPurchaseToken());
		assertEquals("2", store.getPurchaseServiceId());
		// An empty third argument and a 0 still yield an XML line that marks one sword as
		// purchased.
		assertEquals(0, store.requestPurchaseOutput("token-api", "sword", "", 0));
		assertTrue(store.getPurchaseOutput().contains("<payment itemCode=\"sword\" quantity=\"1\" status=\"purchased\"/>"));
	}

	@Test
	public void storeErrorsBecomeReturnCodes() throws Exception {
		final PurchaseManager store = new GameHost().manager;
		// An unknown item is a 404: a failure, not a success.
		assertEquals(-6, store.getItemInfo("token-errors", "no-such-item"));
		// The server's refusal P70 (no such payment).
		assertEquals(-107, store.completeItemPurchase("token-errors", "sword", "pay-none"));
	}

	@Test
	public void aFixedWayToPayOpensItsScreen() throws Exception {
		final GameHost game = new GameHost();
		// Each row pairs a settlement type with the activity it must start.
		final Object[][] routes = { { "8", InAppBillingV3Activity.class }, { "D", AmazonPurchaseActivity.class },
				{ "2", WebPurchaseActivity.class } };
		for (Object[] route : routes) {
			// Coin id 1 is passed through unchanged as an int extra alongside the settlement type.
			game.call(() -> game.manager.startCoinSelectWithOption("token-route", (String) route[0], 1));
			final Intent screen = GameHost.started(game.activity);
			assertEquals(((Class<?>) route[1]).getName(), screen.getComponent().getClassName());
			assertEquals(route[0], screen.getStringExtra("settlementType"));
			assertEquals(1, screen.getIntExtra("coinId", -1));
			// Answering the started screen with no data gives the game -9, before the next route
			// is tried.
			assertEquals(-9, game.hand(null));
		}
	}
}
