/*
 * Imitates in-app billing version 3 within the process. A purchase is answered by answer, which
 * either cancels or records a signed purchase; getBuyIntent then reports that product as already
 * owned until consumePurchase removes it.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (the Play Store app's billing, version 3):
 * billing support, the purchase screen's intent, the purchases the user owns and their consumption.
 * Its purchase screen answers "canceled" unless a test's own call (setUserPays) says the user
 * pays; a paid purchase is signed with this stand-in's own key, not Google Play's.
 */
public final class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	/** Purchases made and not yet consumed, by purchase token: {purchase data, signature}. */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static boolean userPays = false;
	private static KeyPair keys = null;
	private static int orders = 0;

	private boolean bound = true;

	private InAppBillingService() {
	}

	/** Connects the app to the service. */
	public static InAppBillingService bind(Context context) {
		return new InAppBillingService();
	}

	public void unbind() {
		bound = false;
	}

	/** Sets whether the user pays on the purchase screens from now on. */
	public static synchronized void setUserPays(boolean pays) {
		userPays = pays;
	}

	public int isBillingSupported(int apiVersion, String pkg, String type) {
		return bound && apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** RESPONSE_CODE and, when the product can be bought, BUY_INTENT: the purchase screen. */
	public synchronized Bundle getBuyIntent(int apiVersion, String pkg, String sku, String type, String payload) {
		final Bundle bundle = new Bundle();
		int code = isBillingSupported(apiVersion, pkg, type);
		for (String[] purchase : owned.values()) {
			if (code == RESULT_OK && purchase[0].contains("\"productId\":\"" + sku + "\"")) {
				code = RESULT_ITEM_ALREADY_OWNED;
			}
		}
		bundle.putInt("RESPONSE_CODE", code);
		if (code == RESULT_OK) {
			final Intent intent = new Intent(ACTION_PURCHASE);
			intent.putExtra("packageName", pkg);
			intent.putExtra("productId", sku);
			intent.putExtra("developerPayload", payload);
			// BUY_INTENT here is a plain Intent, while the real billing service returns a
			// PendingIntent that is started for a result.
			bundle.putParcelable("BUY_INTENT", intent);
		}
		return bundle;
	}

	/** The purchase screen's answer to its intent, as its result data. */
	public static synchronized Intent answer(Intent buyIntent) throws Exception {
		final Intent data = new Intent();
		if (!userPays) {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return data;
		}
		orders++;
		final JSONObject purchase = new JSONObject();
		purchase.put("orderId", "order." + orders);
		purchase.put("packageName", buyIntent.getStringExtra("packageName"));
		purchase.put("productId", buyIntent.getStringExtra("productId"));
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("developerPayload", buyIntent.getStringExtra("developerPayload"));
		purchase.put("purchaseToken", "token." + orders);
		final String json = purchase.toString();
		if (keys == null) {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		final Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes());
		final String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put("token." + orders, new String[] { json, signature });
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return data;
	}

	/** The purchases owned and not consumed: INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
	public synchronized Bundle getPurchases(int apiVersion, String pkg, String type, String continuationToken) {
		final ArrayList<String> data = new ArrayList<String>();
		final ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		final Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, pkg, type));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String pkg, String purchaseToken) {
		if (!bound) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
