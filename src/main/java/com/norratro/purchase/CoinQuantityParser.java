/*
 * Stateless helpers for the purchase flow: a text-to-number reader for coin amounts and a reset of
 * the kept payment id.
 */
package com.norratro.purchase;

import android.content.Context;

/**
 * Reads a number of coins from the text the store shows ("1,200 coins" is 1200), and clears the
 * kept payment once a payment has gone through.
 */
public final class CoinQuantityParser {

	private CoinQuantityParser() {
	}

	/** The number in the text, or -1 when it holds none. */
	public static int parse(String text) {
		// Drops every character except digits, so "1,200 coins" becomes "1200"; a null text
		// becomes no digits.
		final String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
		try {
			return digits.length() == 0 ? -1 : Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			// Too many digits for an int makes parseInt throw, which is reported as -1 like text
			// with no number.
			return -1;
		}
	}

	/**
	 * Whether the item screen may be shown when the user has too few coins; no build offers that,
	 * so the buyer is taken straight to the coin top-up.
	 */
	static boolean isDirectChargeEnabled() {
		return false;
	}

	/** The payment is done: the kept payment id is no longer waiting for its purchase. */
	static void clearPurchaseState(Context context) {
		PurchaseManager.savePaymentId(context, "");
	}
}
