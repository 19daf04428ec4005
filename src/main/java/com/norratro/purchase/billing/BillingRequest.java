/*
 * Defines the billing request kinds, each pairing an index with a value; the index is stored but
 * never read here, and only getValue exposes the value.
 */
package com.norratro.purchase.billing;

public enum BillingRequest {
	IS_BILLING_SUPPORTED(0, 0x500), GET_SKU_DETAILS(1, 0x600), GET_BY_INTENT(2, 0x700), GET_PURCHASES(3, 0x800), CONSUME_PURCHASE(4, 0x900), START_INTENT(5, 0xA00);

	private int	index;
	private int	value;

	private BillingRequest(int index, int value) {
		this.index = index;
		this.value = value;
	}

	final int getValue() {
		return value;
	}
}
