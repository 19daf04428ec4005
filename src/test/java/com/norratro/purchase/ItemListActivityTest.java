/*
 * Opens the item shop in the two ways the manager offers. With a token alone, the shop fetches the
 * store's list; with a JSON array, the game supplies the items itself. Each test then checks the
 * rows the list adapter builds. The picked row's item code travels to the next screen as the
 * itemCode extra, and the back button ends the shop with a result that GameHost reads.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StoreEndpoints;

/**
 * The item shop: the game opens it with the store's items (item.getList) or with a list of its
 * own; a picked item opens the item screen; leaving the shop is a cancel for the game.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

	@Test
	public void listsTheStoresItemsAndOpensThePickedOne() throws Exception {
		final GameHost game = new GameHost();
		game.call(() -> game.manager.startPurchase("token-shop", "icons"));
		final ItemListActivity shop = GameHost.open(game.activity, ItemListActivity.class);
		// The list view appears only once the item list has loaded, so the test waits for it.
		GameHost.until("item list", () -> shop.findViewById(ViewIds.itemList) != null);

		final ListView list = shop.findViewById(ViewIds.itemList);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second of the two store items; getView with a null convertView inflates a
		// fresh row rather than reusing one.
		final TextView name = list.getAdapter().getView(1, null, list).findViewById(ViewIds.item_name);
		assertEquals("Potion", name.getText().toString());
		// With the store's list, the userName view shows the user's name.
		assertEquals("player", ((TextView) shop.findViewById(ViewIds.userName)).getText().toString());

		shadowOf(list).performItemClick(1);
		assertEquals("potion", GameHost.started(shop).getStringExtra("itemCode"));

		shop.findViewById(ViewIds.backButton).performClick();
		// Leaving with the back button hands the game -9.
		assertEquals(-9, game.result(shop));
	}

	@Test
	public void listsTheGamesOwnItemsWithTheBalance() throws Exception {
		StoreEndpoints.setBalance("token-own-list", 40);
		final GameHost game = new GameHost();
		game.call(() -> game.manager.startSetItemList("token-own-list",
				"[{\"itemCode\":\"gem\",\"itemName\":\"Gem\",\"itemDetail\":\"Shiny\",\"coinQuantity\":\"5\"}]", "icons"));
		final ItemListActivity shop = GameHost.open(game.activity, ItemListActivity.class);
		GameHost.until("item list", () -> shop.findViewById(ViewIds.itemList) != null);

		final ListView list = shop.findViewById(ViewIds.itemList);
		assertEquals(1, list.getAdapter().getCount());
		final TextView name = list.getAdapter().getView(0, null, list).findViewById(ViewIds.item_name);
		assertEquals("Gem", name.getText().toString());
		// With the game's own list, the same userName view holds the coin balance, 40, instead of
		// a name.
		assertEquals("40", ((TextView) shop.findViewById(ViewIds.userName)).getText().toString());
	}
}
