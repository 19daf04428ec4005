/*
 * Fetches the item list and user name from the web API in the background. On the UI thread it
 * stores both on the activity and builds the views. Failures are reported and mapped to dialogs in
 * the same way as the local variant: HTTP errors show dialog 1000 and JSON problems show dialog
 * 1206.
 */
package com.norratro.purchase;

import com.norratro.api.ApiResult;
import com.norratro.api.ItemGetListResponse;
import com.norratro.api.ResultCode;
import com.norratro.api.WebApi;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.RuntimeLog;

final class GetItemListTask extends AsyncTaskBase {

    final ItemListActivity activity;

    private GetItemListTask(final ItemListActivity act) {
        activity = act;
    }

    GetItemListTask(final ItemListActivity act, final byte bit) {
        this(act);
    }

    @Override
    protected final Object doInBackground(final Object[] params) {

        return WebApi.getItemList(activity.getApplicationContext(),
                PurchaseActivityBase.getItemId());
    }

    @Override
    protected final void onPostExecute(final Object resultObj) {
        // Results that arrive after the activity has finished are dropped.
        if (activity.isActivityFinished2()) {
            return;
        }

        final ApiResult result = (ApiResult) resultObj;
        if (result == null) {
            ErrorHelper.report(ErrorHelper.create(ErrorType.UNKNOWN_ERROR));
            activity.showDialog(1206);
            return;
        }
        RuntimeLog.logDebug("GetItemListTask: result=" + result.getResultCode());

        // The response is cast before the result code is checked, but it is only dereferenced in
        // the RESULT_OK branch.
        final ItemGetListResponse rsp = (ItemGetListResponse) result.getResponse();
        switch (result.getResultCode()) {
            case RESULT_OK:
                activity.items = rsp.getItemList();
                activity.userName = rsp.getUserName();

                // Both the list and the user name must be present and non-empty. If either is
                // missing, the response is reported as JSON_ERROR_OTHERS and setupViews is not
                // called.
                if (activity.items == null || activity.items.isEmpty() || activity.userName == null
                        || activity.userName.length() == 0) {
                    RuntimeLog.logDebug("GetItemListTask: Some JSON elements are empty. ");
                    ErrorHelper.report(ErrorHelper.create(result.getRequestType(),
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
            // All other codes go to the activity's shared handler.
            default:
                activity.handleWebApiError(result.getRequestType(), result.getResultCode());
                break;
        }
    }
}
