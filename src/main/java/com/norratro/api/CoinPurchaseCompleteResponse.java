/*
 * Parses the JSON body when constructed and adds no fields of its own.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to coin.purchaseComplete.
 */
public final class CoinPurchaseCompleteResponse extends ResponseParser {

	public CoinPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
		parse();
	}
}
