/*
 * Runs in-app purchasing for a host app in two ways: synchronous WebApi calls that return negative
 * error codes, and purchase screens that block until their result comes back. Each screen method
 * checks its arguments, resets shared state through clearPurchaseParams2, posts a message to
 * mStartActivityHandler, and then waits in waitActivityResult2. The handler builds an Intent and
 * starts the screen. The static setters record the outcome, and onActivityResult turns it into
 * mReturnCode and releases the waiter. Most WebApi results stay in mWebAPIOutput or mPurchaseInfo
 * until the next call replaces them.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.norratro.api.ApiResult;
import com.norratro.api.ApiResultSink;
import com.norratro.api.ApiXmlResult;
import com.norratro.api.ItemGetPaymentIdResponse;
import com.norratro.api.ItemIsPurchasedResponse;
import com.norratro.api.PurchaseCoinStartResponse;
import com.norratro.api.PurchaseItemPurchaseCompleteResponse;
import com.norratro.api.ResultCode;
import com.norratro.api.ShopCoinInfo;
import com.norratro.api.UserGetCoinBalanceResponse;
import com.norratro.api.WebApi;
import com.norratro.config.ServiceFacade;
import com.norratro.purchase.billing.RecoveryListener;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Purchase売上課金ﾕｰﾃｨﾘﾃｨｸﾗｽ
 */
public final class PurchaseManager {

    /**
     * 画面向き(String)
     */
    static String mOrientation;

    /**
     * Static outcome of the last purchase screen, written through onPurchaseSucceeded,
     * setResultUnknown, setResultCanceled and setErrorCode. onActivityResult reads both values to
     * choose mReturnCode.
     */
    private static PurchaseResult mPurchaseResult = PurchaseResult.RESULT_CANCELED;
    private static int mPurchaseErrorCode = 0;
    /**
     * These are static, so every instance shares them. clearPurchaseParams2 resets the payment ID
     * and item code to "" but leaves mCoinBalance unchanged.
     */
    static String mPaymentId = "";
    static String mItemCode = "";
    static String mCoinBalance = "";

    /**
     * Shared background image and the number of holders still using it. getPurchaseActivityBg2
     * increments the count and recyclePurchaseActivityBg2 decrements it.
     */
    private static BitmapDrawable mPurchaseBgDrawable = null;
    private static int mPurchaseBgRefCnt = 0;

    /**
     * Holds the most recently constructed manager, so getInstance returns null until the
     * constructor has run once.
     */
    private static PurchaseManager mInstance = null;

    Context context;
    Activity activity;
    private View mView;

    /**
     * onActivityResult()関数から呼び出しされる場合のRequestCode.
     * 値を確定するためuseDefaultRequestCode()関数を使用して下さい。
     */
    int requestCode;
    /**
     * PurchaseAPIに関する値
     */
    String accessToken;
    /**
     * Relative or absolute icon folder. When rootDir is set, the handler joins it onto rootDir and
     * the app ID.
     */
    String iconDir;
    String itemListJson;
    /**
     * App ID given by the caller. The social-game intents send this value, while every other
     * intent takes its "appId" extra from ServiceFacade.
     */
    String appId;
    /**
     * コンストラクタで設定
     */
    String rootDir;

    /**
     * PurchaseAPIに関する値
     */
    private final String defaultOrientation = "portrait";
    /**
     * Raw body from the last successful requestPurchaseOutput; it is reset to "" before each
     * request, so a failed request leaves it empty.
     */
    private String purchaseOutput = "";
    // 課金完了通知
    PurchaseListener listener;

    /**
     * When true, waitActivityResult2 skips the extra wait for the view to become visible; no shown
     * code changes it from false.
     */
    private boolean skipWait = false;

    /**
     * Instanceの取得
     *
     * @return PurchaseManagerのInstance
     */
    public static PurchaseManager getInstance() {
        // Returns the instance stored by the latest constructor call, or null if none has been
        // built.
        return mInstance;
    }

    /**
     * コンストラクタ
     */
    public PurchaseManager(Context context, Activity act, View view, String rootDir) {
        // Stores the host context, activity and view. The view is later checked with isShown, and
        // the activity starts the purchase screens. rootDir may be null, in which case icon paths
        // are passed on as given.
        this.context = context;
        this.activity = act;
        this.mView = view;
        this.rootDir = rootDir;
        // Each new manager replaces the static instance, so the last one constructed wins.
        mInstance = this;

        RuntimeLog.logDebug("view:" + view + " rootDir:" + rootDir);
    }

    /**
     * 課金Api失敗時のコードを課金アクティビティの戻り値のコードへ変換.
     * @param apiResult
     * @return
     */
    private static int handleApiReturnCode(ApiResultSink apiResult) {
        // Maps an ApiResultSink result code to the negative return codes used by the public
        // methods: -5 bad argument, -6 network or server failure, -7 authentication failure, -1
        // other.
        int ret = 0;
        switch (apiResult.getResultCode()) {
            case HTTP_CLIENT_ERROR:
                // A 401 means the token was rejected and maps to -7 like ACCESS_TOKEN_ERROR; every
                // other client error maps to -6 like a network failure.
                if (HttpURLConnection.HTTP_UNAUTHORIZED == apiResult.getHttpResponseCode()) {
                    ret = -7;
                } else {
                    ret = -6;
                }
                break;
            case PARAMETER_ERROR:
                ret = -5;
                break;
            case HTTP_SERVER_ERROR: // FALL THROUGH
            case HTTP_OTHER_RESPONSE_CODE: // FALL THROUGH
            case NETWORK_NOT_CONNECTED:
                ret = -6;
                break;
            case RESULT_OK:
                ret = 0;
                break;
            case ACCESS_TOKEN_ERROR:
                ret = -7;
                break;
            // Server error codes P63 through P83 map one-to-one onto -100 through -120, so "P63"
            // gives -100 and "P70" gives -107. Any other code gives -199.
            case JSON_RESULT_ERROR: {
                try {
                    // This cast assumes every sink reporting JSON_RESULT_ERROR is an ApiResult; a
                    // sink of another type would throw ClassCastException, which this catch block
                    // does not handle.
                    ApiResult coinResult = ((ApiResult) apiResult);
                    String errorCode = coinResult.getResponse().getErrorCode();

                    if ("P63".equals(errorCode)) {
                        ret = -100;
                    } else if ("P64".equals(errorCode)) {
                        ret = -101;
                    } else if ("P65".equals(errorCode)) {
                        ret = -102;
                    } else if ("P66".equals(errorCode)) {
                        ret = -103;
                    } else if ("P67".equals(errorCode)) {
                        ret = -104;
                    } else if ("P68".equals(errorCode)) {
                        ret = -105;
                    } else if ("P69".equals(errorCode)) {
                        ret = -106;
                    } else if ("P70".equals(errorCode)) {
                        ret = -107;
                    } else if ("P71".equals(errorCode)) {
                        ret = -108;
                    } else if ("P72".equals(errorCode)) {
                        ret = -109;
                    } else if ("P73".equals(errorCode)) {
                        ret = -110;
                    } else if ("P74".equals(errorCode)) {
                        ret = -111;
                    } else if ("P75".equals(errorCode)) {
                        ret = -112;
                    } else if ("P76".equals(errorCode)) {
                        ret = -113;
                    } else if ("P77".equals(errorCode)) {
                        ret = -114;
                    } else if ("P78".equals(errorCode)) {
                        ret = -115;
                    } else if ("P79".equals(errorCode)) {
                        ret = -116;
                    } else if ("P80".equals(errorCode)) {
                        ret = -117;
                    } else if ("P81".equals(errorCode)) {
                        ret = -118;
                    } else if ("P82".equals(errorCode)) {
                        ret = -119;
                    } else if ("P83".equals(errorCode)) {
                        ret = -120;
                    } else {
                        ret = -199;
                    }
                } catch (JSONException e) {
                    // An error code that cannot be read from the response gives the generic -1.
                    ret = -1;
                }
                break;
            }
            // Any result code not listed above, including new enum values, falls back to -1.
            default:
                ret = -1;
                break;
        }

        RuntimeLog.logDebug("purchaseAPIReturnCodeHandling() ret:" + ret);

        return ret;
    }

    /**
     * Returns 0 regardless of state.
     */
    public static int getDefaultCode() {
        return 0;
    }

    public static int getUnusedCode() {
        return 0;
    }

    /**
     * Stores the raw error code from the purchase screen. onActivityResult checks it for 0, for
     * its upper 16 bits, and for two exact values.
     */
    public static void setErrorCode(int code) {
        mPurchaseErrorCode = code;
    }

    /**
     * A null ID is ignored. Otherwise the ID is kept in memory and also saved encrypted through
     * PrefsUtil, so it outlasts this process.
     */
    public static void savePaymentId(Context context, String paymentId) {
        if (paymentId != null) {
            mPaymentId = paymentId;
            PrefsUtil.saveEncrypted(context, "ZeuIEjwLQFlOorw9ACYrohOzEKI=", paymentId, "XLCqJA01E9hFL3U2");
        }
    }

    /**
     * Marks the purchase as successful. onActivityResult then returns 0 when an item code is set
     * or the flow is coin-only, and -9 otherwise.
     */
    public static void onPurchaseSucceeded(String paymentId) {
        mPurchaseResult = PurchaseResult.RESULT_OK;
        mPaymentId = paymentId;
    }

    public static String getItemCode() {
        return mItemCode;
    }

    /**
     * Null is ignored, so the previous item code stays in place.
     */
    public static void setItemCode(String itemCode) {
        if (itemCode != null) {
            mItemCode = itemCode;
        }
    }

    public static String getPaymentId() {
        return mPaymentId;
    }

    /**
     * When the error code is also 0, onActivityResult maps this to -32768 rather than the -9 used
     * for a plain cancel.
     */
    public static void setResultUnknown() {
        mPurchaseResult = PurchaseResult.UNKNOWN;
    }

    public static void setResultCanceled() {
        mPurchaseResult = PurchaseResult.RESULT_CANCELED;
    }

    /**
     * Only the exact string "portrait" makes the handler send isOrientationPortrait=true; null or
     * any other value sends false.
     */
    public static void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    /**
     * Returns the shared drawable only while its bitmap is not yet recycled, and counts the caller
     * as one more holder. Otherwise it returns null and leaves the count unchanged.
     */
    public static BitmapDrawable getPurchaseActivityBg2() {
        BitmapDrawable ret = null;
        if (mPurchaseBgDrawable != null && mPurchaseBgDrawable.getBitmap().isRecycled() == false) {
            ret = mPurchaseBgDrawable;
            mPurchaseBgRefCnt++;
            // Keeps the count at least 1 after handing out the drawable, even if the count was
            // negative or the increment overflowed.
            if (mPurchaseBgRefCnt <= 0) {
                mPurchaseBgRefCnt = 1;
            }
            RuntimeLog.logVerbose("getPurchaseActivityBg() mPurchaseBgRefCnt:" + mPurchaseBgRefCnt);
        }

        return ret;
    }

    /**
     * Each call releases one holder. The bitmap is recycled only when at most one holder remains,
     * so two holders need two calls: the first drops the count to 1 and the second recycles.
     */
    public static void recyclePurchaseActivityBg2() {
        RuntimeLog.logVerbose("recyclePurchaseActivityBg()");

        if (mPurchaseBgDrawable != null) {
            Bitmap bitmap = mPurchaseBgDrawable.getBitmap();
            // Once recycled, the drawable reference is cleared, so later getPurchaseActivityBg2
            // calls return null.
            if(1 >= mPurchaseBgRefCnt && bitmap.isRecycled() == false) {
                bitmap.recycle();
                mPurchaseBgDrawable = null;
                RuntimeLog.logVerbose("recyclePurchaseActivityBg() RECYCLE DONE.");
            }
            mPurchaseBgRefCnt--;
            // Clamps at 0 so that extra release calls cannot push the count negative.
            if(mPurchaseBgRefCnt < 0) {
                mPurchaseBgRefCnt = 0;
            }
            RuntimeLog.logVerbose("recyclePurchaseActivityBg() mPurchaseBgRefCnt:" + mPurchaseBgRefCnt);
        }
    }

    /**
     * Resets per-call state before each public operation, so values from an earlier call cannot
     * leak into the next Intent or result getter. mPurchaseInfo, requestCode and mCoinBalance are
     * left untouched.
     */
    private void clearPurchaseParams2() {
        RuntimeLog.logDebug("clearPurchaseParams()");
        // Runs PurchaseRecovery with the ServiceFacade app ID on every reset. Any message it
        // reports reaches the listener through callback.
        com.norratro.purchase.billing.PurchaseRecovery.create(context, ServiceFacade.getInstance().getAppId(), callback);
        accessToken = "";
        iconDir = "";
        itemListJson = "";
        mItemCode = "";
        mPaymentId = "";
        mPurchaseResult = PurchaseResult.RESULT_CANCELED;
        mPurchaseErrorCode = 0;
        // -1 is what a screen method returns if the screen never reports back, for example when
        // the handler fails to start the activity.
        mReturnCode = -1;
        mCoinId = -1;
        mSettlementType = "";
        appId = "";
        mWebAPIOutput = null;
        mIsChargeCoinOnly = false;

        // Resets the holder count without recycling the bitmap.
        mPurchaseBgRefCnt = 0;
    }

    /**
     * Set by onActivityResult and returned by the screen methods after their wait ends.
     */
    private int mReturnCode = -1;
    /**
     * Filled only by a successful loadPurchaseStatus and not cleared by clearPurchaseParams2, so
     * status getters show the last successful lookup.
     */
    private PurchaseInfo mPurchaseInfo;

    /**
     *  応答待ち
     */
    LoginWaiter activityWaiter = null;
    /**
     * Secondary waiter used only for the visibility wait in waitActivityResult2; the timer task
     * signals it.
     */
    LoginWaiter argViewWaiter = null;

    /**
     * Blocks the calling screen method until onActivityResult or a failed launch signals
     * activityWaiter. It then gives the host view one extra short wait if the view is not showing.
     */
    private void waitActivityResult2() {
        RuntimeLog.logDebug("waitActivityResult()");
        activityWaiter = new LoginWaiter();
        // The waiter is published in the field before await so that onActivityResult and the
        // handler can reach it to signal.
        boolean ret = activityWaiter.await();
        RuntimeLog.logVerbose("ret:" + ret);
        activityWaiter = null;

        try {
            RuntimeLog.logVerbose("mView.isShown:" + mView.isShown());
            // Only when the view is not shown does a second wait happen. It ends when the timer
            // signals after 500 ms. A null view throws here and the method returns through the
            // ignored exception.
            if(skipWait == false && mView.isShown() == false) {// Activityが表示されていない場合は待つ
                RuntimeLog.logVerbose("Activicy is displayed wait");
                // The Timer is a daemon, so its thread does not keep the process alive.
                Timer mTimer = new Timer(true);// スレッドの立ち上げ
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        RuntimeLog.logVerbose("Timer start");
                        if (argViewWaiter != null) {
                            RuntimeLog.logVerbose("timer mArgView.signal");
                            argViewWaiter.signal(false);
                        }
                    }
                }, 500);// 0.5秒後に起動

                RuntimeLog.logVerbose("mArgView argument");
                // The waiter is created after the task has been scheduled, so the task signals it
                // only if this assignment has already happened when the task runs.
                argViewWaiter = new LoginWaiter();
                argViewWaiter.await();
                RuntimeLog.logVerbose("mArgView wait end");
                argViewWaiter = null;

            }
        } catch(Exception e) {
            // 例外は無視
        }
    }


    /**
     * ソーシャルゲームからのItemPurchase呼び出し
     *
     * @param paymentId 課金ID
     * @param coinId
     * @param settlementType "D"：Amazon、それ以外：InAppBilling
     * @param appId
     * @return
     */
    public final int purchaseStartSocialGame2(String paymentId, int coinId, String settlementType, String appId) {
        RuntimeLog.logVerbose("purchaseStartSocialGame()");

        // Resets shared state first, which also sets mReturnCode to -1 before the new values are
        // stored.
        clearPurchaseParams2();

        mPaymentId = paymentId;
        mCoinId = coinId;
        mSettlementType = settlementType;
        this.appId = appId;

        // Settlement type "D" opens the social Amazon screen; any other value opens the social
        // in-app billing screen. A null type throws NullPointerException here.
        if(mSettlementType.equals("D")) {// Amazon時はソーシャルゲーム専用画面を開く
            mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME_AMAZON);
        } else {
            mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME);
        }

        // Unlike the other screen methods, this one does not wait. It returns whatever mReturnCode
        // holds at this point, normally the -1 set by the reset, and the real outcome arrives
        // later through onActivityResult.
        return mReturnCode;
    }

    /**
     * 購入状態を取得してPurchaseInfoに格納する
     */
    public final int loadPurchaseStatus(String accessToken, String itemCode) {
        // Checks the token and item code before the network call; an empty or null value returns
        // -5 without touching mPurchaseInfo.
        int ret = 0;
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            ret = -5;
        } else {
            // Calls WebApi.isItemPurchased synchronously on the calling thread.
            ApiXmlResult apiResult = WebApi.isItemPurchased(context, accessToken, itemCode);
            switch (apiResult.getResultCode()) {
                case RESULT_OK:
                    ItemIsPurchasedResponse outputXmlInternal
                            = (ItemIsPurchasedResponse) apiResult.getResponse();
                    // Builds a new PurchaseInfo and stores it in the field in the same statement,
                    // then fills it. Readers see the new object even while its fields are still
                    // being set.
                    PurchaseInfo purchaseInfo = mPurchaseInfo = new PurchaseInfo();
                    purchaseInfo.purchased = outputXmlInternal.isPurchased();
                    purchaseInfo.serviceId = outputXmlInternal.getServiceId();
                    purchaseInfo.token = outputXmlInternal.getToken();
                    break;
                case HTTP_CLIENT_ERROR:
                    // A 401 breaks out with -7; every other client error falls through and returns
                    // -6 like the server and network cases.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == apiResult.getHttpResponseCode()) {
                        ret = -7;
                        break;
                    }
                    // FALL THROUGH
                case HTTP_SERVER_ERROR:
                case HTTP_OTHER_RESPONSE_CODE:
                case NETWORK_NOT_CONNECTED:
                      ret = -6;
                      break;
                case PARAMETER_ERROR:
                    ret = -5;
                    break;
                case ACCESS_TOKEN_ERROR:
                    ret = -7;
                    break;
                default:
                    ret = -1;
                    break;
            }
        }

        return ret;
    }

    /**
     * Message codes for mStartActivityHandler; each one selects the activity class and extras in
     * handleMessage.
     */
    private static final int HANDLER_MSG_GGEE_PURCHASE_START = 0;
    private static final int HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST = 1;
    private static final int HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE = 2;
    private static final int HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME = 3;
    private static final int HANDLER_MSG_GGEE_PURCHASE_START_COIN_SELECT = 4;
    private static final int HANDLER_MSG_GGEE_PURCHASE_START_COIN_CHARGE = 5;
    private static final int HANDLER_MSG_GGEE_PURCHASE_SHOW_TERMS = 6;
    private static final int HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME_AMAZON = 7;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that created this manager, and handleMessage runs on that thread.
     */
    private Handler mStartActivityHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            RuntimeLog.logDebug("mStartActivityHandler handleMessage()");

            RuntimeLog.logDebug("startPurchaseActivity() type:" + msg.what);

            Intent intent = new Intent();
            // These extras are added for every screen type before the switch; some cases later
            // replace them with case-specific values under the same key.
            intent.putExtra("accessToken", accessToken);
            intent.putExtra("serviceId", ServiceFacade.getInstance().getServiceId());
            // rootDirがnullの場合は相対パスの設定と同じ
            String dir = iconDir;
            // With rootDir "/r", an app ID of "a" and iconDir "icons", dir becomes "/r/a/icons/".
            // An iconDir of "/icons/" gives "/r/a/icons/" as well. With a null rootDir, iconDir is
            // passed on unchanged.
            if(rootDir != null) {
                String rootDir_appId = rootDir + "/" + ServiceFacade.getInstance().getAppId();
                if(iconDir.startsWith("/")) {
                    dir = rootDir_appId + iconDir;
                } else {
                    dir = rootDir_appId + "/" + iconDir;
                }
                if(iconDir.endsWith("/") == false) {
                    dir = dir + "/";
                }
            }
            intent.putExtra("iconDir", dir);
            // The social-game cases later put this.appId under the same key, which replaces this
            // ServiceFacade value.
            intent.putExtra("appId", ServiceFacade.getInstance().getAppId());
            if("portrait".equals(mOrientation)) {
                intent.putExtra("isOrientationPortrait", true);
            } else {
                intent.putExtra("isOrientationPortrait", false);
            }

            try {
                switch (msg.what) {
                    case HANDLER_MSG_GGEE_PURCHASE_START:{
                        RuntimeLog.logDebug("HANDLER_MSG_GGEE_PURCHASE_START");

                        intent.setClassName(context, "com.norratro.purchase.ItemListActivity");
                        break;
                    }
                    case HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST: {
                        RuntimeLog.logDebug("HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST");

                        intent.setClassName(context, "com.norratro.purchase.ItemListActivity");
                        intent.putExtra("itemListJson", itemListJson);
                        break;
                    }
                    case HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE: {
                        RuntimeLog.logDebug("HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE");

                        intent.setClassName(context, "com.norratro.purchase.ItemInfoActivity");
                        intent.putExtra("itemCode", mItemCode);
                        break;
                    }
                    case HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME: {
                        RuntimeLog.logDebug("HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME");

                        intent.setClassName(context, "com.norratro.purchase.InAppBillingV3Activity");
                        intent.putExtra("paymentId", mPaymentId);
                        intent.putExtra("coinId", mCoinId);
                        intent.putExtra("settlementType", mSettlementType);
                        // Adds isSocial=true only for the in-app billing social screen; the Amazon
                        // social case does not send this flag.
                        intent.putExtra("appId", appId);
                        intent.putExtra("isSocial", true);
                        break;
                    }
                    case HANDLER_MSG_GGEE_PURCHASE_START_COIN_SELECT: {
                        RuntimeLog.logDebug("HANDLER_MSG_GGEE_PURCHASE_START_COIN_SELECT");

                        intent.setClassName(context, "com.norratro.purchase.ChargeCoinActivity");
                        intent.putExtra("itemCode", mItemCode);
                        intent.putExtra("coinBalance", mCoinBalance);
                        intent.putExtra("isChaegeCoinOnly", true);
                        break;
                    }
                    case HANDLER_MSG_GGEE_PURCHASE_START_COIN_CHARGE: {
                        RuntimeLog.logDebug("HANDLER_MSG_GGEE_PURCHASE_START_COIN_CHARGE mSettlementType:" + mSettlementType);

                        // "8" selects in-app billing, "D" selects Amazon, and any other non-null
                        // value selects the web payment screen.
                        if(mSettlementType.equals("8")) { // InAppBilling
                            intent.setClassName(context, "com.norratro.purchase.InAppBillingV3Activity");
                        } else if(mSettlementType.equals("D")) { // AmazonIAP
                            intent.setClassName(context, "com.norratro.purchase.AmazonPurchaseActivity");
                        } else { // Web決済
                            intent.setClassName(context, "com.norratro.purchase.WebPurchaseActivity");
                        }
                        intent.putExtra("coinId", mCoinId);
                        intent.putExtra("settlementType", mSettlementType);
                        intent.putExtra("isChaegeCoinOnly", true);
                        break;
                    }
                    case HANDLER_MSG_GGEE_PURCHASE_SHOW_TERMS: {

                        RuntimeLog.logDebug("HANDLER_MSG_GGEE_PURCHASE_SHOW_TERMS");
                        intent.setClassName(context, "com.norratro.purchase.TermsActivity");
                        break;
                    }
                    case HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME_AMAZON: {
                        RuntimeLog.logDebug("HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME_AMAZON");

                        intent.setClassName(context, "com.norratro.purchase.SocialAmazonPurchaseActivity");
                        intent.putExtra("paymentId", mPaymentId);
                        intent.putExtra("coinId", mCoinId);
                        intent.putExtra("settlementType", mSettlementType);
                        intent.putExtra("appId", appId);
                        break;
                    }
                }

                // 課金画面の起動
                activity.startActivityForResult(intent, requestCode);
                RuntimeLog.logVerbose("startActivityForResult");

            } catch (Exception e) {
                // When the screen cannot be started, the waiter is released with false, and the
                // blocked screen method returns the -1 left by the reset.
                RuntimeLog.logError("startPurchaseActivity e:" + e.toString());

                if (activityWaiter != null) {
                    activityWaiter.signal(false);
                }
            }
        }
    };

    /**
     * Coin ID and settlement type for the coin and social screens; both are reset to -1 and ""
     * before each operation.
     */
    String mSettlementType;
    int mCoinId;
    /**
     * Set by the coin-only flows. onActivityResult then treats RESULT_OK as success even when no
     * item code is set.
     */
    private boolean mIsChargeCoinOnly = false;

    /** WebAPI応答データ. */
    private PurchaseApiResult mWebAPIOutput = null;

    /**
     * 決済方法とコインIDを指定してコイン購入を起動 (purchaseStartCoinSelect)
     *
     * @param accessToken
     * @param settlementType
     * @param coinId
     * @return
     */
    public final int startCoinSelectWithOption(String accessToken, String settlementType, int coinId) {
        // Rejects an empty token, an empty settlement type or a negative coin ID with -5. On valid
        // input it opens the single-coin charge screen and returns the code from onActivityResult.
        int ret = 0;

        RuntimeLog.logDebug("purchaseStartCoinSelect() accessToken:" + accessToken + " purchaseOption:" + settlementType + " coinId:" + coinId);

        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else if (settlementType == null || settlementType.length() == 0) {
            ret = -5;
        } else if (coinId < 0) {
            ret = -5;
        } else {
            clearPurchaseParams2();

            // Must be set after clearPurchaseParams2, because the reset would otherwise set it
            // back to false.
            mIsChargeCoinOnly = true;
            RuntimeLog.logDebug("purchaseStartCoinSelect() mIsChargeCoinOnly:" + mIsChargeCoinOnly);

            this.accessToken = accessToken;
            mSettlementType = settlementType;
            mCoinId = coinId;

            // 選択されたコインIDで単独課金フレームを開く
            mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_COIN_CHARGE);

            waitActivityResult2();

            return mReturnCode;

        }

        RuntimeLog.logDebug("purchaseStartCoinSelect ret:" + ret);

        return ret;
    }

    /**
     * 課金アイテム・コイン状態のセット
     *
     * @param accessToken
     * @param itemCode
     * @param iconDir
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int startSetItemCode(String accessToken, String itemCode, String iconDir) {
        // Opens the item info screen for a single item code and blocks until onActivityResult has
        // set mReturnCode. All three arguments must be non-empty.
        int ret = 0;

        RuntimeLog.logVerbose("purchaseStartSetItemCode()");

        if (accessToken == null || accessToken.length() == 0) {
            RuntimeLog.logDebug("accessToken is empty.");
            ret = -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            RuntimeLog.logDebug("itemList is empty.");
            ret = -5;
        } else if (iconDir == null || iconDir.length() == 0) {
            RuntimeLog.logDebug("iconDir is empty.");
            ret = -5;
        } else {
            clearPurchaseParams2();

            this.accessToken = accessToken;
            mItemCode = itemCode;
            this.iconDir = iconDir;

            // The message is posted before the wait so the handler can launch the screen while
            // this thread is blocked. The handler runs on a different thread from the caller,
            // otherwise it could not process the message while the caller waits.
            mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE);

            waitActivityResult2();

            return mReturnCode;
        }

        return ret;
    }

    /**
     * 決済情報の取得
     *
     * @param accessToken
     * @param itemCode
     * @param totalAmount
     * @param type 0または1
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int requestPurchaseOutput(String accessToken, String itemCode, String totalAmount, int type) {
        // Requires a non-empty token and item code and a type of 0 or 1; type 1 is passed to
        // WebApi as true and type 0 as false. A null or empty totalAmount is not rejected.
        int ret = 0;

        if (accessToken == null || accessToken.length() == 0) {
            ret =  -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            ret =  -5;
        } else if (type != 0 && 1 != type) {
            ret = -5;
        } else {
            purchaseOutput = "";

            ApiXmlResult apiResult = WebApi.getItemPaymentHistory(context, accessToken, itemCode, totalAmount, type == 1);
            switch (apiResult.getResultCode()) {
                case RESULT_OK: {
                    purchaseOutput = apiResult.getResponseBody();
                    ret = 0;
                    break;
                }
                case PARAMETER_ERROR: {
                    ret = -5;
                    break;
                }
                case NETWORK_NOT_CONNECTED:
                case HTTP_SERVER_ERROR:
                case HTTP_OTHER_RESPONSE_CODE:
                {
                    ret = -6;
                    break;
                }
                // Unlike handleApiReturnCode, server error codes are not mapped here; a JSON error
                // always returns -1.
                case JSON_RESULT_ERROR: {
                    ret = -1;
                    break;
                }
                case ACCESS_TOKEN_ERROR: {
                    ret = -7;
                    break;
                }
                case HTTP_CLIENT_ERROR: {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == apiResult.getHttpResponseCode()) {
                        ret = -7;
                    } else {
                        ret = -6;
                    }
                    break;
                }
                default:
                    ret = -1;
                    break;
            }
        }

        return ret;
    }

    /**
     * 課金画面から戻ってきたときに呼び出すﾒｿｯﾄﾞ
     * 課金結果とエラーコードから、適切なエラー値をmReturnCodeに設定する.
     */
    public final void onActivityResult(int requestCode, Intent data) {
        // Converts the static outcome into mReturnCode and releases the waiting screen method. The
        // requestCode and data parameters are not read.
        RuntimeLog.logDebug("mPurchaseResult=" + mPurchaseResult);
        RuntimeLog.logDebug(String.format("mPurchaseErrorCode=0x%1$x", mPurchaseErrorCode));

        if (mPurchaseResult == PurchaseResult.RESULT_OK) {
            // RESULT_OK counts as 0 only for coin-only flows or when an item code is set; an item
            // flow with no item code gives -9.
            if (mIsChargeCoinOnly  || mItemCode.length() != 0) {
                mReturnCode = 0;
            } else {
                mReturnCode = -9;
            }
        } else if ((mPurchaseResult == PurchaseResult.UNKNOWN) && (mPurchaseErrorCode == 0)) {
            // An unknown result with no error code gives the generic -32768.
            mReturnCode = -32768;
        } else if (mPurchaseErrorCode == 0) {
            RuntimeLog.logDebug("mError=GGEE_ERROR_CANCEL");

            // No error code with a non-OK result counts as a user cancel.
            mReturnCode = -9;
        } else if ((mPurchaseErrorCode & ~0xffff) == 2142240768) {
            RuntimeLog.logVerbose("mError=GGEE_ERROR_BAD_ARGUMENT");
            // The mask keeps only the upper 16 bits, so every error code in this family maps to -5
            // whatever its lower 16 bits are.
            mReturnCode = -5;
        } else if ((mPurchaseErrorCode & ~0xffff) == 2146435072) {
            RuntimeLog.logVerbose("mError=GGEE_ERROR_NETWORK");
            // Same upper-16-bit test as above against a different family, mapped to -6.
            mReturnCode = -6;
        } else if(mPurchaseErrorCode == 2145386502) {
            // These two exact codes are treated as cancels, -9, and are checked only after the two
            // family tests above.
            mReturnCode = -9;
        } else if(mPurchaseErrorCode == 2141192197) {
            mReturnCode = -9;
        } else {
            RuntimeLog.logVerbose("mError=GGEE_ERROR_UNKWON");
            // Any remaining non-zero error code gives -32768.
            mReturnCode = -32768;
        }

        if (activityWaiter != null) {
            // Signals true to end the wait in waitActivityResult2. If no screen method is waiting,
            // the mapped code simply stays in mReturnCode.
            activityWaiter.signal(true);
        }
    }

    /**
     * 　終了通知
     *
     * @param listener2
     */
    public final void setListener(PurchaseListener listener2) {
        // This listener receives messages from the recovery callback; null disables them.
        this.listener = listener2;
    }

    /**
     * 課金画面の起動
     *
     * @param accessToken
     * @param iconDir アイコンのディレクトリ
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int startPurchase(String accessToken, String iconDir) {
        // Opens the item list screen without a preset list and returns the code from
        // onActivityResult, or -5 for an empty token or iconDir.
        int ret = 0;
        RuntimeLog.logVerbose("purchaseStart()");

        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
            RuntimeLog.logVerbose("accessToken is empty.");
        } else if (iconDir == null || iconDir.length() == 0) {
            ret = -5;
            RuntimeLog.logVerbose("iconDir is empty.");
        } else {
            // The reset runs only after validation here, so invalid input leaves the previous
            // state as it was.
            clearPurchaseParams2();

            this.accessToken = accessToken;
            this.iconDir = iconDir;

            RuntimeLog.logVerbose("mIconDir=" + this.iconDir);

            // ｱｸﾃｨﾋﾞﾃｨの立ち上げ
            mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START);
            // 立ち上げたｱｸﾃｨﾋﾞﾃｨの終了を待つ
            waitActivityResult2();

            return mReturnCode;
        }
        return ret;
    }

    /**
     * purchaseStartSetItemList : 課金アイテムリストのセット
     *
     * @param accessToken
     * @param itemList
     * @param iconDir
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int startSetItemList(String accessToken, String itemList, String iconDir) {
        // Same as startPurchase, but the handler also passes the item list JSON to the list
        // screen.
        int ret = 0;

        RuntimeLog.logVerbose("purchaseStartSetItemList()");

        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
            RuntimeLog.logDebug("accessToken is empty.");
        } else if (itemList == null || itemList.length() == 0) {
            ret = -5;
            RuntimeLog.logDebug("itemList is empty.");
        } else if (iconDir == null || iconDir.length() == 0) {
            ret = -5;
            RuntimeLog.logDebug("iconDir is empty.");
        } else {
            clearPurchaseParams2();

            this.accessToken = accessToken;
            this.itemListJson = itemList;
            this.iconDir = iconDir;

            mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST);

            waitActivityResult2();

            return mReturnCode;
        }

        return ret;
    }

    /**
     * リクエストコードをデフォルトに設定.
     * @param requestCode 使用しない
     */
    public final void useDefaultRequestCode(int requestCode) {
        // The argument is ignored; requestCode always becomes the fixed constant shown. Until this
        // is called, requestCode is 0.
        this.requestCode = 65542;
    }

    public final int startCoinSelectByItem(String accessToken, String itemCode) {
        // Fetches the coin balance first, then opens the coin selection screen for the item and
        // blocks until onActivityResult has set mReturnCode.
        RuntimeLog.logDebug("purchaseStartCoinSelect() accessToken:" + accessToken + " itemCode:" + itemCode);

        int ret = 0;

        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            ret = -5;
        } else {
            String coinBalance;

            // コイン残高取得
            ret = getUserCoinBalance(accessToken);
            // The balance must be read here, before the next clearPurchaseParams2 call sets
            // mWebAPIOutput to null. A failed balance lookup still opens the screen, with an empty
            // balance.
            if (ret == 0) {
                coinBalance = mWebAPIOutput.coinBalance;
            } else {
                coinBalance = "";
            }

            clearPurchaseParams2();

            mIsChargeCoinOnly = true;
            RuntimeLog.logDebug("purchaseStartCoinSelect() mIsChargeCoinOnly:" + mIsChargeCoinOnly);

            this.accessToken = accessToken;
            mItemCode = itemCode;
            mCoinBalance = coinBalance;

            // コイン選択フレームを開く
            mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_COIN_SELECT);

            waitActivityResult2();

            // The balance lookup's error code is not returned; only the screen outcome is.
            return mReturnCode;
        }

        RuntimeLog.logDebug("purchaseStartCoinSelect ret:" + ret);

        return ret;
    }

    /**
     * 課金完了通知
     *
     * @param accessToken
     * @param itemCode
     * @param paymentId
     * @return
     */
    public final int completeItemPurchase(String accessToken, String itemCode, String paymentId) {
        // Reports a finished item purchase to the server and returns the code from
        // handleApiReturnCode, or -5 for any empty argument.
        int ret = 0;

        // The reset runs before validation, so even a call rejected with -5 clears the shared
        // state.
        clearPurchaseParams2();

        // 引数チェック
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            ret = -5;
        } else if (paymentId == null || paymentId.length() == 0) {
            ret = -5;
        } else {
            // WebAPI呼び出し
            ApiResult apiResult = WebApi.completePurchaseItemPurchase(context, accessToken, itemCode, paymentId);
            ret = handleApiReturnCode(apiResult);

            try {
                if (ResultCode.RESULT_OK == apiResult.getResultCode()) {
                    PurchaseItemPurchaseCompleteResponse outputInternal = (PurchaseItemPurchaseCompleteResponse) apiResult.getResponse();

                    ShopCoinInfo shopCoinInfo = outputInternal.getShopCoinInfo();

                    // Tracking is skipped when the coin count is 0. Any exception from reading the
                    // response or tracking is logged and does not change ret.
                    if (shopCoinInfo.getCoinCount() != 0) {
                        TrackerFacade.trackPurchaseItem(shopCoinInfo.getCoinName(), itemCode,
                                CoinQuantityParser.parse(shopCoinInfo.getCoinPrice()), shopCoinInfo
                                        .getCoinCount(), paymentId);
                    }
                }
            } catch (Exception e) {
                RuntimeLog.logErrorWithThrowable("purchaseCompleteItemPurchase error", e);
            }
        }

        return ret;
    }

    /**
     * 課金アイテムリストの取得
     *
     * @param accessToken
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int getItemList(String accessToken) {
        // Fetches the item list. On success the raw body becomes readable through
        // getPurchaseWebApiOutputBody; on failure that getter returns "".
        int ret = 0;

        clearPurchaseParams2();

        // 引数チェック
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else {
            // WebAPI呼び出し
            ApiResult apiResult = WebApi.getItemList(context, accessToken);
            ret = handleApiReturnCode(apiResult);

            // mWebAPIOutput is set only on success, so after a failure the getters fall back to
            // their empty defaults.
            if (ret == 0) {
                // 戻り値をセット
                mWebAPIOutput = new PurchaseApiResult();
                mWebAPIOutput.output = apiResult.getResponseBody();
            }
        }

        RuntimeLog.logDebug("purchaseGetItemList() ret:" + ret);

        return ret;
    }

    /**
     * 課金アイテム情報取得
     *
     * @param accessToken
     * @param itemCode
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int getItemInfo(String accessToken, String itemCode) {
        // Same pattern as getItemList for a single item; an empty item code returns -5 before any
        // network call.
        int ret = 0;

        clearPurchaseParams2();

        // 引数チェック
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            ret = -5;
        } else {
            // WebAPI呼び出し
            ApiResult apiResult = WebApi.getItemInfo(context, accessToken, itemCode);
            ret = handleApiReturnCode(apiResult);

            if (ret == 0) {
                // 戻り値をセット
                mWebAPIOutput = new PurchaseApiResult();
                mWebAPIOutput.output = apiResult.getResponseBody();
                RuntimeLog.logDebug("purchaseGetItemInfo() mWebAPIOutput.output:"
                        + mWebAPIOutput.output);
            }
        }
        RuntimeLog.logDebug("purchaseGetItemInfo ret:" + ret);

        return ret;
    }

    /**
     * コインリストの取得
     *
     * @param accessToken
     * @param itemCode
     * @param purchaseOption
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int getCoinList(String accessToken, String itemCode, String purchaseOption) {
        // Fetches the coin list for an item and purchase option; all three arguments must be
        // non-empty.
        int ret = 0;

        clearPurchaseParams2();

        // 引数チェック
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            ret = -5;
        } else if (purchaseOption == null || purchaseOption.length() == 0) {
            ret = -5;
        } else {
            // WebAPI呼び出し
            ApiResult apiResult = WebApi.getCoinList(context, accessToken, itemCode, purchaseOption);
            ret = handleApiReturnCode(apiResult);

            if (ret == 0) {
                // 戻り値をセット
                mWebAPIOutput = new PurchaseApiResult();
                mWebAPIOutput.output = apiResult.getResponseBody();
                RuntimeLog.logDebug("purchaseGetCoinList() mWebAPIOutput.output:" + mWebAPIOutput.output);
            }
        }

        RuntimeLog.logDebug("purchaseGetCoinList() ret:" + ret);

        return ret;
    }

    /**
     * 決済情報取得
     * @return
     */
    public final String getPurchaseOutput() {
        // Returns "" for both a null and an empty body, so callers never receive null.
        return purchaseOutput != null && purchaseOutput.length() != 0 ? purchaseOutput : "";
    }

    /**
     * 通貨残高取得
     *
     * @param accessToken
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int getUserCoinBalance(String accessToken) {
        // On success the balance string is stored for getPurchaseWebApiOutputCoinBalance.
        // startCoinSelectByItem reads it from mWebAPIOutput right after this call.
        int ret = 0;

        clearPurchaseParams2();

        // 引数チェック
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else {
            // WebAPI呼び出し
            ApiResult apiResult = WebApi.getUserCoinBalance(context, accessToken);
            ret = handleApiReturnCode(apiResult);

            if (ret == 0) {
                // 戻り値をセット
                mWebAPIOutput = new PurchaseApiResult();
                mWebAPIOutput.coinBalance = ((UserGetCoinBalanceResponse) apiResult
                        .getResponse()).getCoinBalance();

                RuntimeLog.logDebug("purchaseGetUserCoinBalance() mWebAPIOutput.coinBalance:" + mWebAPIOutput.coinBalance);
            }
        }

        RuntimeLog.logDebug("purchaseGetUserCoinBalance() ret:" + ret);

        return ret;
    }

    /**
     * 課金処理開始通知
     * 
     * @param accessToken
     * @param itemCode
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int startItemPurchase(String accessToken, String itemCode) {
        // Tells the server an item purchase is starting and stores the returned charge type, which
        // getPurchaseWebApiOutputCoinStatus then reports.
        int ret = 0;

        clearPurchaseParams2();

        // 引数チェック
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            ret = -5;
        } else {
            // WebAPI呼び出し
            ApiResult apiResult = WebApi.startCoinPurchase(context, accessToken, itemCode);
            ret = handleApiReturnCode(apiResult);

            if (ret == 0) {
                // 戻り値をセット
                mWebAPIOutput = new PurchaseApiResult();
                mWebAPIOutput.coinStatus = ((PurchaseCoinStartResponse) apiResult
                        .getResponse()).getChargeType();

                RuntimeLog.logDebug("purchaseStartItemPurchase() mWebAPIOutput.coinStatus:" + mWebAPIOutput.coinStatus);
            }
        }

        RuntimeLog.logDebug("purchaseStartItemPurchase() ret:" + ret);

        return ret;
    }

    /**
     * 購入状態取得時のトークン
     *
     * @return トークン
     */
    public final String getPurchaseToken() {
        // Returns "" until a loadPurchaseStatus call has succeeded; after that it returns the
        // token from the last successful call.
        return mPurchaseInfo != null ? mPurchaseInfo.token : "";
    }

    /**
     * 課金ｵﾌﾟｼｮﾝの取得
     *
     * @param accessToken
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int getPurchaseOption(String accessToken) {
        // Fetches the available purchase options and keeps the raw body for
        // getPurchaseWebApiOutputBody.
        int ret = 0;

        clearPurchaseParams2();

        // 引数チェック
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else {
            // WebAPI呼び出し
            ApiResult apiResult = WebApi.getPurchaseOptions(context, accessToken);
            ret = handleApiReturnCode(apiResult);

            if (ret == 0) {
                // 戻り値をセット
                mWebAPIOutput = new PurchaseApiResult();

                mWebAPIOutput.output = apiResult
                        .getResponseBody();

                RuntimeLog
                        .logDebug("purchaseGetPurchaseOption() mWebAPIOutput.output:"
                                + mWebAPIOutput.output);
            }
        }

        RuntimeLog.logDebug("purchaseGetPurchaseOption() ret:" + ret);

        return ret;
    }

    /**
     * paymentId取得
     *
     * @param accessToken
     * @param itemCode
     * @return 0:成功, 負:エラー（詳細はDocumentを参照）
     */
    public final int getPaymentIdFromServer(String accessToken, String itemCode) {
        // Asks the server for a payment ID for the item. It is stored only in mWebAPIOutput, not
        // in the static mPaymentId.
        int ret = 0;

        clearPurchaseParams2();

        // 引数チェック
        if (accessToken == null || accessToken.length() == 0) {
            ret = -5;
        } else if (itemCode == null || itemCode.length() == 0) {
            ret = -5;
        } else {
            // WebAPI呼び出し
            ApiResult apiResult = WebApi.getItemPaymentId(context, accessToken, itemCode);
            ret = handleApiReturnCode(apiResult);

            if (ret == 0) {
                // 戻り値をセット
                mWebAPIOutput = new PurchaseApiResult();

                mWebAPIOutput.paymentId = ((ItemGetPaymentIdResponse) apiResult
                        .getResponse()).getPaymentId();

                RuntimeLog
                        .logDebug("purchaseGetPaymentId() mWebAPIOutput.paymentId:"
                                + mWebAPIOutput.paymentId);
            }
        }

        RuntimeLog.logDebug("purchaseGetPaymentId() ret:" + ret);

        return ret;
    }

    public final String getPurchaseServiceId() {
        // Like getPurchaseToken, this reads the last successful loadPurchaseStatus and returns ""
        // before one exists.
        return (mPurchaseInfo != null ? mPurchaseInfo.serviceId : "");
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final boolean isPurchased() {
        // Returns false until a status lookup has succeeded.
        return mPurchaseInfo != null ? mPurchaseInfo.purchased : false;
    }

    /**
     * 利用規約画面の起動
     */
    public final void showTerms() {
        // Opens the terms screen and waits like the other screen methods. The value
        // onActivityResult stores is not returned.
        RuntimeLog.logDebug("purchaseShowTerms()");
        clearPurchaseParams2();
        mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_SHOW_TERMS);

        waitActivityResult2();
    }

    /**
     * WebAPI応答データ取得
     * @return
     */
    public final String getPurchaseWebApiOutputBody() {
        // Returns "" when no successful call has stored a body or the body is empty.
        String ret = "";
        if (mWebAPIOutput != null && mWebAPIOutput.output != null
                && mWebAPIOutput.output.length() != 0) {
            ret = mWebAPIOutput.output;
        }
        RuntimeLog.logDebug("getPurchaseWebAPIOutputBody() ret:" + ret);
        return ret;
    }

    /**
     * WebAPI応答データ取得
     * @return
     */
    public final String getPurchaseWebApiOutputCoinBalance() {
        String ret = "";
        if (mWebAPIOutput != null && mWebAPIOutput.coinBalance != null && mWebAPIOutput.coinBalance.length() != 0) {
            ret = mWebAPIOutput.coinBalance;
        }
        RuntimeLog.logDebug("getPurchaseWebAPIOutputCoinBalance() ret:" + ret);
        return ret;
    }

    /**
     * WebAPI応答データ取得
     * @return
     */
    public final int getPurchaseWebApiOutputCoinStatus() {
        // -1 means no successful call has stored data. After any other successful call, coinStatus
        // holds whatever default PurchaseApiResult gives it.
        int ret = -1;
        if (mWebAPIOutput != null) {
            ret = mWebAPIOutput.coinStatus;
        }
        RuntimeLog.logDebug("getPurchaseWebAPIOutputCoinStatus() ret:" + ret);
        return ret;
    }

    /**
     * WebAPI応答データ取得
     * @return
     */
    public final String getPurchaseWebApiOutputPaymentId() {
        String ret = "";
        if (mWebAPIOutput != null && mWebAPIOutput.paymentId != null && mWebAPIOutput.paymentId.length() != 0) {
            ret = mWebAPIOutput.paymentId;
        }
        RuntimeLog.logDebug("getPurchaseWebAPIOutputPaymentId() ret:" + ret);
        return ret;
    }

    /**
     * Passed to PurchaseRecovery on every reset. It forwards each recovery message to the listener
     * current at that moment and drops the message if none is set.
     */
    private RecoveryListener callback = new RecoveryListener() {
        @Override
        public final void onResult(String message) {
            if(listener != null) {
                listener.onPurchaseCompleted(message);
            }
        }
    };
}
