/*
 * Buys a coin pack through the Play purchase screen, with the InAppBillingService stub answering
 * in Play's place. The first test checks what Play is sent, that it matches what was registered
 * with the store, and that an unpaid close ends as a cancel. The second test checks that an answer
 * not signed by Play is refused: it is reported as an error, credits nothing and ends the game's
 * call as a failure. GameHost drives the game thread and the screens.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StoreEndpoints;
import com.galsanix.vividruntime.stubserver.StubServer;

/**
 * A coin pack bought with Google Play: the purchase is registered with the store and Play's
 * purchase screen opens with the pack and the developer payload. Closed unpaid, it is a cancel;
 * a paid purchase whose signature is not Google Play's is refused, reported to the store and
 * credits nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingV3ActivityTest {

	private static final String API = "/game/1.0.0/api/";

	@Test
	public void closedUnpaidIsACancel() throws Exception {
		final GameHost game = new GameHost();
		// The selection runs on the game's thread. With option 1, Play is asked for "gcoin_1";
		// option 2 in the next test asks for "gcoin_2".
		game.call(() -> game.manager.startCoinSelectWithOption("token-play", "8", 1));
		final InAppBillingV3Activity screen = GameHost.open(game.activity, InAppBillingV3Activity.class);

		final Intent buy = GameHost.next(screen).intent;
		assertEquals(InAppBillingService.ACTION_PURCHASE, buy.getAction());
		assertEquals("gcoin_1", buy.getStringExtra("productId"));
		final List<StubServer.Request> registered = StubServer.requests(API + "v3.purchase.registPurchaseInfo");
		// The payload handed to Play must be the same one registered with the store beforehand.
		assertEquals(buy.getStringExtra("developerPayload"), registered.get(registered.size() - 1).param("developer_data"));

		// With the stub's user not paying, Play's answer closes the screen, and the game's call
		// returns -9.
		shadowOf(screen).receiveResult(buy, Activity.RESULT_OK, InAppBillingService.answer(buy));
		GameHost.until("closed", screen::isFinishing);
		assertEquals(-9, game.result(screen));
	}

	@Test
	public void aPaymentNotSignedByGooglePlayIsRefused() throws Exception {
		final GameHost game = new GameHost();
		final InAppBillingV3Activity screen;
		// The stub's pay flag is static, so it is reset in finally even if the setup fails, which
		// keeps later tests unpaid.
		InAppBillingService.setUserPays(true);
		try {
			game.call(() -> game.manager.startCoinSelectWithOption("token-play-paid", "8", 2));
			screen = GameHost.open(game.activity, InAppBillingV3Activity.class);
			final Intent buy = GameHost.next(screen).intent;
			shadowOf(screen).receiveResult(buy, Activity.RESULT_OK, InAppBillingService.answer(buy));
		} finally {
			InAppBillingService.setUserPays(false);
		}

		// The error dialog is polled for while the main looper runs, because it shows only after
		// the store calls.
		GameHost.until("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Something went wrong. Please contact Game Center support.",
				((TextView) dialog.findViewById(ViewIds.errorMessage)).getText().toString());
		final List<StubServer.Request> errors = StubServer.requests(API + "v3.purchase.consumePurchaseError");
		// The refused receipt for "gcoin_2" is reported to the store as a purchase error.
		assertTrue(errors.get(errors.size() - 1).param("receipt").contains("\"productId\":\"gcoin_2\""));
		// No completion request may carry this user's token, and the zero balance confirms that
		// nothing was credited.
		for (StubServer.Request completion : StubServer.requests(API + "v3.purchase.coinPurchaseComplete")) {
			assertTrue(!completion.param("access_token").equals("token-play-paid"));
		}
		assertEquals(0, StoreEndpoints.balanceOf("token-play-paid"));

		// Closing the error is a failure for the game, not a purchase.
		dialog.findViewById(ViewIds.okButton).performClick();
		assertEquals(-32768, game.result(screen));
	}
}
