/*
 * Reads one coin object without throwing: a missing coinId gives -1, and a missing name gives an
 * empty string.
 */
package com.norratro.api;

import org.json.JSONObject;

/**
 * A pack of coins for sale: its coin id and its name (the quantity as shown).
 */
public final class CoinPackage {

	private final int id;
	private final String name;

	CoinPackage(JSONObject coin) {
		id = coin.optInt("coinId", -1);
		name = coin.optString("name");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
