/*
 * Copies one item object of the store's JSON into final fields; listOf does the same for each
 * element of an array and keeps their order.
 */
package com.norratro.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One item of the store: its id and code, name, description, price in coins and purchase options
 * (such as "GGEE_QUANTITATIVE_RESTRICTIONS=3").
 */
public final class ItemInfo {

	private final int itemId;
	private final String itemCode;
	private final String itemName;
	private final String itemDetail;
	private final String coinQuantity;
	private final String purchaseLimit;

	ItemInfo(JSONObject item) throws JSONException {
		// -1 marks a missing itemId.
		itemId = item.optInt("itemId", -1);
		// itemCode is the only required field: getString throws when it is missing, and listOf
		// passes that on, so one bad item fails the whole list.
		itemCode = item.getString("itemCode");
		// The other text fields fall back to an empty string.
		itemName = item.optString("itemName");
		itemDetail = item.optString("itemDetail");
		// The coin price is kept as the string that was sent; no number is parsed here.
		coinQuantity = item.optString("coinQuantity");
		purchaseLimit = item.optString("purchaseLimit");
	}

	static ArrayList<ItemInfo> listOf(JSONArray items) throws JSONException {
		final ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
		for (int i = 0; i < items.length(); i++) {
			list.add(new ItemInfo(items.getJSONObject(i)));
		}
		return list;
	}

	public int getItemId() {
		return itemId;
	}

	public String getItemCode() {
		return itemCode;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemDetail() {
		return itemDetail;
	}

	public String getCoinQuantity() {
		return coinQuantity;
	}

	public String getPurchaseLimit() {
		return purchaseLimit;
	}
}
