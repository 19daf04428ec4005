/*
 * Loads the item list from JSON handed in by the caller, then fetches the user's coin balance from
 * the web API, all off the UI thread. doInBackground passes the first string argument to
 * loadLocalItems. That method stores the parsed items on the activity and records any parse or
 * empty-list failure in argumentError. onPostExecute then runs on the UI thread and reads that
 * flag before it looks at the returned result. It either stores the balance and builds the views,
 * or reports an error and shows a dialog.
 */
package com.norratro.purchase;

import com.norratro.api.ApiResult;
import com.norratro.api.ItemListJsonParser;
import com.norratro.api.ResponseParser;
import com.norratro.api.ResultCode;
import com.norratro.api.UserGetCoinBalanceResponse;
import com.norratro.api.WebApi;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.RuntimeLog;

import org.json.JSONException;

final class GetItemListLocalTask extends AsyncTaskBase {

    final ItemListActivity activity;
    /**
     * Set in the background when the JSON cannot be parsed or yields no items, and read later in
     * onPostExecute. It is the only way that step learns why the result is null.
     */
    boolean argumentError = false;
    ResponseParser parser;

    private GetItemListLocalTask(final ItemListActivity act) {
        activity = act;
    }

    GetItemListLocalTask(final ItemListActivity act, final byte bit) {
        this(act);
    }

    /**
     * Parses the item list from the given JSON and requests the coin balance.
     * 
     * @param param item list JSON
     * @return null if the JSON could not be used
     */
    private ApiResult loadLocalItems(final String... param) {
        // Only the first argument is used, so the caller must pass the JSON there; an empty array
        // throws here.
        String json = param[0];

        try {
            parser = new ItemListJsonParser(json);
            parser.parse();
            activity.items = ((ItemListJsonParser) parser).getItems();

            if (activity.items == null || activity.items.isEmpty()) {
                argumentError = true;
            }

        } catch (final JSONException e) {

            // caution: Exception for JSONObject failed instancing
            argumentError = true;
        }

        // The balance request is made only after a non-empty item list has been parsed, so a bad
        // list never reaches the network.
        if (argumentError) {
            return null;
        } else {
            // Balance Acquisition Request
            return WebApi.getUserCoinBalance(activity.getApplicationContext(),
                    PurchaseActivityBase.getItemId());
        }
    }

    @Override
    protected final Object doInBackground(final Object[] params) {

        return loadLocalItems((String[]) params);
    }

    @Override
    protected final void onPostExecute(final Object resultObj) {
        // Results that arrive after the activity reports it has finished are dropped without any
        // UI work.
        if (activity.isActivityFinished2()) {
            return;
        }

        // This is checked before the null test below because loadLocalItems also returns null on
        // argument errors. Reversing the order would report those as unknown errors.
        if (argumentError) {
            ErrorHelper.report(ErrorHelper.create(ArgumentErrorType.ARGUMENT_JSON_ERROR));
            activity.showDialog(1206);
            return;
        }

        final ApiResult result = (ApiResult) resultObj;
        if (result == null) {
            ErrorHelper.report(ErrorHelper.create(ErrorType.UNKNOWN_ERROR));
            activity.showDialog(1206);
            return;
        }
        RuntimeLog.logDebug("GetItemListLocalTask: result=" + result.getResultCode());

        switch (result.getResultCode()) {
            case RESULT_OK:
                final UserGetCoinBalanceResponse rsp = (UserGetCoinBalanceResponse) result
                        .getResponse();
                // The balance string is stored in activity.userName. A missing or empty value is
                // treated as a JSON error, not as a zero balance, and setupViews is skipped.
                activity.userName = rsp.getCoinBalance();
                if (activity.userName == null || activity.userName.length() == 0) {
                    RuntimeLog.logDebug("GetItemListLocalTask:"
                            + "The coin balance of JSON elements is empty.");
                    ErrorHelper
                            .report(ErrorHelper.create(result.getRequestType(),
                                    ResultCode.JSON_ERROR_OTHERS));

                    activity.showDialog(1206);
                    break;
                }
                activity.setupViews();

                break;
            case HTTP_CLIENT_ERROR:
            case HTTP_SERVER_ERROR:
            case HTTP_OTHER_RESPONSE_CODE:
                ErrorHelper.report(ErrorHelper.create(result.getRequestType(), result.getHttpResponseCode()));

                activity.showDialog(1000);
                break;
            case JSON_RESULT_ERROR:
                ErrorHelper.report(ErrorHelper.create(result.getRequestType(), result
                        .getJsonErrorCode()));

                activity.showDialog(1206);
                break;
            // Any other result code goes to the activity's shared web API error handling.
            default:
                activity.handleWebApiError(result.getRequestType(), result.getResultCode());
                break;
        }
    }
}
