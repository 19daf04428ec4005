/*
 * Parses the body in the constructor and reads nothing beyond ResponseParser's status and error
 * fields.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to purchase.itemCoinPurchaseComplete.
 */
public final class PurchaseItemCoinPurchaseCompleteResponse extends ResponseParser {

	public PurchaseItemCoinPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
		parse();
	}
}
