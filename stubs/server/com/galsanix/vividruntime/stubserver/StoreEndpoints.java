package com.galsanix.vividruntime.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the store's Web API (game/1.0.0/api/*, two answers in XML) and its pages
 * (game/1.0.0/view/coin/*, the billing's item/purchaseConfirm.html and the market's
 * app/1.0.0/view/coin/purchaseTop.html). Items and coin packs come from data/store/store.json. Each access
 * token has a coin balance, zero until a test's own call sets it; items bought with coins are
 * recorded. Coins are never credited for a store purchase: no payment service stands behind it,
 * so every coin purchase completion is refused (P75).
 */
public final class StoreEndpoints {

	private static final String API = "/game/1.0.0/api/";
	private static final String VIEW = "/game/1.0.0/view/";

	private static JSONObject data;
	private static final Map<String, Integer> balances = new ConcurrentHashMap<String, Integer>();
	/** Payment ids handed out and not yet used, by "token/item code". */
	private static final Map<String, String> pendingPayments = new ConcurrentHashMap<String, String>();
	/** Items bought, as {token, item code, payment id}. */
	private static final List<String[]> purchases = new ArrayList<String[]>();
	private static final AtomicInteger payments = new AtomicInteger();

	private StoreEndpoints() {
	}

	/** Sets the coin balance of the user of the token. */
	public static void setBalance(String token, int coins) {
		balances.put(token, coins);
	}

	public static int balanceOf(String token) {
		final Integer coins = balances.get(token);
		return coins == null ? 0 : coins;
	}

	public static void register() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/store/store.json").toPath()), "UTF-8"));
		api("item.getList", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				return ok().put("userName", data.getString("userName")).put("items", data.getJSONArray("items"));
			}
		});
		api("item.getInfo", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				return ok().put("item", item(request.param("item_id")));
			}
		});
		api("user.getCoinBalance", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				return ok().put("coinBalance", Integer.toString(balanceOf(token)));
			}
		});
		api("purchase.coinPurchaseStart", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				final int price = Integer.parseInt(item(request.param("item_id")).getString("coinQuantity"));
				return ok().put("chargeType", balanceOf(token) >= price ? 1 : 2);
			}
		});
		api("item.getPaymentId", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				final String itemCode = item(request.param("item_id")).getString("itemCode");
				final String paymentId = "pay-" + payments.incrementAndGet();
				pendingPayments.put(token + "/" + itemCode, paymentId);
				return ok().put("paymentId", paymentId);
			}
		});
		api("purchase.itemPurchaseComplete", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				final JSONObject item = item(request.param("item_id"));
				final String itemCode = item.getString("itemCode");
				final int price = Integer.parseInt(item.getString("coinQuantity"));
				synchronized (purchases) {
					if (!request.param("purchase_id").equals(pendingPayments.get(token + "/" + itemCode))) {
						return error("P70", "unknown payment");
					} else if (balanceOf(token) < price) {
						return error("P66", "not enough coins");
					}
					pendingPayments.remove(token + "/" + itemCode);
					setBalance(token, balanceOf(token) - price);
					purchases.add(new String[] { token, itemCode, request.param("purchase_id") });
				}
				return ok().put("coin", new JSONObject().put("coinName", "coin").put("coinPrice", Integer.toString(price))
						.put("coinCount", price));
			}
		});
		api("item.getItemPaymentHistory", new Answer() {
			public Object answer(String token, StubServer.Request request) {
				final StringBuilder xml = new StringBuilder("<history>");
				for (String[] purchase : purchasesOf(token)) {
					if (request.param("operation").length() == 0 || purchase[1].equals(request.param("operation"))) {
						xml.append("<payment itemCode=\"").append(purchase[1]).append("\" quantity=\"1\" status=\"purchased\"/>");
					}
				}
				return StubServer.Response.xml(xml.append("</history>").toString());
			}
		});
		api("item.isPurchased", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				final String itemCode = item(request.param("item_id")).getString("itemCode");
				String paymentId = "";
				for (String[] purchase : purchasesOf(token)) {
					paymentId = purchase[1].equals(itemCode) ? purchase[2] : paymentId;
				}
				return StubServer.Response.xml("<purchase purchased=\"" + (paymentId.length() > 0) + "\" token=\"" + paymentId
						+ "\" serviceId=\"" + data.getString("serviceId") + "\"/>");
			}
		});
		api("purchase.getOptions", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				return ok().put("options", data.getJSONArray("options"));
			}
		});
		api("coin.getList", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				final JSONArray coins = data.getJSONObject("coins").optJSONArray(request.param("settlement_type"));
				return ok().put("coins", coins == null ? new JSONArray() : coins);
			}
		});
		api("v3.purchase.getInAppKey", new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				return ok().put("inAppKey", data.getString("inAppKey"));
			}
		});
		final Answer noted = new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				return ok();
			}
		};
		api("v3.purchase.registPurchaseInfo", noted);
		api("v3.purchase.consumePurchaseError", noted);
		final Answer refused = new Answer() {
			public Object answer(String token, StubServer.Request request) throws Exception {
				return error("P75", "the purchase could not be confirmed with the store");
			}
		};
		for (String name : new String[] { "coin.purchaseComplete", "v3.coin.purchaseComplete", "v3.purchase.coinPurchaseComplete",
				"v3.purchase.itemCoinPurchaseComplete", "purchase.itemCoinPurchaseComplete" }) {
			api(name, refused);
		}
		page(VIEW + "coin/purchaseTop.html", "Pay for coin pack %coinProductId% (payment %payment%)."
				+ "<p><a href=\"javascript:vividruntime.close()\">Cancel</a>");
		page(VIEW + "coin/redirectToTos.html", "Terms of use.<p><a href=\"javascript:vividruntime.close()\">Close</a>");
		page(VIEW + "coin/social/paymentInfoInput.html", "Buy coins for %appId%.<p><a href=\"javascript:vividruntime.purchaseStart(1)\">100 coins</a>"
				+ "<p><a href=\"javascript:vividruntime.close()\">Cancel</a>");
		page(VIEW + "coin/social/coinPurchaseComplete.html", "Coin pack %coinId% bought.<p><a href=\"javascript:vividruntime.close()\">Close</a>");
		// The pages of the game's own billing (MyBilling): no payment service stands behind them.
		page("/app/1.0.0/view/coin/purchaseTop.html", "Buy coins (payment %paymentId%)."
				+ "<p><a href=\"javascript:vividruntime.close()\">Cancel</a>");
		page(VIEW + "item/purchaseConfirm.html", "Pay for the item of payment %paymentId%."
				+ "<p><a href=\"javascript:vividruntime.close()\">Cancel</a>");
	}

	/** An API's answer: a JSON object, or a whole response. */
	private interface Answer {
		Object answer(String token, StubServer.Request request) throws Exception;
	}

	/** An API: 400 without an access token, 404 for an unknown item. */
	private static void api(String name, final Answer answer) {
		StubServer.register(API + name, new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final String token = request.param("access_token");
				if (token.length() == 0) {
					return StubServer.Response.text(400, "text/plain", "no access token");
				}
				try {
					final Object answered = answer.answer(token, request);
					return answered instanceof StubServer.Response ? (StubServer.Response) answered
							: StubServer.Response.json(answered.toString());
				} catch (NoSuchItem e) {
					return StubServer.Response.text(404, "text/plain", "no such item");
				}
			}
		});
	}

	private static void page(String path, final String body) {
		StubServer.register(path, new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) {
				String html = body;
				for (Map.Entry<String, String> param : request.params.entrySet()) {
					html = html.replace("%" + param.getKey() + "%", param.getValue().replaceAll("[<>&\"]", ""));
				}
				return StubServer.Response.text(200, "text/html", "<html><body>" + html + "</body></html>");
			}
		});
	}

	private static final class NoSuchItem extends Exception {
	}

	private static JSONObject item(String itemCode) throws Exception {
		final JSONArray items = data.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("itemCode").equals(itemCode)) {
				return items.getJSONObject(i);
			}
		}
		throw new NoSuchItem();
	}

	private static List<String[]> purchasesOf(String token) {
		final List<String[]> list = new ArrayList<String[]>();
		synchronized (purchases) {
			for (String[] purchase : purchases) {
				if (purchase[0].equals(token)) {
					list.add(purchase);
				}
			}
		}
		return list;
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("status", "ok");
	}

	private static StubServer.Response error(String code, String message) throws Exception {
		return StubServer.Response.json(new JSONObject().put("status", "error").put("errorCode", code)
				.put("errorMessage", message).toString());
	}
}
