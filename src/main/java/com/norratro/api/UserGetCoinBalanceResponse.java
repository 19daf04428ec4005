/*
 * Parses the body in the constructor and exposes the balance field.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to user.getCoinBalance: the user's coins.
 */
public final class UserGetCoinBalanceResponse extends ResponseParser {

	public UserGetCoinBalanceResponse(String body) throws JSONException {
		super(body);
		parse();
	}

	public String getCoinBalance() {
		// The balance is returned as text, and is empty when the field is absent.
		return json.optString("coinBalance");
	}
}
