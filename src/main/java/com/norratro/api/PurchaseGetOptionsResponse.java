/*
 * Parses the body, then turns each object in its options array into a PaymentMethod, keeping the
 * server's order.
 */
package com.norratro.api;

import org.json.JSONArray;
import org.json.JSONException;
import java.util.ArrayList;

/**
 * The answer to purchase.getOptions: the ways to pay for coins.
 */
public final class PurchaseGetOptionsResponse extends ResponseParser {

	private final ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();

	public PurchaseGetOptionsResponse(String body) throws JSONException {
		super(body);
		parse();
		final JSONArray options = json.optJSONArray("options");
		// A missing options array leaves the list empty; an element that is not an object makes
		// getJSONObject throw, which ends the constructor.
		for (int i = 0; options != null && i < options.length(); i++) {
			paymentMethods.add(new PaymentMethod(options.getJSONObject(i)));
		}
	}

	/**
	 * Returns the response's own list, not a copy, so a caller's changes show up in later calls.
	 */
	public ArrayList<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}
}
