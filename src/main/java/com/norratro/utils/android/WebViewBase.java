/*
 * WebView subclass that only passes the context to WebView's constructor.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.webkit.WebView;

public class WebViewBase extends WebView {
    public WebViewBase(Context context) {
        super(context);
    }
}
