package com.b.a.util.request.offer;

import com.b.a.util.request.ApiRequest;

/**
 * A listener for offer callbacks.
 *
 */
public interface OfferListener {

    /**
     * Called when a batch of offers is ready.
     *
     * @param list the offerlist object.
     */
    void onBatch(final OfferBatch list);

    /**
     * Called when an offer item is ready.
     *
     * @param r the API response object.
     */
    void onError(final ApiRequest r);
}
