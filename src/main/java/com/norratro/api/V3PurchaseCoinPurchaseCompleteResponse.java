/*
 * Parses the body in the constructor and adds no fields of its own.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to v3.purchase.coinPurchaseComplete.
 */
public final class V3PurchaseCoinPurchaseCompleteResponse extends ResponseParser {

	public V3PurchaseCoinPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
		parse();
	}
}
