/*
 * Runs an item purchase against the web API in the background. It first checks a per-item purchase
 * limit against payment history, then starts a coin purchase. When the server answers with charge
 * type 1, it gets a payment id, launches it, completes the purchase, tracks it and refreshes the
 * coin balance. limitExceeded and action are written in doInBackground and read in onPostExecute,
 * which picks the dialog or view update. The activity's finished state is polled between network
 * steps.
 */
package com.norratro.purchase;

import com.norratro.api.ApiResult;
import com.norratro.api.ApiXmlResult;
import com.norratro.api.ItemGetPaymentHistoryResponse;
import com.norratro.api.ItemGetPaymentIdResponse;
import com.norratro.api.PaymentHistoryItem;
import com.norratro.api.PurchaseCoinStartResponse;
import com.norratro.api.ResultCode;
import com.norratro.api.UserGetCoinBalanceResponse;
import com.norratro.api.WebApi;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

import java.util.ArrayList;
import java.util.StringTokenizer;

final class PurchaseTask extends AsyncTaskBase {

    final ItemInfoActivity activity;

    /**
     * Charge type from the start-purchase response. onPostExecute reads it only when the final
     * result is RESULT_OK.
     */
    int action;

    private PurchaseTask(final ItemInfoActivity act) {
        activity = act;
    }

    PurchaseTask(final ItemInfoActivity act, final byte bit) {
        this(act);
    }

    /**
     * Set only when the purchased quantity reaches the limit; doInBackground then stops before any
     * purchase call.
     */
    boolean limitExceeded = false;

    /**
     * Returns RESULT_OK when no limit applies or the limit cannot be read; otherwise it returns
     * the payment history result, and an error code there stops the purchase. Example: the option
     * string "X=1,GGEE_QUANTITATIVE_RESTRICTIONS=3" gives a limit of 3. Purchased history entries
     * with quantities 2 and 1 sum to 3, and since 3 >= 3, limitExceeded is set.
     */
    private ApiXmlResult checkPurchaseLimit() {
        ApiXmlResult rslt = new ApiXmlResult();
        rslt.setResultCode(ResultCode.RESULT_OK);

        String limitArgument = activity.itemInfo.getPurchaseLimit();
        RuntimeLog.logDebug("option5purchaseLimit:" + limitArgument);

        // The literal text "null" is treated like a missing value.
        if (limitArgument == null || 0 == limitArgument.length()
                || limitArgument.equals("null")) {
            return rslt;
        }
        StringTokenizer stk = new StringTokenizer(limitArgument, ",");
        String purchaseLimitOption = "";
        // Only the first token with the restriction prefix is used; other comma-separated options
        // are ignored.
        while (stk.hasMoreTokens()) {
            String str = stk.nextToken();
            if (str.startsWith("GGEE_QUANTITATIVE_RESTRICTIONS=")) {
                purchaseLimitOption = str;
                break;
            }
        }

        // Case: purchaseLimitOption is empty. Don't check limit.
        if (purchaseLimitOption == null || 0 == purchaseLimitOption.length()) {
            return rslt;
        }

        // Case: Check purchase limit.
        final String GGEE_QUANTITATIVE_RESTRICTIONS = "GGEE_QUANTITATIVE_RESTRICTIONS=";
        final int lengthPurchaseLimit = GGEE_QUANTITATIVE_RESTRICTIONS.length();
        // Everything after the prefix is the limit. If the rest is not numeric, parseInt throws
        // and the catch below lets the purchase continue.
        final String purchaseLimitNum = purchaseLimitOption.substring(lengthPurchaseLimit);

        try {
            final int purchaseLimitNumInt = Integer.parseInt(purchaseLimitNum);
            RuntimeLog.logDebug("purchaseLimitNumInt:" + purchaseLimitNumInt);

            // Request webAPI for payment-history.
            rslt = WebApi.getItemPaymentHistory(activity.getApplicationContext(),
                    PurchaseActivityBase.getItemId(), activity.itemCode, null, true);

            if (ResultCode.RESULT_OK == rslt.getResultCode()) {
                ItemGetPaymentHistoryResponse rsp = (ItemGetPaymentHistoryResponse) rslt.getResponse();
                ArrayList<PaymentHistoryItem> paymentHistory = rsp.getPaymentHistory();

                if (paymentHistory != null) {
                    int purchasedNum = 0;
                    for (PaymentHistoryItem i : paymentHistory) {
                        // Entries not marked as purchased do not count toward the limit.
                        if (i.isPurchased()) {
                            purchasedNum += i.getQuantity();
                        }
                    }

                    RuntimeLog.logDebug("purchaseLimitNumInt: " + purchaseLimitNumInt + " purchasedNum: "
                            + purchasedNum);

                    if (purchasedNum >= purchaseLimitNumInt) {
                        limitExceeded = true;
                        RuntimeLog.logDebug("isExceededPurchaseLimit: true");
                    }
                }
            }

            return rslt;
        } catch (Exception e) {
            // Invalid limit or failed history check: the purchase is not blocked
            rslt.setResultCode(ResultCode.RESULT_OK);
            return rslt;
        }
    }

    @Override
    protected final Object doInBackground(final Object[] param) {
        ApiResult result = new ApiResult();
        ApiXmlResult limitChk = checkPurchaseLimit();
        // When the limit is exceeded, the check result is still RESULT_OK. The task therefore
        // returns OK with limitExceeded set, and onPostExecute shows dialog 1004 instead of
        // purchasing.
        if (limitExceeded || ResultCode.RESULT_OK != limitChk.getResultCode()) {
            result.setResultCode(limitChk.getResultCode());
            return result;
        }
        // Returning null once the activity has finished stops further network calls. onPostExecute
        // ignores that null because it checks the same state first.
        if (activity.isActivityFinished2()) {
            return null;
        }

        result = WebApi.startCoinPurchase(activity.getApplicationContext(),
                PurchaseActivityBase.getItemId(), activity.itemCode);
        if (activity.isActivityFinished2()) {
            return null;
        }
        if (ResultCode.RESULT_OK == result.getResultCode()) {
            final PurchaseCoinStartResponse rsp = (PurchaseCoinStartResponse) result.getResponse();

            // 取得したactionの取得（1:購入,2:入金画面,3:残高不足)
            action = rsp.getChargeType();

            if (1 == action) {
                // 決済処理
                if (activity.directCharge) {
                    // For a direct charge the task stops here with null. onPostExecute turns that
                    // into a reset of directCharge and fetchTask followed by a call to initViews.
                    return null;
                }

                if (activity.isActivityFinished2()) {
                    return null;
                }

                result = WebApi.getItemPaymentId(activity.getApplicationContext(),
                        PurchaseActivityBase.getItemId(), activity.itemCode);

                // Each later step replaces result, so onPostExecute sees the last call made. A
                // failure at the payment id, completion or balance lookup sends it to its error
                // branches even though earlier steps succeeded.
                if (ResultCode.RESULT_OK == result.getResultCode()) {
                    if (activity.isActivityFinished2()) {
                        return null;
                    }

                    final ItemGetPaymentIdResponse rsp2 = (ItemGetPaymentIdResponse) result
                            .getResponse();
                    final String paymentId = rsp2.getPaymentId();
                    activity.launchWithRequestId(paymentId);

                    ItemInfoActivity.resetState();
                    result = WebApi.completePurchaseItemPurchase(activity.getApplicationContext(),
                            PurchaseActivityBase.getItemId(), activity.itemCode, paymentId);

                    if (ResultCode.RESULT_OK == result.getResultCode()) {
                        // 消費コイン数を取得する
                        int itemCoinQuantitiy = CoinQuantityParser.parse(activity.itemInfo
                                .getCoinQuantity());
                        RuntimeLog.logDebug(PurchaseTask.class.getSimpleName()
                                + " doInBackground() itemCoinQuantitiy:" + itemCoinQuantitiy);

                        // ユニークなItemのIDを取得する。
                        int itemId = activity.itemInfo.getItemId();
                        RuntimeLog.logDebug(PurchaseTask.class.getSimpleName()
                                + " doInBackground itemId:" + itemId);

                        /* 0 is set as coinValue if -1 is get. */
                        if (0 != itemCoinQuantitiy) {
                            if (-1 == itemCoinQuantitiy) {
                                itemCoinQuantitiy = 0;
                            }

                            TrackerFacade
                                    .trackPurchaseItem(ItemInfoActivity
                                            .translate(activity.itemCode), activity.itemCode,
                                            itemCoinQuantitiy, itemId, paymentId);
                        }

                        // 購入決済時のpaymentIdを保存する.
                        ItemInfoActivity.setRequestId(paymentId);
                        result = WebApi.getUserCoinBalance(activity.getApplicationContext(),
                                PurchaseActivityBase.getItemId());

                        if (ResultCode.RESULT_OK == result.getResultCode()) {
                            final UserGetCoinBalanceResponse rsp3 = (UserGetCoinBalanceResponse) result
                                    .getResponse();
                            activity.coinBalance = rsp3.getCoinBalance();
                        } else {
                            // The balance is cleared when the lookup fails, and that failed result
                            // is also what this method returns.
                            activity.coinBalance = "";
                        }
                    }
                }

            }
        }
        return result;
    }

    @Override
    protected final void onPostExecute(final Object resultObj) {
        if (activity.isActivityFinished2()) {
            return;
        }

        final ApiResult result = (ApiResult) resultObj;
        if (result == null) {
            // A null result with directCharge set means the direct-charge path ended early, so the
            // activity is reset instead of showing an error.
            if (activity.directCharge) {
                activity.directCharge = false;
                activity.fetchTask = null;
                activity.initViews();
            } else {
                ErrorHelper.report(ErrorHelper.create(ErrorType.UNKNOWN_ERROR));
                activity.showDialog(1206);
            }
            return;
        }
        RuntimeLog.logDebug("PurchaseTask: result=" + result);

        switch (result.getResultCode()) {
            case RESULT_OK:
                // Checked before action, because a limit stop returns RESULT_OK without ever
                // setting action.
                if (limitExceeded) {
                    clearPurchasingFlag();

                    ErrorHelper.report(ErrorHelper.createLimitError());

                    activity.showDialog(1004);
                    break;
                }
                // Cases 1 and 2 leave directCharge as it is, while case 3 and every error branch
                // clear it. Any other value falls through with no UI change.
                switch (action) {
                    case 1:
                        activity.updateViews();
                        break;
                    case 3:
                        clearPurchasingFlag();
                        ErrorHelper.report(ErrorHelper.createCoinError());
                        activity.showDialog(1005);
                        break;
                    case 2:
                        activity.startChargeCoin();
                        break;
                }
                break;
            case HTTP_CLIENT_ERROR:
            case HTTP_SERVER_ERROR:
            case HTTP_OTHER_RESPONSE_CODE:
                clearPurchasingFlag();

                ErrorHelper.report(ErrorHelper.create(result.getRequestType(), result.getHttpResponseCode()));

                activity.showDialog(1000);
                break;
            case JSON_RESULT_ERROR:
                clearPurchasingFlag();

                ErrorHelper.report(ErrorHelper.create(result.getRequestType(), result
                        .getJsonErrorCode()));

                activity.showDialog(1206);
                break;
            default:
                clearPurchasingFlag();
                activity.handleWebApiError(result.getRequestType(), result.getResultCode());
                break;
        }
    }

    @Override
    protected final void onPreExecute() {
        // Shows the progress indicator on the UI thread before the background work starts.
        activity.showIndicator();
    }

    /**
     * Only resets directCharge; it does not touch fetchTask or the views.
     */
    private void clearPurchasingFlag() {
        activity.directCharge = false;
    }
}
