/*
 * Drives the item screen through a GameHost. Each test sets a coin balance on the store endpoints,
 * asks the manager to start on one item code, opens the screen that the game activity started, and
 * waits for its views before clicking. The store side is checked twice, on the screen's text and
 * on the balance StoreEndpoints keeps. The payment id that the completion request carried is
 * compared with the one PurchaseManager holds. The limit test first buys the potion twice without
 * a screen, so the third try, made on the screen, is the refused one.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StoreEndpoints;
import com.galsanix.vividruntime.stubserver.StubServer;

/**
 * Buying one item with coins: the item screen shows the item and the balance; buying takes the
 * coins and keeps the payment id; with too few coins the buyer goes to the coin top-up; past the
 * item's purchase limit the error dialog with its help id and support mail refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemInfoActivityTest {

	@Test
	public void buysTheItemWithCoins() throws Exception {
		// The balance is set before the manager starts, so the screen's first load already shows
		// 150.
		StoreEndpoints.setBalance("token-buy", 150);
		final GameHost game = new GameHost();
		game.call(() -> game.manager.startSetItemCode("token-buy", "sword", "icons"));
		final ItemInfoActivity screen = GameHost.open(game.activity, ItemInfoActivity.class);
		// The screen builds its views only after the store answers; waiting for the charge button
		// keeps the assertions from reading an unfilled layout.
		GameHost.until("item screen", () -> screen.findViewById(ViewIds.chargeButton) != null);
		assertEquals("Sword", GameHost.text(screen.findViewById(ViewIds.itemTitle)));
		assertEquals("Coins: 150", GameHost.text(screen.findViewById(ViewIds.coinBalanceText)));

		screen.findViewById(ViewIds.chargeButton).performClick();
		// The back-to-title button appears once the purchase is done. 150 minus the sword's price
		// leaves 50, so the sword costs 100 here.
		GameHost.until("purchase result", () -> screen.findViewById(ViewIds.titleBackButton) != null);
		assertEquals("Coins: 50", GameHost.text(screen.findViewById(ViewIds.coinBalanceText)));
		assertEquals(50, StoreEndpoints.balanceOf("token-buy"));

		screen.findViewById(ViewIds.titleBackButton).performClick();
		assertEquals(0, game.result(screen));
		// Reads the purchase_id parameter of the first completion request the server logged; index
		// 0 holds only while this test makes the sole completion call.
		final String paymentId = StubServer.requests("/game/1.0.0/api/purchase.itemPurchaseComplete").get(0).param("purchase_id");
		assertEquals(paymentId, PurchaseManager.getPaymentId());
		assertEquals("sword", PurchaseManager.getItemCode());
	}

	@Test
	public void withTooFewCoinsGoesToTheTopUp() throws Exception {
		// No balance is set for this token, so the screen sees 0 coins and passes them to the
		// top-up as the string "0".
		final GameHost game = new GameHost();
		game.call(() -> game.manager.startSetItemCode("token-poor", "sword", "icons"));
		final ItemInfoActivity screen = GameHost.open(game.activity, ItemInfoActivity.class);

		final Intent topUp = GameHost.started(screen);
		assertEquals(ChargeCoinActivity.class.getName(), topUp.getComponent().getClassName());
		assertEquals("sword", topUp.getStringExtra("itemCode"));
		assertEquals("0", topUp.getStringExtra("coinBalance"));
	}

	@Test
	public void pastThePurchaseLimitShowsTheErrorWithItsHelpId() throws Exception {
		StoreEndpoints.setBalance("token-limit", 100);
		final GameHost game = new GameHost();
		// Two purchases of the potion, each a fetched payment id followed by its completion, bring
		// the token to its limit before the screen tries a third.
		for (int i = 0; i < 2; i++) {
			assertEquals(0, game.manager.getPaymentIdFromServer("token-limit", "potion"));
			assertEquals(0, game.manager.completeItemPurchase("token-limit", "potion",
					game.manager.getPurchaseWebApiOutputPaymentId()));
		}
		game.call(() -> game.manager.startSetItemCode("token-limit", "potion", "icons"));
		final ItemInfoActivity screen = GameHost.open(game.activity, ItemInfoActivity.class);
		GameHost.until("item screen", () -> screen.findViewById(ViewIds.chargeButton) != null);
		screen.findViewById(ViewIds.chargeButton).performClick();

		GameHost.until("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("You cannot buy more of this item.", GameHost.text(dialog.findViewById(ViewIds.errorMessage)));
		// The help id is read after the refusal and shown in lower-case hex without padding, which
		// is the form Integer.toHexString gives.
		final String helpId = Integer.toHexString(AppsDatabaseHelper.getHelpId());
		assertEquals("Help ID: 0x" + helpId, GameHost.text(dialog.findViewById(ViewIds.helpIdText)));
		// 100 minus two potions leaves 40, so each potion cost 30 and the refused third took
		// nothing.
		assertEquals(40, StoreEndpoints.balanceOf("token-limit"));

		dialog.findViewById(ViewIds.supportButton).performClick();
		final Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals("mailto:support@localhost", mail.getDataString());
		// The mail body must carry the same hex help id; the assertion message prints the body
		// when it doesn't.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("0x" + helpId));
	}
}
