/*
 * Finishes a web purchase in the background: it hides the WebView behind a progress bar, then
 * makes up to three Web API calls in turn (get a payment ID, complete the item purchase, read the
 * coin balance). It stops at the first call that does not return RESULT_OK. The last ApiResult
 * reached, or null if the activity finished midway, decides in onPostExecute what happens next.
 * Either the activity finishes with the coin balance and payment ID, or an error is reported and a
 * dialog shown. The paymentId and coinBalance fields carry data from the background step to the
 * result step.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.api.ApiResult;
import com.norratro.api.ItemGetPaymentIdResponse;
import com.norratro.api.ResultCode;
import com.norratro.api.UserGetCoinBalanceResponse;
import com.norratro.api.WebApi;
import com.norratro.utils.android.BackgroundTask;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

import org.json.JSONException;

final class PurchasePostProcessTask extends BackgroundTask {
	//==================================================
    //! Constructor
    //==================================================
	private PurchasePostProcessTask(final WebPurchaseActivity activity) {
		super();
		this.activity = activity;
	}

	// パッケージ内から生成するためのコンストラクタ
	PurchasePostProcessTask(final WebPurchaseActivity activity, final byte unused) {
		this(activity);
	}
	//==================================================
    //! Method overrides
    //==================================================
	@Override
	protected final void onPreExecute() {
		// Covers the screen while the calls run; this class hides the WebView here and never makes
		// it visible again.
		activity.findViewById(ViewIds.PROGRESS_BAR).setVisibility(View.VISIBLE);
		final WebView view = activity.webView;
		view.setVisibility(View.GONE);
	}

	@Override
	protected final Object doInBackground(final Object...params) {
		
		// Reassigned after each call, so the returned value is the result of the last call made; a
		// non-OK code skips every later call.
		ApiResult result;
		
		result = WebApi.getItemPaymentId(activity.getApplicationContext(),
				PurchaseActivityBase.getItemId(), this.activity.itemCode);
		if (ResultCode.RESULT_OK == result.getResultCode()) {
			// A finished activity makes the chain return null at once; onPostExecute acts on that
			// null only if the activity is not finished by then.
			if (this.activity.isActivityFinished2()) {
				result = null;
			} else {
				final ItemGetPaymentIdResponse response = (ItemGetPaymentIdResponse) result.getResponse();
				paymentId = response.getPaymentId();
				// The activity gets the payment ID before completion is requested, so it holds the
				// ID even if the completion call fails.
				this.activity.launchWithRequestId(paymentId);
				WebPurchaseActivity.resetState();
				
				result = WebApi.completePurchaseItemPurchase(
						activity.getApplicationContext(),
						PurchaseActivityBase.getItemId(), this.activity.itemCode, paymentId);
				if (ResultCode.RESULT_OK == result.getResultCode()) {
					final int quantity = CoinQuantityParser.parse(this.activity.itemCoinQuantity);
					RuntimeLog.logDebug("coinQuantity() itemCoinQuantity:" + quantity);
					// A parser result of -1 is tracked as a quantity of 0; any other value is
					// tracked as parsed.
					TrackerFacade.trackPurchaseItem(
							ItemInfoActivity.translate(this.activity.itemCode),
							this.activity.itemCode,
							(-1 == quantity) ? 0 : quantity,
						this.activity.itemId, paymentId);
					
					if (this.activity.isActivityFinished2()) {
						result = null;
					} else {
						result = WebApi.getUserCoinBalance(
								activity.getApplicationContext(), PurchaseActivityBase.getItemId());
						// If only this balance call fails, the purchase is already completed, but
						// its failure code reaches onPostExecute and an error dialog is shown
						// instead of finishing with the balance.
						if (ResultCode.RESULT_OK == result.getResultCode()) {
							final UserGetCoinBalanceResponse response2 = (UserGetCoinBalanceResponse) result.getResponse();
							coinBalance = response2.getCoinBalance();
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	protected final void onPostExecute(final Object object) {
		
		// Null comes from doInBackground when the activity finished mid-chain; nothing at all
		// happens if the activity has finished by now.
		final ApiResult result = (ApiResult) object;
		if (!activity.isActivityFinished2()) {
			if (null == result) {
				ErrorHelper.report(ErrorHelper.create(
						ErrorType.UNKNOWN_ERROR));
				activity.showDialog(1206);
				
			} else {			
				RuntimeLog.logVerbose("PurchasePostProcessTask onPostExecute() result.getResultCode():" + result.getResultCode());
				switch (result.getResultCode()) {
				case RESULT_OK:
					// Reads coinQuantity here, not the itemCoinQuantity that doInBackground
					// tracked.
					final int quantity = CoinQuantityParser.parse(activity.coinQuantity);
					RuntimeLog.logDebug("PurchasePostProcessTask onPostExecute() coinQuantity:" + quantity);
					TrackerFacade.trackPurchaseCoinSameValue("WebPurchase", (-1 == quantity) ? 0 : quantity, paymentId);

					final Intent intent = new Intent();
					intent.putExtra("coinBalance", coinBalance);
					// coinBalance is always set on this path, because a final RESULT_OK can only
					// come from a successful balance call; every earlier OK either continues the
					// chain or is replaced by null.
					activity.finishWithRequestId(intent, paymentId);
				break;
				case HTTP_CLIENT_ERROR:
				case HTTP_SERVER_ERROR:
				case HTTP_OTHER_RESPONSE_CODE:
					ErrorHelper.report(ErrorHelper.create(
							result.getRequestType(), result.getHttpResponseCode()));
					activity.showDialog(1000);
				break;
				case JSON_RESULT_ERROR:
					// Reading the server's error code can throw JSONException; both paths show the
					// same dialog and differ only in the error that is reported.
					try {
						ErrorHelper.report(ErrorHelper.create(
								result.getRequestType(), result.getResponse().getErrorCode()));
						activity.showDialog(1206);
					} catch (final JSONException e) {
						ErrorHelper.report(ErrorHelper.create(
								ErrorType.GGEE_WEB_API_OTHER_ERROR));
						activity.showDialog(1206);
					}
				break;
				case PARAMETER_ERROR:
				case ACCESS_TOKEN_ERROR:
				case JSON_ERROR_OTHERS:
					ErrorHelper.report(ErrorHelper.create(
							ErrorType.GGEE_WEB_API_OTHER_ERROR));
					activity.showDialog(1006);
				break;
				case NETWORK_NOT_CONNECTED:
					ErrorHelper.report(ErrorHelper.create(
							ErrorType.NETWORK_CONNECTION));
					activity.showDialog(1001);
				break;
				default:
					ErrorHelper.report(ErrorHelper.create(
							ErrorType.UNKNOWN_ERROR));
					activity.showDialog(1006);
				break;
				}
			}
		}
	}
	//==================================================
    //! Variables
    //==================================================
	String coinBalance;
	/**
	 * Written in doInBackground and read in onPostExecute; it stays null when the first payment ID
	 * call fails.
	 */
	String paymentId;
	final WebPurchaseActivity activity;
}
