/*
 * Parses the body in the constructor; the coin details are read only when asked for.
 */
package com.norratro.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to purchase.itemPurchaseComplete: the coins the purchase used.
 */
public final class PurchaseItemPurchaseCompleteResponse extends ResponseParser {

	public PurchaseItemPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
		parse();
	}

	public ShopCoinInfo getShopCoinInfo() {
		final JSONObject coin = json.optJSONObject("coin");
		// Makes a new ShopCoinInfo on every call; with no coin object it gets an empty one, so the
		// name and price are empty and the count is 0.
		return new ShopCoinInfo(coin != null ? coin : new JSONObject());
	}
}
