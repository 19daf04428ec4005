package com.b.a.util.request;

import android.content.Context;

import com.offerwall.sdk.util.PanelView;

public abstract class AbstractRequest implements RequestCallback {

    protected String tag;
    protected Context context;
    protected String url;
    protected PanelView parent;

    protected AbstractRequest(final Context context, final String url, final PanelView parent, final String tag) {
        this.context = context;
        this.url = url;
        this.parent = parent;
        this.tag = tag;
    }
}
