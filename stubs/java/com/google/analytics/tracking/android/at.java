package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Analytics (Android SDK v2, under the obfuscated names that the app calls):
 * a transaction and its items.
 */
public final class at {
	final String id;
	final String affiliation;
	final long revenue;
	final List<av> items = new ArrayList<av>();

	at(String id, String affiliation, long revenue) {
		this.id = id;
		this.affiliation = affiliation;
		this.revenue = revenue;
	}

	/** Adds an item. */
	public void a(av item) {
		items.add(item);
	}
}
