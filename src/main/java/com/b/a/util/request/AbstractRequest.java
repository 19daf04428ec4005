/*
 * Holds the context, request URL, panel and shared secret that a request callback needs.
 * Subclasses such as OfferManager set them once through the constructor and read them later.
 */
package com.b.a.util.request;

import android.content.Context;

import com.offerwall.sdk.util.PanelView;

public abstract class AbstractRequest implements RequestCallback {

    protected String secret;
    protected Context context;
    protected String url;
    protected PanelView parent;

    protected AbstractRequest(final Context context, final String url, final PanelView parent, final String secret) {
        this.context = context;
        this.url = url;
        this.parent = parent;
        this.secret = secret;
    }
}
