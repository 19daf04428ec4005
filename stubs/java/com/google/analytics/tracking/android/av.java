package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics (Android SDK v2, under the obfuscated names that the app calls):
 * an item of a transaction.
 */
public final class av {
	final String sku;
	final String name;
	final long price;
	final long quantity;

	av(String sku, String name, long price, long quantity) {
		this.sku = sku;
		this.name = name;
		this.price = price;
		this.quantity = quantity;
	}
}
