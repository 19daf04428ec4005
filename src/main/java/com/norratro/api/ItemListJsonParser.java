/*
 * Keeps the text of a JSON array and turns it into ItemInfo objects when parse is called. getItems
 * is null until parse succeeds, and a malformed array or item throws JSONException.
 */
package com.norratro.api;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Reads an item list that the game gives itself: a JSON array of items in the shape of
 * item.getList's.
 */
public final class ItemListJsonParser extends ResponseParser {

	private ArrayList<ItemInfo> items = null;

	public ItemListJsonParser(String json) {
		super(json);
	}

	@Override
	public void parse() throws JSONException {
		items = ItemInfo.listOf(new JSONArray(body));
	}

	public ArrayList<ItemInfo> getItems() {
		return items;
	}
}
