/*
 * Holds one WebViewBase together with its loading state: readiness, load and failure flags, the
 * last error code, progress, size hints, a tick counter, and title, error page and base URL
 * strings. The constructor starts them at false, zero and empty strings, and getWebView hands out
 * the view typed as a plain WebView. The package-private fields are open to code in the same
 * package.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.webkit.WebView;

import com.norratro.utils.android.WebViewBase;

/***************************************************************************************************
 * class  WebViewHolder
 * @brief WebView とその状態を保持する
 ***************************************************************************************************
 */
final class WebViewHolder {
    
    /** WebViewLayout */
    final WebViewLayout launcher;       
    private WebViewBase webView;
    
    boolean ready;
    boolean loading;
    boolean failed;
    
    int lastErrorCode;
    int progress;

    private int widthHint;
    private int heightHint;
    private int tick;
    
    String title;
    String errorPageHtml;
    String baseUrl;
    
    /**
     * コンストラクタ
     * @param context
     */
    public WebViewHolder(WebViewLayout launcher, Context context) {
        this.launcher = launcher;
        ready = false;
        loading = false;
        failed = false;
        lastErrorCode = 0;
        progress = 0;
        widthHint = 0;
        heightHint = 0;
        tick = 0;
        webView = new WebViewBase(context);
        title = "";
        errorPageHtml = "";
        baseUrl = "";
    }

    
    /**
     * WebViewを返す
     * @return
     */
    public final WebView getWebView() {
        return webView;
    }
    

}
