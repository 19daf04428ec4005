/*
 * Runs the social-game coin purchase flow. onCreate reads paymentId, appId and price from the
 * launching intent, copies the login session key into a store cookie, and POSTs the payment-info
 * form into a SocialPurchaseWebView. Page script actions arrive at the handler as messages: a
 * start message passes coinId, paymentId and appId to a new PurchaseManager, and close messages
 * finish the activity with or without a returnUrl result. When an activity result of RESULT_OK
 * arrives, onActivityResult POSTs the completion page and blocks the back key; finish and
 * onDestroy unblock it.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.SessionCookies;

import org.apache.http.util.EncodingUtils;

public class SocialWebPurchaseActivity extends PurchaseActivityBase {
    /**
     * Both form URLs are built once, when the class loads, from store URL entry 2 of RegionUrls.
     */
    private final static String paymentInfoUrl = 
        RegionUrls.getInstance().getStoreUrl(2)
        + "game/"
        + "1.0.0/view/coin/social/paymentInfoInput.html";
    private final static String purchaseCompleteUrl = 
        RegionUrls.getInstance().getStoreUrl(2)
        + "game/"
        + "1.0.0/view/coin/social/coinPurchaseComplete.html";

    private static final int DIALOG_ID_PURCHASE_ERROR = 1206;
    private SocialPurchaseWebView webView;
    /**
     * Cleared only after a RESULT_OK purchase result so the back key cannot leave the completion
     * page; set back to true in onCreate, finish and onDestroy.
     */
    private boolean backPressAllowed = true;
    PurchaseManager paymentHelper;
    /**
     * Filled from the intent in onCreate and reused by the start message and by
     * buildCommonPostData.
     */
    String paymentId;
    String appId;
    /**
     * Set from msg.arg1 by the start message and later posted to the completion page; it stays 0
     * if no start message has arrived.
     */
    int coinId;
    private String price;

    protected static final int HANDLER_TYPE_PURCHASE_START = 0x070002;
    protected static final int HANDLER_TYPE_PURCHASE_CLOSE = 0x070003;
    protected static final int HANDLER_TYPE_CLOSE = 0x070004;
    protected static final int HANDLER_TYPE_RETURN = 0x070005;
    
    /**
     * Built on the thread that constructs the activity, so calls coming from the JavaScript bridge
     * are handled on the UI thread.
     */
    private Handler handler = new Handler(){
        public final void handleMessage(Message msg){
            switch (msg.what) {
            case HANDLER_TYPE_PURCHASE_START:
                RuntimeLog.logDebug("mHandler() HANDLER_TYPE_PURCHASE_START coinid:" + msg.arg1);
                coinId = msg.arg1;
                paymentHelper = new PurchaseManager(getApplicationContext(), SocialWebPurchaseActivity.this, null, null);
                // Any requested orientation other than the portrait value, including an
                // unspecified one, is passed on as landscape.
                if(Configuration.ORIENTATION_PORTRAIT == getRequestedOrientation()) {
                    paymentHelper.setOrientation("portrait");
                } else {
                    paymentHelper.setOrientation("landscape");
                }
                // The service id from ServiceFacade chooses which of two code letters goes to
                // purchaseStartSocialGame2; only 12 selects D.
                if (ServiceFacade.getInstance().getServiceId() == 12) {
                    paymentHelper.purchaseStartSocialGame2(paymentId, coinId, "D", appId);
                } else {
                    paymentHelper.purchaseStartSocialGame2(paymentId, coinId, "8", appId);
                }
                break;
            case HANDLER_TYPE_PURCHASE_CLOSE:
                // msg.obj carries the URL from closePurchaseView, and RESULT_OK tells the caller
                // to go there through the returnUrl extra.
                String url = (String)msg.obj;
                RuntimeLog.logDebug("mHandler() HANDLER_TYPE_PURCHASE_CLOSE url:" + url);
                Intent intent = new Intent();
                intent.putExtra("returnUrl", url);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case HANDLER_TYPE_CLOSE:
                RuntimeLog.logDebug("mHandler() HANDLER_TYPE_CLOSE");
                finish();
                break;
            case HANDLER_TYPE_RETURN:
                RuntimeLog.logDebug("mHandler() HANDLER_TYPE_RETURN");
                // Uses the same returnUrl extra but RESULT_CANCELED, so the caller can tell this
                // exit apart from a purchase close.
                String resultUrl = (String)msg.obj;
                Intent resultIntent = new Intent();
                resultIntent.putExtra("returnUrl", resultUrl);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        switch(event.getKeyCode()){
        case KeyEvent.KEYCODE_BACK:
            // There is deliberately no break here: when back is allowed, it falls through to
            // default with every other key and goes to the normal dispatch; when blocked, the
            // event is reported as consumed.
            if(!backPressAllowed) {
                RuntimeLog.logDebug("KeyEvent.KEYCODE_BACK Neglect");
                consumed = true;
            }
        default:
            if(!consumed) {
                consumed = super.dispatchKeyEvent(event);
            }
            break;
        }
        return consumed;
    }
    
    @Override
    public void finish() {
        super.finish();
        RuntimeLog.logVerbose("finish()");
        // Reopens the back key whenever the activity leaves, whatever state the purchase left it
        // in.
        backPressAllowed = true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        RuntimeLog.logVerbose("onDestroy()");
        backPressAllowed = true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        RuntimeLog.logDebug("onStart()");
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        RuntimeLog.logDebug("onCreate()");

        // On an invalid launch, finish and return before any field or view is set up.
        if(!isValidLaunch(savedInstanceState)) {
            RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }
        
        // Intentからパラメータ設定を読み込み、必要な値を変数に持っておく。
        Intent intent = getIntent();
        paymentId = intent.getStringExtra("paymentId");
        appId = intent.getStringExtra("appId");
        price = intent.getStringExtra("price");
        setProductName(appId);
        RuntimeLog.logDebug("mPaymentId:" + paymentId + " mAppId:" + appId + " mPrice:" + price);

        backPressAllowed = true;
        
        // RelativeLayoutの配下にWebViewとProgressBarを追加、対応づける。
        RelativeLayout layout = new RelativeLayout(this);
        
        webView = new SocialPurchaseWebView(this);
        layout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        ProgressBar pr = new ProgressBar(this, null, android.R.attr.progressBarStyleLargeInverse);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(pr, lp);
        
        setContentView(layout);
        // Passing the activity handler routes bridge calls into the switch above; this runs before
        // postUrl so the bridge already exists when the page's script starts.
        webView.set(handler, appId, "portrait", ServiceFacade.getInstance().getServerAddress(), pr);
        
        // SessionKeyを付け替え
        final String STORE_URL = RegionUrls.getInstance().getStoreUrl(2) + "game/";
        // Returns the login session cookie for the server address as a name=value string.
        String loginSessionKey = SessionCookies.getKey(
                getApplicationContext(),
                ServiceFacade.getInstance().getServerAddress(), true, true);
        RuntimeLog.logDebug("getSessionKey() loginSessionKey acquired");

        // Only the part after the first '=' is kept and re-sent under the store cookie name, e.g.
        // sid=abc gives ryoma_app_store_session_key=abc; a string with no '=' makes index 1 throw
        // ArrayIndexOutOfBoundsException, and for sid=abc=x only abc is kept.
        String[] loginSessionKeys = loginSessionKey.split("=");
        String purchaseSessionKey = "ryoma_app_store_session_key" + "=" + loginSessionKeys[1];
        RuntimeLog.logDebug("getSessionKey() purchaseSessionKey created");
        // The cookie is set before postUrl so the store page request already carries the session.
        SessionCookies.setCookieValue(STORE_URL, purchaseSessionKey);
        
        // PaymentInfoInput.html
        final String postData = buildCommonPostData()
                    + "&serviceId=" + ServiceFacade.getInstance().getServiceId();
        RuntimeLog.logDebug("loadPaymentInfoInput() postData:" + postData);
        webView.postUrl(paymentInfoUrl, EncodingUtils.getBytes(postData, "BASE64"));
    }
    
    /**
     * Builds the fields shared by both POSTs in the order lang, hni, appId, paymentId, price,
     * concatenating values as they are, so a null field appears as the text null.
     */
    private String buildCommonPostData() {
        final String langStr = getResources().getConfiguration().locale.toString();
        // The first two characters of the locale, e.g. ja_JP gives ja.
        final String lang = langStr.substring(0, 2);
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The first six digits of the IMSI, e.g. 440101234567890 gives 440101.
        String hni = DeviceId.getImsi(manager).substring(0,6); // mcc+mnc対応

        String postData  = "lang=" + lang;
        postData += "&hni=" + hni;
        postData += "&appId=" + appId;
        postData += "&paymentId=" + paymentId;
        postData += "&price=" + price;
        return postData;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // Only resultCode is checked; requestCode is ignored, so any child activity's result is
        // handled the same way.
        switch(resultCode) {
            case Activity.RESULT_OK:
                RuntimeLog.logDebug("onActivityResult() resultCode:RESULT_OK");
                // Back is blocked before the completion page loads so the user stays on it.
                backPressAllowed = false;
                
                // mCoinIdをPOST
                final String postData = buildCommonPostData()
                                            + "&coinId=" + coinId;

                RuntimeLog.logDebug("loadCoinPurchaseComplete() postData:" + postData);
                                
                webView.postUrl(purchaseCompleteUrl, EncodingUtils.getBytes(postData, "BASE64"));
                break;
            case Activity.RESULT_CANCELED:
                RuntimeLog.logDebug("onActivityResult() resultCode:RESULT_CANCELED");
                break;
            // 1 is logged as FINISH_ALL and otherwise left alone, like a cancel.
            case 1:
                RuntimeLog.logDebug("onActivityResult() resultCode:CommonActivityResultCode.FINISH_ALL");
                break;
            default:
                RuntimeLog.logDebug("onActivityResult() resultCode:default");
                // Any other result code shows the purchase error dialog.
                showDialog(DIALOG_ID_PURCHASE_ERROR);
                break;
        }
    }

}
