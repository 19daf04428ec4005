/*
 * Fetches purchase options, then one coin list per payment method, for a ChargeCoinActivity. On
 * the UI thread it then shows the activity's views or an error dialog. paymentMethods and
 * coinPackages are written on the background thread and only checked in onPostExecute afterwards.
 * onPostExecute skips everything once the activity is finished.
 */
package com.norratro.purchase;

import com.norratro.api.ApiResult;
import com.norratro.api.CoinGetListResponse;
import com.norratro.api.PaymentMethod;
import com.norratro.api.PurchaseGetOptionsResponse;
import com.norratro.api.ResultCode;
import com.norratro.api.WebApi;
import com.norratro.utils.android.BackgroundTask;
import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;

final class PanelView extends BackgroundTask {

	final ChargeCoinActivity activity;

	private PanelView(ChargeCoinActivity activity) {
		super();
		this.activity = activity;
	}

	PanelView(ChargeCoinActivity activity, byte unused) {
		this(activity);
	}
	
	@Override
	protected Object doInBackground(Object...params) {
		ApiResult result;
		result = WebApi.getPurchaseOptions(activity.getApplicationContext(), PurchaseActivityBase.getItemId());
		
		if (ResultCode.RESULT_OK == result.getResultCode()) {
			PurchaseGetOptionsResponse response = (PurchaseGetOptionsResponse) result.getResponse();
			activity.paymentMethods = response.getPaymentMethods();
			// A fresh list on each run, so coin lists from an earlier run are never mixed in.
			activity.coinPackages = new ArrayList<>();
			
			for (PaymentMethod method : response.getPaymentMethods()) {
				result = WebApi.getCoinList(activity.getApplicationContext(), PurchaseActivityBase.getItemId(), activity.itemCode, method.getId());
				if (ResultCode.RESULT_OK == result.getResultCode()) {
					CoinGetListResponse getListResponse = (CoinGetListResponse) result.getResponse();
					// Lists are added in payment-method order, so coinPackages lines up index by
					// index with paymentMethods.
					activity.coinPackages.add(getListResponse.getCoinList());
				} else {
					// The first failing coin-list call stops the loop, and its result is the one
					// returned, so onPostExecute reports that error while coinPackages keeps the
					// lists gathered so far.
					break;
				}
			}
		}
		
		// Holds the last call made: the options result if that call failed, otherwise the latest
		// coin-list result.
		return result;
	}

	@Override
	protected void onPostExecute(Object resultObj) {
		ApiResult result = (ApiResult)resultObj;
		
		if (activity.isActivityFinished2()) {
			return;
		}
		
		if (result == null) {
			ErrorHelper.report(ErrorHelper.create(ErrorType.UNKNOWN_ERROR));
			activity.showDialog(1206);
			return;
		}
		
		RuntimeLog.logDebug("GetPurchaseOptionsTask: result=" + result);
		switch (result.getResultCode()) {
			case RESULT_OK:
				// An OK result with no payment methods adds no coin lists, so both empty checks
				// lead to dialog 1206 rather than empty views.
				if(activity.paymentMethods == null || activity.paymentMethods.isEmpty()
						|| activity.coinPackages == null || activity.coinPackages.isEmpty()){
					RuntimeLog.logDebug("GetPurchaseOptionsTask:Some element of JSON are empty.");
					ErrorHelper.report(ErrorHelper.create(result.getRequestType(), ResultCode.JSON_ERROR_OTHERS));
					
					activity.showDialog(1206);
					break;
				}
				activity.initViews();
				break;
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
				ErrorHelper.report(ErrorHelper.create(result.getRequestType(), result.getHttpResponseCode()));
				activity.showDialog(1000);
				break;
			case JSON_RESULT_ERROR:
				ErrorHelper.report(ErrorHelper.create(result.getRequestType(), result.getJsonErrorCode()));
				activity.showDialog(1206);
				break;
			default:
				activity.handleWebApiError(result.getRequestType(), result.getResultCode());
				break;
		}		
	}

}
