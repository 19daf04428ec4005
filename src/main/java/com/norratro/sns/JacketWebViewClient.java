/*
 * Routes navigation for a JacketView's WebView on top of WebViewCacheClient. URLs with an empty
 * host stay in the WebView. Schemes other than http(s) and file go to the system as a view intent,
 * and the rest go to the cache client. Form resubmissions are always resent. Load errors that the
 * base class does not retry flag the JacketView and swap in a bundled error page.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import com.norratro.utils.WebViewCacheClient;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

public class JacketWebViewClient extends WebViewCacheClient {

    final JacketView jacketView;

    private Context context;

    public JacketWebViewClient(JacketView jacketView, Context c) {
        super();
        this.jacketView = jacketView;
        this.context = c;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean ret = true;
        String host = Uri.parse(url).getHost();
        
        // A host that is present but empty returns false, so the WebView loads the URL itself
        // without consulting the cache client.
        if (host != null && 0 == host.length()) {
            return false;
        }

        // The http prefix also matches https. Any other scheme is offered to other apps as
        // ACTION_VIEW. A failure to start an activity is ignored, and the URL is still reported as
        // handled.
        if (!url.startsWith("http") && !url.startsWith("file")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
            }
            ret = true;
        } else {
            ret = super.shouldOverrideUrlLoading(view, url);
        }
        return ret;

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        RuntimeLog.logDebug("onFormResubmission view:"+view
                + " dontResend:"+dontResend + " resend:"+resend);
        // Always answers a resubmission prompt by resending the form data.
        resend.sendToTarget();

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // reloadOnError decides first. Only when it does not retry is the error state set and the
        // error asset loaded, with its %locale% segment filled in by TrackingParams.
        if (!reloadOnError(view, errorCode)) {

            jacketView.setReceivedError(true);

            String errorUri = TrackingParams.replaceLocale(jacketView.getContext(),
                    "file:///android_asset/ggee/jacket/%locale%/view/error.html");
            view.loadUrl(errorUri);
        }
    }

}
