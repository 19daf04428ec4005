/*
 * Parses the body in the constructor and adds no fields of its own.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to v3.coin.purchaseComplete.
 */
public final class V3CoinPurchaseCompleteResponse extends ResponseParser {

	public V3CoinPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
		parse();
	}
}
