package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics (Android SDK v2, under the obfuscated names that the app calls):
 * the builder of a transaction's item.
 */
public final class aw {
	private final String sku;
	private final String name;
	private final long price;
	private final long quantity;

	public aw(String sku, String name, long price, long quantity) {
		this.sku = sku;
		this.name = name;
		this.price = price;
		this.quantity = quantity;
	}

	/** The item. */
	public av a() {
		return new av(sku, name, price, quantity);
	}
}
