/*
 * Copies one coin object's values at construction, so later changes to the JSON do not reach it.
 */
package com.norratro.api;

import org.json.JSONObject;

/**
 * The coins that an item purchase granted: their name, price and count.
 */
public final class ShopCoinInfo {

	private final String coinName;
	private final String coinPrice;
	private final int coinCount;

	ShopCoinInfo(JSONObject coin) {
		coinName = coin.optString("coinName");
		coinPrice = coin.optString("coinPrice");
		// optInt gives 0 when coinCount is absent; the price stays text and is never parsed.
		coinCount = coin.optInt("coinCount");
	}

	public String getCoinName() {
		return coinName;
	}

	public String getCoinPrice() {
		return coinPrice;
	}

	public int getCoinCount() {
		return coinCount;
	}
}
