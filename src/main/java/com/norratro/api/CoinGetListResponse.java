/*
 * Parses the JSON body and turns each element of its coins array into a CoinPackage, in order;
 * without the array, the list stays empty.
 */
package com.norratro.api;

import org.json.JSONArray;
import org.json.JSONException;
import java.util.ArrayList;

/**
 * The answer to coin.getList: the coin packs of one way to pay.
 */
public final class CoinGetListResponse extends ResponseParser {

	private final ArrayList<CoinPackage> coinList = new ArrayList<CoinPackage>();

	public CoinGetListResponse(String body) throws JSONException {
		super(body);
		parse();
		final JSONArray coins = json.optJSONArray("coins");
		for (int i = 0; coins != null && i < coins.length(); i++) {
			// getJSONObject throws when an element is not an object, which fails the whole
			// constructor.
			coinList.add(new CoinPackage(coins.getJSONObject(i)));
		}
	}

	public ArrayList<CoinPackage> getCoinList() {
		return coinList;
	}
}
