package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics (Android SDK v2, under the obfuscated names that the app calls):
 * the builder of a transaction.
 */
public final class au {
	private final String id;
	private final long revenue;
	private String affiliation = null;

	public au(String id, long revenue) {
		this.id = id;
		this.revenue = revenue;
	}

	/** Sets the affiliation (the store or section). */
	public au a(String affiliation) {
		this.affiliation = affiliation;
		return this;
	}

	/** The transaction. */
	public at a() {
		return new at(id, affiliation, revenue);
	}
}
