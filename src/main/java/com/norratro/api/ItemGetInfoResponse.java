/*
 * Parses the JSON body and builds an ItemInfo only when an item object is present; otherwise
 * getItemInfo returns null.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to item.getInfo: one item.
 */
public final class ItemGetInfoResponse extends ResponseParser {

	private ItemInfo itemInfo = null;

	public ItemGetInfoResponse(String body) throws JSONException {
		super(body);
		parse();
		if (json.has("item")) {
			itemInfo = new ItemInfo(json.getJSONObject("item"));
		}
	}

	public ItemInfo getItemInfo() {
		return itemInfo;
	}
}
