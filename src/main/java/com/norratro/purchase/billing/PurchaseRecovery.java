/*
 * Finishes unconsumed purchases on a background thread. A manager created without a support check
 * lists Play's purchases, parses each into a PurchaseStore, and then for each one restores the
 * state from its payload, consumes it and has the server credit it. One purchase that fails is
 * logged and does not stop the others, and the manager is always unbound at the end.
 */
package com.norratro.purchase.billing;

import android.content.Context;
import android.os.Bundle;

import com.norratro.api.ResultCode;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Finishes the Google Play purchases that an earlier run left paid but unconsumed: each one whose
 * signature and payload check out is consumed and credited by the server, and the listener hears
 * the new coin balance. It runs in the background.
 */
public final class PurchaseRecovery {

	private PurchaseRecovery() {
	}

	public static void create(final Context context, final String appId, final RecoveryListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null listener is replaced with NullRecoveryListener, and any
					// RuntimeException is logged so the thread ends quietly.
					recover(context, appId, listener != null ? listener : NullRecoveryListener.getInstance());
				} catch (RuntimeException e) {
					Log.warn("recovery failed: " + e);
				}
			}
		}).start();
	}

	private static void recover(final Context context, final String appId, final RecoveryListener listener) {
		// The billing listener is a null one, so failures here never ask for a dialog.
		final PurchaseManager manager = new PurchaseManager(context, appId, NullInAppBillingListener.getInstance());
		try {
			final Bundle owned = manager.getOwnedPurchases();
			final ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			final ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			final PurchaseStore store = new PurchaseStore();
			// No data list means nothing to recover; the two lists are read by the same index.
			for (int i = 0; data != null && i < data.size(); i++) {
				try {
					store.addPurchase(new PurchaseInfo("inapp", data.get(i), signatures.get(i)));
				} catch (JSONException e) {
					// An entry that cannot be parsed is logged and skipped, and the loop goes on.
					Log.error("unreadable purchase: " + data.get(i));
				}
			}
			for (Object each : store.getPurchases()) {
				final PurchaseInfo info = (PurchaseInfo) each;
				try {
					// The listener hears the new balance only after the server has credited the
					// purchase. A failed restore leaves the purchase in Play for a later run.
					if (manager.restore(new Payload(info.developerPayload, true))) {
						manager.consume(info.json, info.signature);
						if (ResultCode.RESULT_OK == manager.complete(info).getResultCode()) {
							listener.onResult(manager.getCoinBalance());
						}
					}
				} catch (BillingException e) {
					Log.warn("not recovered: " + e.getDetail().getMessage());
				} catch (RuntimeException e) {
					Log.warn("not recovered: " + e);
				}
			}
		} finally {
			// The manager is unbound even when reading the purchases throws.
			manager.finish();
		}
	}
}
