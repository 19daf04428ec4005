/*
 * Static entry points for the store web API. Each public method builds one request object for a
 * fixed endpoint path appended to the store base URL from RegionUrls, runs it, and packs the
 * outcome into a new ApiResult or ApiXmlResult. Every public method follows the same order: record
 * the request type and a RESULT_OK code, return early with NETWORK_NOT_CONNECTED when
 * isNetworkConnected fails, execute the request, copy the HTTP status, then either parse the body
 * or map the failure through handleHttpError. The class keeps no fields, and every public method
 * is static synchronized, so calls from different threads share the class lock and run one at a
 * time.
 */
package com.norratro.api;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.config.RegionUrls;
import com.norratro.purchase.AmazonPurchaseActivity;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

import org.json.JSONException;

/**
 * GGEE Web API の APIエントリポイントとして使用されるクラスです。
 * GGEE Web APIを実行するときは、このクラスを使用してください。
 *
 */
public final class WebApi {

  /**
   * アイテム情報一覧の取得を行います。
   * @param context Context
   * @param access_token アクセストークン
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult getItemList(final Context context,
      final String access_token) {

    // releaseStore() is called before the URL is built and before the connectivity check, so it
    // runs even when this method returns NETWORK_NOT_CONNECTED without sending anything.
    AmazonPurchaseActivity.releaseStore();

    // Nothing is cached: the base URL comes from the RegionUrls singleton on every call, and the
    // endpoint path is a fixed suffix, so whatever getStoreUrl returns at call time is the host
    // used.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/item.getList";
    // The request is built before the network check, so construction happens even when the call is
    // never sent; access_token is passed through unchecked.
    final ItemGetListRequest request = new ItemGetListRequest(context, url, access_token);
    // A fresh result per call is the only carrier of the outcome; callers read the request type,
    // result code, HTTP code, body, parsed response and error message from it.
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.ITEM_GET_LSIT;
    // The request type is logged at verbose level and stored on the result so a caller holding
    // several results can tell which endpoint each came from.
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // Connectivity is checked before execute(), so no HTTP attempt is made offline; on this path
    // the result keeps only the request type and NETWORK_NOT_CONNECTED, with no HTTP code, body or
    // response set.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runItemGetList(): result code= " + result.getResultCode());
      return result;
    }
    // execute() returns the transport outcome as an HttpResult, and the status code and body are
    // then read back from the same request object, so this call has finished its exchange before
    // the next line runs.
    HttpResult ret = request.execute();
    // The HTTP status is copied before the switch because handleHttpError reads it back from the
    // result to decide how HTTP_OTHER_RESPONSE_CODE is mapped; moving this below the switch would
    // change that mapping.
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug("runItemGetList(): http response code= " + result.getHttpResponseCode());
    // Only RESULT_OK leads to parsing; every other HttpResult goes to handleHttpError, which
    // replaces the RESULT_OK code recorded earlier.
    switch (ret) {
      case RESULT_OK:
        // The raw body is stored before parsing so it stays on the result even when the response
        // constructor throws.
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runItemGetList(): " + result.getResponseBody());
          // If the response constructor throws JSONException, setResponse is never reached, so the
          // result carries the raw body but no response object, with code JSON_ERROR_OTHERS.
          result.setResponse(new ItemGetListResponse(result.getResponseBody()));
          // A body that parses but reports failure is still an HTTP success; it becomes
          // JSON_RESULT_ERROR with the server's message copied, which lets callers tell it apart
          // from transport errors. Only a successful response is logged.
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        // handleHttpError only changes the result code; the body, response and error message stay
        // unset on this path.
        handleHttpError(ret, result);
        break;
    } // end of switch
    // The final code is RESULT_OK only when connectivity, transport and the server's own status
    // all succeeded; any one failure leaves exactly one error code here.
    RuntimeLog.logDebug("runItemGetList(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * コイン購入完了通知を行います。
   * @param context Context
   * @param access_token アクセストークン
   * @param coin_amount 購入したコイン数
   * @param receipt 購入時に取得したレシートデータ
   * @param purchase_id 購入トランザクションID
   * @param developer_data デベロッパーデータ
   * @param product_id プロダクトID
   * @param order_id オーダーID
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult completeCoinPurchase(final Context context,
      final String access_token,
      final int coin_amount,
      final String receipt,
      final String purchase_id,
      final String developer_data,
      final String product_id,
      final String order_id) {

    // Unlike the list lookup, this method does not call releaseStore and never calls setSecure;
    // all eight values go straight into the request constructor unchecked, so null or empty
    // strings and any int coin_amount reach the request as given.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/coin.purchaseComplete";
    final CoinPurchaseCompleteRequest request = new CoinPurchaseCompleteRequest(
        context,
        url,
        access_token,
        coin_amount,
        receipt,
        purchase_id,
        developer_data,
        product_id,
        order_id);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.COIN_PURCHASE_COMPLETE;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // On this path nothing is sent, so the purchase completion has not reached the server;
    // NETWORK_NOT_CONNECTED on the result is the only sign of that.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runCoinPurchaseComplete(): result code= " + result.getResultCode());
      return result;
    }
    // The completion is sent once per call; this method does not retry on any failure code.
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runCoinPurchaseComplete(): " + result.getResponseBody());
          // A JSONException from the response constructor is caught below, leaving code
          // JSON_ERROR_OTHERS with the body kept and no response object.
          result.setResponse(
              new CoinPurchaseCompleteResponse(result.getResponseBody()));
          // Only the failure branch exists here: a successful completion is not passed to
          // logResponse, unlike the lookup methods, and the raw body logged above is its only
          // trace.
          if (!result.getResponse().isSuccess()) {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    } // end of switch
    RuntimeLog.logDebug("runCoinPurchaseComplete(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * v3のコイン購入完了通知を行います。
   * @param context Context
   * @param access_token アクセストークン
   * @param coin_amount 購入したコイン数
   * @param receipt 購入時に取得したレシートデータ
   * @param purchase_id 購入トランザクションID
   * @param developer_data デベロッパーデータ
   * @param product_id プロダクトID
   * @param order_id オーダーID
   * @param version    バージョン
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult completeV3CoinPurchase(final Context context,
      final String access_token,
      final int coin_amount,
      final String receipt,
      final String purchase_id,
      final String developer_data,
      final String product_id,
      final String order_id,
      final String version) {

    // Same shape as completeCoinPurchase, with a v3 endpoint path, a request class that also takes
    // version, and the request type V3_COIN_PURCHASE_COMPLETE; version is passed through without
    // checks.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/v3.coin.purchaseComplete";
    final V3CoinPurchaseCompleteRequest request = new V3CoinPurchaseCompleteRequest(
        context,
        url,
        access_token,
        coin_amount,
        receipt,
        purchase_id,
        developer_data,
        product_id,
        order_id,
        version);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.V3_COIN_PURCHASE_COMPLETE;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // No request is sent when offline, so a caller seeing NETWORK_NOT_CONNECTED knows the server
    // has not been told of this purchase.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runCoinPurchaseComplete(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runV3CoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runV3CoinPurchaseComplete(): " + result.getResponseBody());
          result.setResponse(
              new V3CoinPurchaseCompleteResponse(result.getResponseBody()));
          // On success nothing more is done here; callers read any returned values from
          // result.getResponse().
          if (!result.getResponse().isSuccess()) {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runV3CoinPurchaseComplete(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * v3の購入コイン購入完了通知を行います。
   * @param context Context
   * @param access_token アクセストークン
   * @param coin_amount 購入したコイン数
   * @param developer_data デベロッパーデータ
   * @param purchase_id 購入トランザクションID
   * @param signature 署名データ
   * @param charge_id チャージID
   * @param receipt 購入時に取得したレシートデータ
   * @param isSandbox サンドボックスか
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult completeV3PurchaseCoinPurchase(final Context context,
      final String access_token,
      final int coin_amount,
      final String developer_data,
      final String purchase_id,
      final String signature,
      final String charge_id,
      final String receipt,
      final boolean isSandbox) {

    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/v3.purchase.coinPurchaseComplete";
    // Only six values go to the constructor; signature, payment token, receipt, sandbox flag and
    // the secure flag are applied afterwards through setters, all before execute() is reached
    // further down.
    final V3PurchaseCoinPurchaseCompleteRequest request = new V3PurchaseCoinPurchaseCompleteRequest(
        context,
        url,
        access_token,
        coin_amount,
        developer_data,
        purchase_id);
    // Here the setters are called unconditionally, so a null or empty signature or charge_id is
    // handed on as is; the item coin purchase methods below instead skip empty values.
    request.setSignature(signature);
    request.setSecure(true);
    request.setSandbox(isSandbox);
    // charge_id is the value handed to setPaymentToken; this method has no separate payment token
    // parameter.
    request.setPaymentToken(charge_id);
    request.setReceipt(receipt);

    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.V3_PURCHASE_COIN_PURCHASE_COMPLETE;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // The request object is fully configured before this check, but none of it is sent when the
    // device is offline.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug(
          "runV3PurchaseCoinPurchaseComplete(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runV3PurchaseCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug(
              "runV3PurchaseCoinPurchaseComplete(): " + result.getResponseBody());
          result.setResponse(
              new V3PurchaseCoinPurchaseCompleteResponse(result.getResponseBody()));
          if (!result.getResponse().isSuccess()) {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        // Transport failures from the secure request are mapped the same way as for every other
        // endpoint.
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug(
        "runPurchaseCoinPurchaseComplete(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * アイテム情報の取得を行います。
   * @param context       {@link Context}
   * @param access_token  アクセストークン
   * @param item_id       アイテムID
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult getItemInfo(final Context context, final String access_token,
      final String item_id) {

    // item_id is passed to the request without checks; an empty or unknown id is left for the
    // server to judge, and its verdict arrives as JSON_RESULT_ERROR with the server's message.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/item.getInfo";
    final ItemGetInfoRequest request = new ItemGetInfoRequest(context, url, access_token, item_id);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.ITEM_GET_INFO;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // Offline, the lookup is not attempted and no cached item data is returned; the result has no
    // response object.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runItemGetInfo(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug("runItemGetInfo(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runItemGetInfo(): " + result.getResponseBody());
          result.setResponse(new ItemGetInfoResponse(result.getResponseBody()));
          // The info is logged only when the server reports success; on failure the server's error
          // message is copied to the result instead.
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runItemGetInfo(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * v3のアイテムコイン購入完了通知を行います。
   * @param context       {@link Context}
   * @param access_token  アクセストークン
   * @param item_id       アイテムID
   * @param item_count    アイテムの個数
   * @param developer_data  デベロッパーデータ
   * @param purchase_id   購入ID
   * @param product_id     プロダクトID
   * @param signature       署名データ
   * @param charge_id       チャージID
   * @param receipt   レシートデータ
   * @param isSandbox       サンドボックスか
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult completeV3PurchaseItemCoinPurchase(final Context context,
      final String access_token,
      final String item_id,
      final int item_count,
      final String developer_data,
      final String purchase_id,
      final String product_id,
      final String signature,
      final String charge_id,
      final String receipt,
      final boolean isSandbox) {

    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/v3.purchase.itemCoinPurchaseComplete";
    // charge_id and receipt go into the constructor, and charge_id may be applied a second time
    // through setPaymentToken below; the constructor's positional string arguments compile in any
    // order, so keep them aligned with its parameters when editing.
    final V3PurchaseItemCoinPurchaseCompleteRequest request = new V3PurchaseItemCoinPurchaseCompleteRequest(
        context,
        url,
        access_token,
        item_id,
        item_count,
        developer_data,
        purchase_id,
        product_id,
        charge_id,
        receipt);
    // The secure and sandbox flags are set on every call, while signature and payment token are
    // set only when present.
    request.setSecure(true);
    request.setSandbox(isSandbox);
    // The signature is set only when non-null and non-empty; for example signature "" skips
    // setSignature and leaves whatever the request holds by default.
    if (signature != null && signature.length() != 0) {
      request.setSignature(signature);
    }

    // Same rule for charge_id: a null or empty charge_id still reaches the constructor, but
    // setPaymentToken is skipped.
    if(charge_id != null && charge_id.length() != 0) {
      request.setPaymentToken(charge_id);
    }
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.V3_PURCHASE_ITEM_COIN_PURCHASE_COMPLETE;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runV3PurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
      return result;
    }
    // execute() runs only after all optional fields have been applied, so any new setter must be
    // placed above this call.
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug("runV3PurchaseItemCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runV3PurchaseItemCoinPurchaseComplete(): " + result.getResponseBody());
          // The response constructor receives developer_data along with the body; it is the only
          // response in this class built with a second argument.
          result.setResponse(new V3PurchaseItemCoinPurchaseCompleteResponse(result.getResponseBody(), developer_data));
          // On success the response is not logged; only failure changes the result, to
          // JSON_RESULT_ERROR with the server's message.
          if (!result.getResponse().isSuccess()) {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runV3PurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * アイテムコイン購入完了通知を行います。
   * @param context       {@link Context}
   * @param access_token  アクセストークン
   * @param item_id       アイテムID
   * @param item_count    アイテムの数
   * @param receipt       購入時に取得したレシート
   * @param purchase_id   購入時に取得した購入トランザクションID
   * @param developer_data   デベロッパーデータ
   * @param signature     署名データ
   * @param charge_id     チャージID
   * @param isSandbox       サンドボックスか
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult completePurchaseItemCoinPurchase(final Context context,
      final String access_token,
      final String item_id,
      final int item_count,
      final String receipt,
      final String purchase_id,
      final String developer_data,
      final String signature,
      final String charge_id,
      final boolean isSandbox) {

    // The constructor takes receipt, purchase_id and developer_data in that order, unlike the v3
    // item call, which takes developer_data and purchase_id first and receipt last; there is no
    // product_id here.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/purchase.itemCoinPurchaseComplete";
    final PurchaseItemCoinPurchaseCompleteRequest request = new PurchaseItemCoinPurchaseCompleteRequest(
        context,
        url,
        access_token,
        item_id,
        item_count,
        receipt,
        purchase_id,
        developer_data);
    request.setSecure(true);
    request.setSandbox(isSandbox);
    // Signature and payment token follow the same non-null, non-empty rule as the v3 item method,
    // so an empty string and null both leave them unset.
    if (signature != null && signature.length() != 0) {
      request.setSignature(signature);
    }

    if(charge_id != null && charge_id.length() != 0) {
      request.setPaymentToken(charge_id);
    }
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.PURCHASE_ITEM_COIN_PURCHASE_COMPLETE;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runPurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
      return result;
    }
    // The request is sent once; its HTTP code is stored next so handleHttpError can tell a -1 code
    // from other codes.
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug("runPurchaseItemCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runPurchaseItemCoinPurchaseComplete(): " + result.getResponseBody());
          // A JSONException from this constructor leaves JSON_ERROR_OTHERS and no response; a
          // parsed failure yields JSON_RESULT_ERROR below.
          result.setResponse(new PurchaseItemCoinPurchaseCompleteResponse(result.getResponseBody()));
          if (!result.getResponse().isSuccess()) {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runPurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * アイテム購入完了通知を行います。
   * @param context       {@link Context}
   * @param access_token  アクセストークン
   * @param item_id       アイテムID
   * @param purchase_id   購入時に取得した購入トランザクションID
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult completePurchaseItemPurchase(final Context context,
      final String access_token,
      final String item_id,
      final String purchase_id) {

    // Only the item id and purchase id are sent; there is no sandbox flag or signature, but the
    // request is still marked secure.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/purchase.itemPurchaseComplete";
    final PurchaseItemPurchaseCompleteRequest request = new PurchaseItemPurchaseCompleteRequest(
        context,
        url,
        access_token,
        item_id,
        purchase_id);
    request.setSecure(true);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.PURCHASE_ITEM_PURCHASE_COMPLETE;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runPurchaseItemPurchaseComplete(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug("runPurchaseItemPurchaseComplete(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runPurchaseItemPurchaseComplete(): " + result.getResponseBody());
          result.setResponse(new PurchaseItemPurchaseCompleteResponse(result.getResponseBody()));
          // The check is the reverse of the lookup methods but has the same effect: failure sets
          // JSON_RESULT_ERROR and the message, while success calls logResponse.
          if (!result.getResponse().isSuccess()) {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          } else {
            result.getResponse().logResponse();
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runPurchaseItemPurchaseComplete(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * v3の購コイン購入エラーを通知します。
   * @param context Context
   * @param access_token  アクセストークン
   * @param purchase_id   購入トランザクションID
   * @param store_type      課金種別
   * @param item_id         アイテムID
   * @param receipt         レシートデータ
   * @param charge_id       ペイメントトークン
   * @param coin_amount     コイン数
   * @param developer_data  デベロッパーデータ
   * @param isSandbox       サンドボックスか
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult consumeV3PurchaseError(final Context context,
      final String access_token,
      final String purchase_id,
      final String store_type,
      final String item_id,
      final String receipt,
      final String charge_id,
      final int coin_amount,
      final String developer_data,
      final boolean isSandbox) {
    // Unlike the completion methods, isSandbox goes in through the constructor rather than
    // setSandbox, and setSecure is not called; store_type, receipt and charge_id are passed as
    // given.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/v3.purchase.consumePurchaseError";
    final V3PurchaseConsumeErrorRequest request = new V3PurchaseConsumeErrorRequest(
        context,
        url,
        access_token,
        purchase_id,
        store_type,
        item_id,
        receipt,
        charge_id,
        coin_amount,
        developer_data,
        isSandbox);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.V3_PURCHASE_CONSUME_PURCHASE_ERROR;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // When offline this error report is not sent at all, so the server keeps no record of it from
    // this call.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug(
          "runV3PurchaseConsumePurchaseError(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runV3PurchaseConsumePurchaseError(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug(
              "runV3PurchaseConsumePurchaseError(): " + result.getResponseBody());
          // The response is logged only on success; a server-side rejection sets JSON_RESULT_ERROR
          // and copies the message.
          result.setResponse(new V3PurchaseConsumeErrorResponse(result.getResponseBody()));
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug(
        "runV3PurchaseConsumePurchaseError(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * v3の課金情報の登録を行います。
   * @param context Context
   * @param access_token  アクセストークン
   * @param purchase_id   購入トランザクションID
   * @param store_type      課金種別
   * @param item_id         アイテムID
   * @param receipt         レシートデータ
   * @param charge_id       ペイメントトークン
   * @param developer_data  デベロッパーデータ
   * @param isSandbox       サンドボックスか
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult registV3PurchaseInfo(final Context context,
      final String access_token,
      final String purchase_id,
      final String store_type,
      final String item_id,
      final String receipt,
      final String charge_id,
      final String developer_data,
      final boolean isSandbox) {
    // Its argument list matches consumeV3PurchaseError without coin_amount; purchase_id,
    // store_type, item_id, receipt and charge_id are all strings, so swapping two of them compiles
    // but sends the values in the wrong fields.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/v3.purchase.registPurchaseInfo";
    final V3PurchaseRegistInfoRequest request = new V3PurchaseRegistInfoRequest(
        context,
        url,
        access_token,
        purchase_id,
        store_type,
        item_id,
        receipt,
        charge_id,
        developer_data,
        isSandbox);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.V3_PURCHASE_REGIST_PURCHASE_INFO;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // Offline, registration is skipped and the result carries only NETWORK_NOT_CONNECTED.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug(
          "runV3PurchaseRegistPurchaseInfo(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runV3PurchaseRegistPurchaseInfo(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug(
              "runV3PurchaseRegistPurchaseInfo(): " + result.getResponseBody());
          // A JSONException from this constructor leaves the raw body on the result and no
          // response object.
          result.setResponse(new V3PurchaseRegistInfoResponse(result.getResponseBody()));
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug(
        "runV3PurchaseRegistPurchaseInfo(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * v3のアプリケーションキーの取得を行います。
   * @param context Context
   * @param access_token  アクセストークン
   * @param inapp_type   課金種別
   * @param isSandbox　サンドボックスか
   * @return {@link ApiResult}
   */
  public synchronized static ApiResult getV3InAppKey(final Context context,
      final String access_token,
      final String inapp_type,
      final boolean isSandbox) {
    // inapp_type and isSandbox go straight to the constructor; setSecure is not called for this
    // request.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/v3.purchase.getInAppKey";

    final V3PurchaseGetInAppKeyRequest request = new V3PurchaseGetInAppKeyRequest(
        context,
        url,
        access_token,
        inapp_type,
        isSandbox);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.V3_PURCHASE_GET_INAPP_KEY;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // When there is no connection, no key request is made and result.getResponse() has nothing
    // set.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug(      "runV3PurchaseGetAppKey(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runV3PurchaseGetAppKey(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug(
              "runV3PurchaseGetAppKey(): " + result.getResponseBody());
          // This method reads nothing from the parsed response beyond isSuccess and
          // getErrorMessage; callers take returned values from result.getResponse().
          result.setResponse(new V3PurchaseGetInAppKeyResponse(result.getResponseBody()));
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug(
        "runV3PurchaseGetAppKey(): result code= " + result.getResultCode());
    return result;
  }
  /**
   * アイテムの購入履歴情報の取得を行います。
   *
   * @param context
   *          {@link Context}
   * @param access_token
   *          アクセストークン
   * @param operation
   *          オペレーション
   * @param amazonAppKey
   *          Amazonアプリケーションキー
   * @param isSandbox
   *          サンドボックスか
   * @return {@link ApiXmlResult}
   */
  public synchronized static ApiXmlResult getItemPaymentHistory(final Context context,
      final String access_token,
      final String operation,
      final String amazonAppKey,
      final boolean isSandbox) {

    // This endpoint answers with XML, so the result type is ApiXmlResult and parsing goes through
    // parse() instead of a JSON constructor.
    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/item.getItemPaymentHistory";
    // operation, the app key and the sandbox flag are passed to the constructor unchecked.
    final ItemGetPaymentHistoryRequest request = new ItemGetPaymentHistoryRequest(context, url,
        access_token, operation, amazonAppKey, isSandbox);
    request.setSecure(true);
    // ApiXmlResult is also accepted by handleHttpError through ApiResultSink, so HTTP failures map
    // to the same codes as for the JSON endpoints.
    final ApiXmlResult result = new ApiXmlResult();
    /* Request Type */
    final WebApiRequestType requestType = WebApiRequestType.ITEM_GET_ITEM_PAYMENT_HISTORY;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // Offline, the history is not requested and the result has no response object.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runItemGetItemPaymentHistory(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runItemGetItemPaymentHistory(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
    case RESULT_OK:
      result.setResponseBody(request.getResponseBody());
      // The response is created and stored before parsing, outside the try, so the caller gets the
      // object even when parse() fails; an exception thrown by this constructor is not caught here
      // and leaves the method.
      result.setResponse(new ItemGetPaymentHistoryResponse(result.getResponseBody()));

      try {
        // Any exception from parse(), checked or unchecked, becomes XML_PARSE_ERROR; there is no
        // isSuccess check or error message on this path, so RESULT_OK here means only that the
        // HTTP call succeeded and the XML parsed.
        result.getResponse().parse();
      } catch (Exception e) {
        /* XMLパースエラー */
        result.setResultCode(ResultCode.XML_PARSE_ERROR);
      }
      break;
    default:
      handleHttpError(ret, result);
      break;
    } // end of switch
    RuntimeLog
        .logDebug("runItemGetItemPaymentHistory(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * HTTP通信関係のエラーを処理します。
   * @param ret 通信結果
   * @param result 値をセットする ApiResult用のインスタンスを指定してください
   */
  private static void handleHttpError(final HttpResult ret, final ApiResultSink result) {
    // Maps each non-OK HttpResult to the ResultCode of the same name, apart from the -1 case and
    // the fallback below; only the result code is written, and body, response and error message
    // are left untouched.
    switch (ret) {
      case HTTP_CLIENT_ERROR:
        result.setResultCode(ResultCode.HTTP_CLIENT_ERROR);
        break;
      case HTTP_SERVER_ERROR:
        result.setResultCode(ResultCode.HTTP_SERVER_ERROR);
        break;
      case HTTP_OTHER_RESPONSE_CODE:
        // Relies on the caller having stored the HTTP status first: HTTP_OTHER_RESPONSE_CODE with
        // a stored code of -1 becomes NETWORK_NOT_CONNECTED, matching the offline pre-check, while
        // the same outcome with, say, 302 stays HTTP_OTHER_RESPONSE_CODE.
        if (result.getHttpResponseCode() == -1) {
          result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
        } else {
          result.setResultCode(ResultCode.HTTP_OTHER_RESPONSE_CODE);
        }
        break;
      case PARAMETER_ERROR:
        result.setResultCode(ResultCode.PARAMETER_ERROR);
        break;
      case ACCESS_TOKEN_ERROR:
        result.setResultCode(ResultCode.ACCESS_TOKEN_ERROR);
        break;
      // Any HttpResult not listed becomes OTHER_ERROR; the callers handle RESULT_OK in their own
      // switch, so it does not reach this method.
      default:
        result.setResultCode(ResultCode.OTHER_ERROR);
        break;
    }// end of switch
  }

  /**
   * ネットワーク接続判断を行います。
   * @param context {@link Context} コンテキストを設定してください
   * @return ネットワークに接続した場合、true。そうでない場合、false
   */
  private static boolean isNetworkConnected(final Context context) {
    // ネットワーク接続なければ通信せず
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The check is delegated to TrackingParams using the platform ConnectivityManager; context
    // must be non-null, since getSystemService is called on it directly and a null context throws
    // NullPointerException before any request is sent.
    return TrackingParams.isNetworkConnected(cm);
  }

  /**
   * Fetches the user's coin balance from the user.getCoinBalance endpoint, following the same flow
   * as the other JSON methods.
   */
  public synchronized static ApiResult getUserCoinBalance(final Context context,
      final String access_token) {

    // As in getItemList, releaseStore() runs first, even when the call then returns early because
    // the device is offline.
    AmazonPurchaseActivity.releaseStore();

    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/user.getCoinBalance";
    final UserGetCoinBalanceRequest request = new UserGetCoinBalanceRequest(
        context,
        url,
        access_token);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.USER_GET_COIN_BALANCE;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // Offline, no balance is fetched and the result has no response object.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runUserGetCoinBalance(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runUserGetCoinBalance(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runUserGetCoinBalance(): " + result.getResponseBody());
          // If the body is not valid JSON for this response, the code becomes JSON_ERROR_OTHERS
          // and the body stays on the result for inspection.
          result.setResponse(new UserGetCoinBalanceResponse(result.getResponseBody()));
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runUserGetCoinBalance(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * itemId is passed to the start request without checks, and setSecure is not called; the server
   * decides whether the item can be bought.
   */
  public synchronized static ApiResult startCoinPurchase(final Context context,
      final String access_token,
      final String itemId) {

    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/purchase.coinPurchaseStart";
    final PurchaseCoinStartRequest request = new PurchaseCoinStartRequest(context, url, access_token, itemId);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.PURCHASE_COIN_PURCHASE_START;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // When offline the purchase is not started, and NETWORK_NOT_CONNECTED is the only outcome
    // recorded.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runPurchaseCoinPurchaseStart(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runPurchaseCoinPurchaseStart(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runPurchaseCoinPurchaseStart(): " + result.getResponseBody());
          // A successful start is logged; a rejected one sets JSON_RESULT_ERROR with the server's
          // message.
          result.setResponse(new PurchaseCoinStartResponse(result.getResponseBody()));
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug( "runPurchaseCoinPurchaseStart(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * offset and limit are Strings passed through unchanged, so this method does no numeric or range
   * check; a value such as "abc" is sent as is and left to the server.
   */
  public synchronized static ApiResult getCoinList(final Context context,
      final String access_token,
      final String offset,
      final String limit) {

    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/coin.getList";
    final CoinGetListRequest request = new CoinGetListRequest(context, url, access_token, offset, limit);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.COIN_GET_LIST;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // Offline, no page of the list is fetched.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runCoinGetList(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug("runCoinGetList(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runCoinGetList(): " + result.getResponseBody());
          // The list response is built from the whole body; a JSONException here becomes
          // JSON_ERROR_OTHERS.
          result.setResponse(new CoinGetListResponse(result.getResponseBody()));
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runCoinGetList(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * Takes only the access token; the options come back in the parsed response.
   */
  public synchronized static ApiResult getPurchaseOptions(final Context context,
      final String access_token) {

    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/purchase.getOptions";
    final PurchaseGetOptionsRequest request = new PurchaseGetOptionsRequest(
        context,
        url,
        access_token);
    final ApiResult result = new ApiResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.PURCHASE_GET_OPTIONS;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // Offline, the call returns before any request is sent.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug( "runPurchaseGetOptions(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug(
        "runPurchaseGetOptions(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runPurchaseGetOptions(): " + result.getResponseBody());
          // Success is logged, and failure copies the server's message to the result.
          result.setResponse(new PurchaseGetOptionsResponse(result.getResponseBody()));
          if (result.getResponse().isSuccess()) {
            /* ログ出力 */
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runPurchaseGetOptions(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * Unlike the other item lookups, this request is marked secure, and item_id is passed through
   * unchecked.
   */
  public synchronized static ApiResult getItemPaymentId(final Context context,
      final String access_token,
      final String item_id) {

    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/item.getPaymentId";
    final ItemGetPaymentIdRequest request = new ItemGetPaymentIdRequest(context, url, access_token, item_id);
    request.setSecure(true);
    final ApiResult result = new ApiResult();
    /* Request Type */
    final WebApiRequestType requestType = WebApiRequestType.ITEM_GET_PAYMENT_ID;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // When offline, no payment id is requested and the result carries only NETWORK_NOT_CONNECTED.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug("runItemGetPaymentId(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug("runItemGetPaymentId(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        try {
          RuntimeLog.logDebug("runItemGetPaymentId(): " + result.getResponseBody());
          result.setResponse(new ItemGetPaymentIdResponse(result.getResponseBody()));
          // The parsed payment id response is logged only when the server reports success.
          if (result.getResponse().isSuccess()) {
            result.getResponse().logResponse();
          } else {
            result.setResultCode(ResultCode.JSON_RESULT_ERROR);
            result.setErrorMessage(result.getResponse().getErrorMessage());
          }
        } catch (JSONException e) {
          /* JSONパースエラー */
          result.setResultCode(ResultCode.JSON_ERROR_OTHERS);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runItemGetPaymentId(): result code= " + result.getResultCode());
    return result;
  }

  /**
   * Returns ApiXmlResult: the purchase check answers with XML, handled like getItemPaymentHistory.
   */
  public synchronized static ApiXmlResult isItemPurchased(final Context context,
      final String access_token,
      final String item_id) {

    String url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/api/item.isPurchased";
    // item_id goes to the request unchecked, and the request is marked secure on the next line.
    final ItemIsPurchasedRequest request = new ItemIsPurchasedRequest(context, url, access_token, item_id);
    request.setSecure(true);
    final ApiXmlResult result = new ApiXmlResult();
    /* Request Type*/
    final WebApiRequestType requestType = WebApiRequestType.ITEM_IS_PURCHASED;
    RuntimeLog.logVerbose("getWebApiRequestType() ret:" + requestType);
    result.setRequestType(requestType);
    /* Result code */
    result.setResultCode(ResultCode.RESULT_OK);

    // Offline, the result reports NETWORK_NOT_CONNECTED, which says nothing about whether the item
    // was purchased.
    if (!isNetworkConnected(context)) {
      result.setResultCode(ResultCode.NETWORK_NOT_CONNECTED);
      RuntimeLog.logDebug( "runItemIsPurchased(): result code= " + result.getResultCode());
      return result;
    }
    HttpResult ret = request.execute();
    result.setHttpResponseCode(request.getHttpResponseCode());
    RuntimeLog.logDebug("runItemIsPurchased(): http response code= " + result.getHttpResponseCode());
    switch (ret) {
      case RESULT_OK:
        result.setResponseBody(request.getResponseBody());
        // The response is stored before parsing, so callers receive it even when parse() fails; an
        // exception from this constructor is not caught here.
        result.setResponse(new ItemIsPurchasedResponse(result.getResponseBody()));
        try {
          // Any exception from parse() becomes XML_PARSE_ERROR; no server-reported status is
          // checked, so callers must read the answer from the parsed response themselves.
          result.getResponse().parse();
        } catch (Exception e) {
          /* XMLパースエラー */
          result.setResultCode(ResultCode.XML_PARSE_ERROR);
        }
        break;
      default:
        handleHttpError(ret, result);
        break;
    }
    RuntimeLog.logDebug("runItemIsPurchased(): result code= " + result.getResultCode());
    return result;
  }
}
