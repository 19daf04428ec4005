/*
 * Immutable record of one payment-history entry, built only inside the package because the
 * constructor is package-private; callers only read the two values.
 */
package com.norratro.api;

/**
 * One line of an item's payment history: how many were bought and whether the purchase went
 * through.
 */
public final class PaymentHistoryItem {

	private final boolean purchased;
	private final int quantity;

	PaymentHistoryItem(boolean purchased, int quantity) {
		this.purchased = purchased;
		this.quantity = quantity;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public int getQuantity() {
		return quantity;
	}
}
