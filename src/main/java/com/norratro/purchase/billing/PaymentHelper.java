/*
 * Obtains the payment ID that a purchase needs, and turns Web API result codes into error reports
 * and dialog requests. runGetPaymentId chooses one of three paths from the PurchaseState held by
 * the billing PurchaseManager. Social games need no ID, coin-only charges get a random dummy ID,
 * and other purchases fetch an ID from WebApi, which is saved both in the state and through
 * com.norratro.purchase.PurchaseManager. Failed calls go through parseWebApiResultCode, which
 * reports the error and asks the manager's listener for a dialog.
 */
package com.norratro.purchase.billing;

import android.content.Context;

import com.norratro.api.ApiResult;
import com.norratro.api.ItemGetPaymentIdResponse;
import com.norratro.api.ResultCode;
import com.norratro.api.WebApi;
import com.norratro.purchase.ErrorHelper;
import com.norratro.purchase.PurchaseManager;

import java.security.SecureRandom;

final class PaymentHelper {
	/**
	 * 支払いＩＤを設定し、保存する
	 *
	 * @param [in] context コンテキスト
	 * @param [in] purchase 購入情報
	 * @param [in] paymentId 支払いＩＤ
	 */
	private static void setCurrentPaymentId(
			final Context context, final PurchaseState purchase, final String paymentId) {
		Log2.logVerbose("setCurrentPaymentId", context, purchase, paymentId);
		purchase.setPaymentId(paymentId);
		// Keeps the in-memory ID and the saved ID in step; every ID change in this class goes
		// through here except the dummy ID, which is set only on the state.
		PurchaseManager.savePaymentId(context, paymentId);
	}
	
	/**
	 * エラー処理
	 *
	 * @param [in] manager 購入マネージャー
	 * @param [in] result Web API の戻り値
	 * @param [in] str Web API 名
	 */
	static void parseWebApiResultCode(final com.norratro.purchase.billing.PurchaseManager manager,
			final ApiResult result, final String str) {
		Log2.logVerbose("parsWebApiResultCode", manager, result, str);
		final ResultCode resultCode = result.getResultCode();
		Log2.logVerboseAlways(str + " webApiImplResultCode:" + resultCode);
		// RESULT_OK does nothing; every other code reports one error and requests exactly one
		// dialog. HTTP codes request COMMNICATION_ERROR, JSON_RESULT_ERROR requests
		// OTHER_ERROR_ALL_FINISH, lost network requests CONNECTION_ERROR, and the rest request
		// OTHER_ERROR.
		switch (resultCode) {
		case RESULT_OK:
			Log2.logVerboseIfEnabled("case RESULT_OK");
			break;
			
		case HTTP_CLIENT_ERROR:
		case HTTP_SERVER_ERROR:
		case HTTP_OTHER_RESPONSE_CODE:
			Log2.logVerboseIfEnabled("case HTTP ERROR");
			ErrorHelper.report(ErrorHelper.create(result.getRequestType(),
					result.getHttpResponseCode()));
			manager.getListener().onDialogRequested(BillingDialogId.DIALOG_ID_COMMNICATION_ERROR);
			break;
			
		case JSON_RESULT_ERROR:
			Log2.logVerboseIfEnabled("case JSON_RESULT_ERROR");
			// Only this case reports the server's JSON error code; the cases below report the
			// ResultCode itself.
			ErrorHelper.report(ErrorHelper.create(result.getRequestType(),
					result.getJsonErrorCode()));
			manager.getListener().onDialogRequested(BillingDialogId.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
			break;
			
		case PARAMETER_ERROR:
		case ACCESS_TOKEN_ERROR:
		case JSON_ERROR_OTHERS:
		case XML_PARSE_ERROR:
			Log2.logVerboseIfEnabled("case PARAM ERROR");
			ErrorHelper.report(ErrorHelper.create(result.getRequestType(),
					resultCode));
			manager.getListener().onDialogRequested(BillingDialogId.DIALOG_ID_OTHER_ERROR);
			break;
			
		case NETWORK_NOT_CONNECTED:
			Log2.logVerboseIfEnabled("case NETWORK_NOT_CONNECTED");
			ErrorHelper.report(ErrorHelper.create(result.getRequestType(),
					resultCode));
			manager.getListener().onDialogRequested(BillingDialogId.DIALOG_ID_CONNECTION_ERROR);
			break;
			
		default:
			Log2.logVerboseIfEnabled("case default");
			ErrorHelper.report(ErrorHelper.create(result.getRequestType(),
					resultCode));
			manager.getListener().onDialogRequested(BillingDialogId.DIALOG_ID_OTHER_ERROR);
			break;
		}
	}
	
	/**
	 * 支払い開始ＩＤ Web API 実行
	 *
	 * @param [in] manager 購入マネージャー
	 *
	 * @return 開始 ID が取得できた場合、true
	 */
	static boolean runGetPaymentId(final com.norratro.purchase.billing.PurchaseManager manager) {
		Log2.logVerbose("rungetPaymentID", manager);
		
		final PurchaseState purchase = manager.getGgeePurchase();
		// Checked before chargeCoinOnly, so a state with both flags set takes the social path and
		// keeps its current payment ID.
		if (purchase.isSocialGame()) {
			Log2.logVerboseIfEnabled("social not usr PaymentId");
			return true;
		} else if (purchase.isChargeCoinOnly()) {
			Log2.logVerboseIfEnabled("create dummyPaymentId");
			//ダミーの支払いＩＤを作成。
			final SecureRandom rand = new SecureRandom();
			// nextLong can be negative, so IDs such as "dummy-15" occur as well as "dummy15".
			final Long dummyPaymentId= rand.nextLong();
			Log2.logVerboseAlways("runPurchase() dummyPaymentId:" + dummyPaymentId);
			purchase.setPaymentId("dummy" + Long.toString(dummyPaymentId));
			PurchaseManager.setResultUnknown();
			return true;
		} else {
			
			//先に支払IDを消しておく
			setCurrentPaymentId(manager.getContext(), purchase, "");
			
			// get支払いＩＤ Web API 実行
			final ApiResult result = WebApi.getItemPaymentId(
					manager.getContext(),
					purchase.getAccessToken(),
					purchase.getItemCode());
			// Because the ID was cleared first, a null or failed result leaves an empty ID in the
			// state and in storage rather than an earlier ID. A null result clears ErrorHelper and
			// requests the other-error dialog without reporting anything.
			if (null == result) {
				Log2.logVerboseIfEnabled("result error");
				ErrorHelper.clear();
				manager.getListener().onDialogRequested(BillingDialogId.DIALOG_ID_OTHER_ERROR);
				return false;
			} else if (ResultCode.RESULT_OK == result.getResultCode()) {
				// 支払い開始ＩＤ成功
				final ItemGetPaymentIdResponse response = (ItemGetPaymentIdResponse) result.getResponse();
				final String paymentId = response.getPaymentId();
				
				Log2.logVerboseIfEnabled("result ok");
				
				//支払いＩＤ取得完了時に保持
				setCurrentPaymentId(manager.getContext(), purchase, paymentId);
				// Both paths that set a new ID call setResultUnknown afterwards; the social path
				// does not call it.
				PurchaseManager.setResultUnknown();
				return true;
				
			} else {
				// 支払い開始ＩＤ取得失敗
				parseWebApiResultCode(manager, result, "GetPaymentId");
				// When false is returned, parseWebApiResultCode has already requested a dialog.
				return false;
			}
		}
	}
}
