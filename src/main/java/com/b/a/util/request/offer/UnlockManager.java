/*
 * Keeps one process-wide load of the unlock offers in static state. start() clears the last batch
 * and error, marks loading and issues the request. The callback stores the batch or the error,
 * clears loading, and tells every queued listener once before emptying the queue. whenLoaded()
 * answers from that state at once, or queues the listener while a load runs.
 */
package com.b.a.util.request.offer;

import android.content.Context;

import com.b.a.util.request.ApiRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the unlock offers of the app from the offer server, and hands them as an OfferBatch to
 * each listener that asks: at once when loaded, else when the request ends.
 */
public final class UnlockManager {

    private static OfferBatch cachedBatch;
    private static ApiRequest cachedError;
    private static boolean loading = false;
    /**
     * Listeners waiting for the current load. Because this is a HashSet, a listener added twice is
     * called once, and the order of the calls is not fixed.
     */
    private static final Set pendingListeners = new HashSet();

    private UnlockManager() {
    }

    /**
     * Starts loading the unlock offers of the app for the user.
     *
     * @param secret the shared secret that signs the request and its answer
     */
    public static void start(final Context context, final String userId, final String appId, final String secret) {
        cachedBatch = null;
        cachedError = null;
        loading = true;
        OfferManager.request(context, "unlock", userId, appId, secret, new OfferCallback() {
            @Override
            public void onResponse(final OfferResponse r) {
                cachedBatch = new OfferBatch(r);
                loading = false;
                for (Object l : pendingListeners) {
                    ((OfferListener) l).onBatch(cachedBatch);
                }
                pendingListeners.clear();
            }

            @Override
            public void onError(final ApiRequest r) {
                cachedError = r;
                loading = false;
                for (Object l : pendingListeners) {
                    ((OfferListener) l).onError(r);
                }
                pendingListeners.clear();
            }
        });
    }

    public static void whenLoaded(final OfferListener l) {
        // A stored batch wins over a load in progress. Before any start() there is neither batch,
        // load nor error, so the listener gets no call and is not kept.
        if (cachedBatch != null) {
            l.onBatch(cachedBatch);
        } else if (loading) {
            pendingListeners.add(l);
        } else if (cachedError != null) {
            l.onError(cachedError);
        }
    }
}
