/*
 * Parses the body in the constructor, so a body that is not JSON throws JSONException and no
 * response object is made.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to purchase.coinPurchaseStart: what the buyer is to do next (1 buy, 2 top up coins first, 3 not enough coins).
 */
public final class PurchaseCoinStartResponse extends ResponseParser {

	public PurchaseCoinStartResponse(String body) throws JSONException {
		super(body);
		parse();
	}

	/**
	 * optInt gives 0 when chargeType is absent or not a number, which matches none of the three
	 * cases.
	 */
	public int getChargeType() {
		return json.optInt("chargeType");
	}
}
