package com.b.a.util.request.offer;

import com.b.a.util.request.ApiRequest;

/**
 * A callback for handling responses from the offer API call
 */
public interface OfferCallback {

    /**
     * Called on successful completion of the offer API call
     *
     * @param r the response object
     */
    void onResponse(OfferResponse r);

    /**
     * Called when the offer API call ends without loaded offers, for example
     * on an error
     *
     * @param r the response object
     */
    void onError(ApiRequest r);

}
