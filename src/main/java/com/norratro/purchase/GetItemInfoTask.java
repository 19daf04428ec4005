/*
 * Loads item info and then the user's coin balance in the background for an ItemInfoActivity. On
 * the UI side it then shows the item views, starts a PurchaseTask, or shows an error dialog.
 * doInBackground stores itemInfo on the activity before onPostExecute reads it. onPostExecute does
 * nothing once the activity is finished.
 */
package com.norratro.purchase;

import com.norratro.api.ApiResult;
import com.norratro.api.ItemGetInfoResponse;
import com.norratro.api.ResultCode;
import com.norratro.api.UserGetCoinBalanceResponse;
import com.norratro.api.WebApi;
import com.norratro.utils.android.BackgroundTask;
import com.norratro.utils.android.RuntimeLog;

final class GetItemInfoTask extends BackgroundTask {
	
	final ItemInfoActivity activity;
	
	private GetItemInfoTask(ItemInfoActivity activity) {
		super();
		this.activity = activity;
	}

	GetItemInfoTask(ItemInfoActivity activity, byte unused) {
		this(activity);
	}
	
	@Override
	protected Object doInBackground(Object...params) {
		ApiResult result;
		result = WebApi.getItemInfo(this.activity.getApplicationContext(), PurchaseActivityBase.getItemId(), this.activity.itemCode);
		
		if (ResultCode.RESULT_OK == result.getResultCode()) {
			ItemGetInfoResponse response = (ItemGetInfoResponse) result.getResponse();
			
			this.activity.itemInfo = response.getItemInfo();
			// Only reached when the item call succeeded, so the returned result is the balance
			// call's and a RESULT_OK below always carries a UserGetCoinBalanceResponse; a failed
			// item call is returned as is.
			result = WebApi.getUserCoinBalance(this.activity.getApplicationContext(), PurchaseActivityBase.getItemId());
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Object result_) {

		ApiResult result = (ApiResult)result_;
		
		// A task that completes after the activity has finished must not touch its views or
		// dialogs.
		if (this.activity.isActivityFinished2()) {
			return;
		}
		
		RuntimeLog.logDebug("GetItemInfoTask: result=" + result);
		switch (result.getResultCode()) {
			case RESULT_OK:
				UserGetCoinBalanceResponse response = (UserGetCoinBalanceResponse)result.getResponse();

				this.activity.coinBalance = response.getCoinBalance();
				
				// An empty balance string counts as missing, the same as null.
				if (this.activity.itemInfo == null || this.activity.coinBalance == null || this.activity.coinBalance.length() == 0) {
					RuntimeLog.logDebug("GetItemInfoTask: Some JSON elements are empty. ");
					ErrorHelper.report(ErrorHelper.create(result.getRequestType(), ResultCode.JSON_ERROR_OTHERS));
					
					this.activity.showDialog(1206);
					break;
				}
				
				try {
					// When the item costs more coins than the balance, e.g. 500 against 300, and
					// isDirectChargeEnabled is false, the activity switches to direct charge and a
					// PurchaseTask runs instead of initViews; 300 against 500 falls through to
					// initViews.
					if (CoinQuantityParser.parse(this.activity.itemInfo.getCoinQuantity()) > CoinQuantityParser.parse(this.activity.coinBalance)
							&& !CoinQuantityParser.isDirectChargeEnabled()) {
						this.activity.directCharge = true;
						ItemInfoActivity.notifyState(this.activity.itemCode);
						this.activity.fetchTask = new PurchaseTask(this.activity, (byte) 0);
						this.activity.fetchTask.executeTask(new Void[0]);
						break;
					}
				} catch (Exception e) {
					// A parse failure is only logged and falls through to initViews.
					RuntimeLog.logErrorWithThrowable("direct con chase error", e);
				}
				this.activity.initViews();
				break;
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
				// HTTP failures are reported with the HTTP status code, JSON failures with the
				// JSON error code, and anything else goes to the activity's generic handler.
				ErrorHelper.report(ErrorHelper.create(result.getRequestType(), result.getHttpResponseCode()));
				this.activity.showDialog(1000);
				break;
			case JSON_RESULT_ERROR:
				ErrorHelper.report(ErrorHelper.create(result.getRequestType(), result.getJsonErrorCode()));
				this.activity.showDialog(1206);
				break;
			default:
				this.activity.handleWebApiError(result.getRequestType(), result.getResultCode());
				break;
		}
	}
}
