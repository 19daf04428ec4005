/*
 * A single callback that receives the balance as text, with no conversion to a number.
 */
package com.norratro.purchase;

/**
 * Told of the user's coin balance after a purchase went through (a recovered Google Play
 * purchase among them), so that an open purchase screen can show it.
 */
public interface PurchaseListener {
	void onPurchaseCompleted(String coinBalance);
}
