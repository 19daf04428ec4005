/*
 * Drives one coin purchase through a fixed order of calls. create binds to Play and posts the
 * billing check to the main thread, and then an extractData method fills the shared PurchaseState
 * from the screen's extras. runPurchase2 runs on a worker thread and opens Play's screen, after
 * which handleActivityResult passes the answer to a new thread that consumes the purchase, has it
 * credited and reports the balance. The PurchaseState and the payload are the state these steps
 * share. Every failed Play step ends in fail, which asks the listener for a dialog, and finish
 * unbinds and may be called only once.
 */
package com.norratro.purchase.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.norratro.api.ApiResult;
import com.norratro.api.ResultCode;
import com.norratro.api.UserGetCoinBalanceResponse;
import com.norratro.api.V3PurchaseGetInAppKeyResponse;
import com.norratro.api.WebApi;
import com.norratro.config.RegionUrls;
import com.norratro.purchase.CoinQuantityParser;
import com.norratro.purchase.ErrorHelper;

import org.json.JSONException;

/**
 * Buys a coin pack through Google Play for InAppBillingV3Activity: checks that billing works,
 * registers the purchase with the store server and opens Play's purchase screen; once Play has
 * answered, checks the purchase's signature and payload, consumes it and has the server credit
 * it. PurchaseRecovery finishes the purchases that an earlier run left unconsumed.
 */
public final class PurchaseManager {

	/**
	 * Passed to every service call, and sent as text with a social game's completion.
	 */
	private static final int API_VERSION = 3;
	/**
	 * The one item type used for the support check, the buy intent, the owned-purchase query and
	 * the parsing of purchase data.
	 */
	private static final String TYPE = "inapp";
	/** The request code of Play's purchase screen. */
	private static final int REQUEST_PURCHASE = 0x1BB1;

	private final Context context;
	private final BillingListener listener;
	private final PurchaseState purchase = new PurchaseState();
	/**
	 * True only when the region id is 1; it is forwarded unchanged to each store API call that
	 * takes it.
	 */
	private final boolean sandbox = RegionUrls.getInstance().getRegionId() == 1;
	/**
	 * Becomes null in finish, after which checkBillingSupport returns without calling the
	 * listener.
	 */
	private InAppBillingService service;
	/**
	 * Stays empty until runPurchase2 builds it; the same text goes to Play with the buy intent and
	 * to the server with a consume error report.
	 */
	private String payload = "";

	/**
	 * Binds at once but does no support check; create adds that check, and PurchaseRecovery uses
	 * this constructor directly, so it skips it.
	 */
	PurchaseManager(final Context context, final String appId, final BillingListener listener) {
		this.context = context;
		this.listener = listener;
		purchase.setAppId(appId);
		service = InAppBillingService.bind(context);
	}

	/** Connects to Google Play; once connected, the listener hears whether billing is supported. */
	public static PurchaseManager create(final Context context, final String appId, final BillingListener listener) {
		final PurchaseManager manager = new PurchaseManager(context, appId, listener);
		// Posting to the main looper runs the check on the main thread, and only after create has
		// returned the manager to its caller.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				manager.checkBillingSupport();
			}
		});
		return manager;
	}

	private void checkBillingSupport() {
		if (service == null) {
			return;
		}
		final BillingResponse response = BillingResponse.fromCode(
				service.isBillingSupported(API_VERSION, context.getPackageName(), TYPE));
		if (!response.isOk()) {
			// Only a failing answer is reported to ErrorHelper, while the listener hears every
			// answer, good or bad.
			ErrorHelper.report(new PurchaseResult(BillingRequest.IS_BILLING_SUPPORTED, response, TYPE).getHelpId());
		}
		listener.onCheckBillingSupport(response);
	}

	final BillingListener getListener() {
		return listener;
	}

	final PurchaseState getGgeePurchase() {
		return purchase;
	}

	final Context getContext() {
		return context;
	}

	/** Takes the purchase from the screen's extras; false when one is missing. */
	public boolean extractDataConsole(final Intent data) {
		// The item code is read only for an item purchase, so a coin-only purchase leaves the
		// state's item code as it was; a missing "coinId" extra becomes -1, which makes the method
		// return false.
		purchase.setAccessToken(data.getStringExtra("accessToken"));
		purchase.setSettlementType(data.getStringExtra("settlementType"));
		purchase.setChargeCoinOnly(data.getBooleanExtra("isChaegeCoinOnly", false));
		if (!purchase.isChargeCoinOnly()) {
			purchase.setItemCode(data.getStringExtra("itemCode"));
		}
		purchase.setCoinId(data.getIntExtra("coinId", -1));
		purchase.setItemCoinQuantity(data.getStringExtra("itemCoinQuantity"));
		purchase.setCoinQuantity(data.getStringExtra("coinQuantity"));
		purchase.setItemId(data.getIntExtra("itemId", -1));
		purchase.setSocialGame(false);
		return purchase.getCoinId() >= 0;
	}

	/** Takes a social game's coin purchase from the extras; the store session stands for the user. */
	public boolean extractDataSocial(final Intent data, final String session) {
		// The store session serves both as session key and as access token. The result needs both
		// a coin id of 0 or more and a non-empty payment id, so coinId 3 with an empty payment id
		// gives false.
		purchase.setSessionKey(session);
		purchase.setAccessToken(session);
		purchase.setSettlementType(data.getStringExtra("settlementType"));
		purchase.setPaymentId(data.getStringExtra("paymentId"));
		purchase.setCoinId(data.getIntExtra("coinId", -1));
		purchase.setChargeCoinOnly(true);
		purchase.setSocialGame(true);
		return purchase.getCoinId() >= 0 && purchase.getPaymentId().length() != 0;
	}

	/** Prepares the purchase with the server and opens Play's purchase screen (not on the UI thread). */
	public void runPurchase2(final Activity activity) {
		// Every step here is a blocking network or service call. The in-app key fetched first is
		// what consume later uses to check Play's signature.
		final ApiResult keyResult = WebApi.getV3InAppKey(context, purchase.getAccessToken(),
				purchase.getSettlementType(), sandbox);
		if (ResultCode.RESULT_OK != keyResult.getResultCode()) {
			// A failed server step is handed to PaymentHelper with the step's name, and Play's
			// screen is never opened.
			PaymentHelper.parseWebApiResultCode(this, keyResult, "GetInAppKey");
			return;
		}
		purchase.setAppKey(((V3PurchaseGetInAppKeyResponse) keyResult.getResponse()).getInAppKey());
		// On false the purchase stops here; the payment id must exist before the payload is built,
		// because consume later compares the payload's payment id with the state's.
		if (!PaymentHelper.runGetPaymentId(this)) {
			return;
		}
		payload = new Payload(purchase, true).getPayload();
		final ApiResult registResult = WebApi.registV3PurchaseInfo(context, purchase.getAccessToken(),
				purchase.getPaymentId(), purchase.getSettlementType(), purchase.getItemCode(), "", "", payload, sandbox);
		if (ResultCode.RESULT_OK != registResult.getResultCode()) {
			PaymentHelper.parseWebApiResultCode(this, registResult, "RegistPurchaseInfo");
			return;
		}
		// The payload travels with the buy intent, so Play returns it inside the purchase data,
		// where consume checks it against the current purchase.
		final Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), purchase.getCoinKey(), TYPE, payload);
		final BillingResponse response = BillingResponse.fromCode(buy.getInt("RESPONSE_CODE"));
		if (!response.isOk()) {
			fail(new PurchaseResult(BillingRequest.GET_BY_INTENT, response, purchase.getCoinKey()));
			return;
		}
		final Intent intent = buy.getParcelable("BUY_INTENT");
		// startActivityForResult runs on the UI thread, and its answer comes back with
		// REQUEST_PURCHASE to the activity's onActivityResult, where handleActivityResult takes
		// it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(intent, REQUEST_PURCHASE);
			}
		});
	}

	/** Play's purchase screen answered; false when the result is not that screen's. */
	public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning false leaves every other request code to the caller.
		if (requestCode != REQUEST_PURCHASE) {
			return false;
		}
		// Null data or a missing response code both become BAD_RESPONSE. A RESULT_OK with null
		// data therefore fails as START_INTENT instead of going on to consume.
		final BillingResponse response = data == null ? BillingResponse.BAD_RESPONSE
				: BillingResponse.fromCode(data.getIntExtra("RESPONSE_CODE", BillingResponse.BAD_RESPONSE.getCode()));
		// The cancel test comes before isOk, so a user's cancel is reported as a cancel and never
		// shows the error dialog.
		if (resultCode == Activity.RESULT_CANCELED || response == BillingResponse.RESULT_USER_CANCELED) {
			// Play says nothing was paid: the purchase's outcome is known again.
			com.norratro.purchase.PurchaseManager.setResultCanceled();
			listener.onCancelPurchase();
		} else if (!response.isOk()) {
			fail(new PurchaseResult(BillingRequest.START_INTENT, response, purchase.getCoinKey()));
		} else {
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Consuming, crediting and the balance query all block, so they run on a new thread
			// while this method returns at once.
			new Thread(new Runnable() {
				@Override
				public void run() {
					finishPurchase(purchaseData, signature);
				}
			}).start();
		}
		return true;
	}

	/**
	 * The purchase is consumed first and credited second, so nothing is credited that Play still
	 * holds. A BillingException from consume is reported to the server with Play's data and the
	 * payload before the dialog is requested.
	 */
	private void finishPurchase(final String purchaseData, final String signature) {
		try {
			final ApiResult result = complete(consume(purchaseData, signature));
			if (ResultCode.RESULT_OK != result.getResultCode()) {
				PaymentHelper.parseWebApiResultCode(this, result, "PurchaseComplete");
				return;
			}
			// The listener gets an empty balance when the balance query fails, even though the
			// purchase has been credited.
			listener.onPurchaseFinished(getCoinBalance(), purchase.getPaymentId());
		} catch (BillingException e) {
			WebApi.consumeV3PurchaseError(context, purchase.getAccessToken(), purchase.getPaymentId(),
					purchase.getSettlementType(), purchase.getItemCode(), purchaseData, "",
					CoinQuantityParser.parse(purchase.getCoinQuantity()), payload, sandbox);
			fail(e.getDetail());
		}
	}

	/**
	 * Every failed Play step comes through here: it logs the message, reports the help id and asks
	 * for the dialog that ends the purchase screens.
	 */
	private void fail(final PurchaseResult result) {
		Log.error(result.getMessage());
		ErrorHelper.report(result.getHelpId());
		listener.onDialogRequested(BillingDialogId.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
	}

	/** Checks a purchase that Play made (its signature and that its payload is this purchase's) and consumes it. */
	final PurchaseInfo consume(final String purchaseData, final String signature) throws BillingException {
		// The checks run in order (signature with the app key, JSON, payload, then the three
		// payload values), and consumePurchase is called only after all of them pass. A purchase
		// that fails one stays unconsumed in Play, where getOwnedPurchases can find it again.
		if (!SignatureVerifier.verifyPurchase(purchase.getAppKey(), purchaseData, signature)) {
			throw new BillingException(BillingRequest.START_INTENT, BillingResponse.VERIFICATION_FAILED, "signature");
		}
		final PurchaseInfo info;
		try {
			info = new PurchaseInfo(TYPE, purchaseData, signature);
		} catch (JSONException e) {
			throw new BillingException(BillingRequest.START_INTENT, BillingResponse.BAD_RESPONSE, "purchase data", e);
		}
		final Payload own;
		try {
			// Any RuntimeException while reading the payload counts as a failed verification, not
			// as a bad response.
			own = new Payload(info.developerPayload, true);
		} catch (RuntimeException e) {
			throw new BillingException(BillingRequest.START_INTENT, BillingResponse.VERIFICATION_FAILED, "payload", e);
		}
		// The access token, item code and payment id in Play's payload must equal what the state
		// holds now, so a purchase made for another user, item or payment is rejected before it is
		// consumed.
		if (!own.getAccessToken().equals(purchase.getAccessToken()) || !own.getItemCode().equals(purchase.getItemCode())
				|| !own.getPaymentId().equals(purchase.getPaymentId())) {
			throw new BillingException(BillingRequest.START_INTENT, BillingResponse.VERIFICATION_FAILED, "payload");
		}
		// The consume result stays on the PurchaseInfo, and a failure carries the order id as its
		// message.
		info.setConsumeResult(BillingResponse.fromCode(
				service.consumePurchase(API_VERSION, context.getPackageName(), info.purchaseToken)));
		if (!info.consumeResult.isOk()) {
			throw new BillingException(BillingRequest.CONSUME_PURCHASE, info.consumeResult, info.orderId);
		}
		return info;
	}

	/** Has the server credit a consumed purchase. */
	final ApiResult complete(final PurchaseInfo info) {
		// Social games are tested first because extractDataSocial sets both the social and the
		// coin-only flags. An item purchase is always credited with a quantity of 1.
		final String token = purchase.getAccessToken();
		final int coins = CoinQuantityParser.parse(purchase.getCoinQuantity());
		if (purchase.isSocialGame()) {
			return WebApi.completeV3CoinPurchase(context, token, coins, info.json, info.purchaseToken,
					info.developerPayload, info.productId, info.orderId, Integer.toString(API_VERSION));
		} else if (purchase.isChargeCoinOnly()) {
			return WebApi.completeV3PurchaseCoinPurchase(context, token, coins, info.developerPayload, info.orderId,
					info.signature, info.purchaseToken, info.json, sandbox);
		}
		return WebApi.completeV3PurchaseItemCoinPurchase(context, token, purchase.getItemCode(), 1,
				info.developerPayload, info.orderId, info.productId, info.signature, info.purchaseToken, info.json, sandbox);
	}

	final String getCoinBalance() {
		final ApiResult result = WebApi.getUserCoinBalance(context, purchase.getAccessToken());
		// Returns an empty string, not null, when the balance request fails.
		return ResultCode.RESULT_OK == result.getResultCode()
				? ((UserGetCoinBalanceResponse) result.getResponse()).getCoinBalance() : "";
	}

	/** The purchases that Play holds unconsumed. */
	final Bundle getOwnedPurchases() {
		return service.getPurchases(API_VERSION, context.getPackageName(), TYPE, null);
	}

	/** Takes the purchase back from a purchase's payload and fetches the store's key for it. */
	final boolean restore(final Payload own) {
		// Rebuilds the state from the payload alone: an empty item code means a coin-only
		// purchase. The in-app key is fetched again because consume needs it to check the
		// signature, and a failed fetch returns false with the state partly rebuilt.
		purchase.setAccessToken(own.getAccessToken());
		purchase.setSettlementType(own.getSettlementType());
		purchase.setChargeCoinOnly(own.getItemCode().length() == 0);
		if (!purchase.isChargeCoinOnly()) {
			purchase.setItemCode(own.getItemCode());
		}
		purchase.setPaymentId(own.getPaymentId());
		purchase.setSocialGame(own.isSocialGame());
		final ApiResult keyResult = WebApi.getV3InAppKey(context, own.getAccessToken(), own.getSettlementType(), sandbox);
		if (ResultCode.RESULT_OK != keyResult.getResultCode()) {
			return false;
		}
		purchase.setAppKey(((V3PurchaseGetInAppKeyResponse) keyResult.getResponse()).getInAppKey());
		return true;
	}

	/** Disconnects from Google Play. */
	public void finish() {
		// A second call throws, so the manager must be finished exactly once.
		if (service == null) {
			throw new IllegalStateException("already finished");
		}
		service.unbind();
		// Clearing the field makes a later checkBillingSupport do nothing.
		service = null;
	}
}
