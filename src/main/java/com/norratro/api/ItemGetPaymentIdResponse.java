/*
 * Parses the JSON body when constructed; getPaymentId reads paymentId on each call and gives an
 * empty string when it is missing.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to item.getPaymentId: the id of the payment about to be made.
 */
public final class ItemGetPaymentIdResponse extends ResponseParser {

	public ItemGetPaymentIdResponse(String body) throws JSONException {
		super(body);
		parse();
	}

	public String getPaymentId() {
		return json.optString("paymentId");
	}
}
