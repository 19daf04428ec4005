/*
 * Parses the JSON body. The item list stays null when the items key is missing, while an empty
 * array gives an empty list.
 */
package com.norratro.api;

import org.json.JSONException;
import java.util.ArrayList;

/**
 * The answer to item.getList: the items on sale and the user shown above them.
 */
public final class ItemGetListResponse extends ResponseParser {

	private ArrayList<ItemInfo> itemList = null;

	public ItemGetListResponse(String body) throws JSONException {
		super(body);
		parse();
		if (json.has("items")) {
			itemList = ItemInfo.listOf(json.getJSONArray("items"));
		}
	}

	public ArrayList<ItemInfo> getItemList() {
		return itemList;
	}

	public String getUserName() {
		// Read from the parsed JSON on each call; it is an empty string when missing.
		return json.optString("userName");
	}
}
