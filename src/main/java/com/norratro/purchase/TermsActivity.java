/*
 * Shows the purchase terms page in a web view. When the network is connected, it builds a query of
 * serviceId, lang and hni, attaches a JavaScript bridge and a TermsWebViewClient, and loads the
 * terms URL; otherwise it reports a network error and shows dialog 1001. In either case, an
 * isLimit extra makes it pre-set a RESULT_CANCELED result carrying isLimit=true.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.ResourceIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.config.RegionUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.TrackingParams;

public class TermsActivity extends PurchaseActivityBase {
    
    private static final String termsUrl = 
        RegionUrls.getInstance().getStoreUrl(2)
        + "game/"
        + "1.0.0/view/coin/redirectToTos.html";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme switch happens before setContentView, since a theme set after the layout is
        // inflated would not restyle it.
        if (ItemListActivity.isActive) {
            this.setTheme(ResourceIds.resourceId);
        }

        if(!isValidLaunch(savedInstanceState)) {
            RuntimeLog.logDebug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }

        setContentView(LayoutIds.terms);

        boolean networkConnected = TrackingParams.isNetworkConnected((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE));

        if (networkConnected) {
            Intent intent = getIntent();
            // serviceId is stored through setErrorType and read back by getErrorType for the
            // query; without the extra, the query uses whatever getErrorType already returns.
            if(intent.hasExtra("serviceId")) {
                setErrorType(intent.getIntExtra("serviceId", -1));
            }
            WebView webView = (WebView)findViewById(ViewIds.termsWebView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new TermsActivity$JsObj(this), "vividruntime");
            webView.setWebViewClient(new TermsWebViewClient(this, (byte) 0));
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // serviceid
            String postData = "serviceId=" + getErrorType();
            // lang
            final String langStr = getResources().getConfiguration().locale.toString();
            // The first two characters of the locale, e.g. en_US gives en.
            final String lang = langStr.substring(0, 2);
            postData += "&lang=" + lang;
            // hni
            TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            String hni = DeviceId.getImsi(manager).substring(0,6); // mcc+mnc対応
            postData += "&hni=" + hni;
            
            // The parameters go in the query string, e.g.
            // redirectToTos.html?serviceId=5&lang=en&hni=310260.
            final String purchaseTermsUrl = termsUrl + "?" + postData;

            RuntimeLog.logDebug("url=" +purchaseTermsUrl);
            webView.loadUrl(purchaseTermsUrl);

        } else {
            ErrorHelper.report(ErrorHelper.create(ErrorType.NETWORK_CONNECTION));
            // Only the error is reported and dialog 1001 shown; no page is loaded on this path.
            showDialog(1001);
        }
        
        Intent intent = getIntent();
        // This runs after either branch, so a limited launch returns RESULT_CANCELED with
        // isLimit=true unless a later setResult replaces it.
        boolean isLimit = intent.getBooleanExtra("isLimit", false);
        if (isLimit) {
            Intent i = new Intent();
            i.putExtra("isLimit", true);
            setResult(Activity.RESULT_CANCELED, i);
        }
    }

    @Override
    public String getPageName()
    {
        return "purchase/terms";
    }
}
