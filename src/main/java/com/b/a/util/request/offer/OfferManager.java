package com.b.a.util.request.offer;

import com.b.a.util.request.AbstractRequest;
import com.b.a.util.request.ApiRequest;
import com.offerwall.sdk.util.request.RequestResult;
import com.b.a.util.request.RequestStatus;

import java.util.HashSet;
import java.util.Set;

public class OfferManager extends AbstractRequest implements OfferCallback {

    private static OfferResponse cachedResponse;
    private static Set pendingCallbacks;
    private static String cacheKey = null;
    private static boolean loading = false;
    private static ApiRequest cachedItem;

    private OfferCallback callback;

    protected OfferManager() {
        super(null, null, null, null);
    }
    
    public static void whenLoaded(final OfferCallback cb) {
        if (cachedResponse != null) {
            cb.onResponse(cachedResponse);
        } else if (loading) {
            if (pendingCallbacks == null) {
                pendingCallbacks = new HashSet();
            }
            pendingCallbacks.add(cb);
        } else {
            if (cachedItem != null) {
                cb.onItem(cachedItem);
            }
        }
    }

    @Override
    public void onResponse(OfferResponse r) {
        callback.onResponse(r);
    }

    @Override
    public void onItem(ApiRequest r) {
        callback.onItem(r);
    }

    /**
     * Handle the result of the request
     *
     * @param r the result object of the request
     */
    @Override
    public final void onComplete(final RequestResult r) {
        OfferResponse or = new OfferResponse();

        if (r.isNoConnection()) {
            or.setError(RequestStatus.ERROR_NO_INTERNET_CONNECTION);
        } else {
            or.setResponse(r.getStatusCode(), r.getBody(), r.getSignature());
        }
        or.setCallback(this);
        or.handleResponse(tag);
    }

}
