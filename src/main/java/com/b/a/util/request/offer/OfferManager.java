/*
 * Loads the offer list and shares it with many listeners through static state. start resets the
 * cache and issues a request. That request's callback fills cachedResponse or cachedError and
 * flushes the queued callbacks, while whenLoaded answers at once or queues. Each request is an
 * OfferManager instance that fetches in a BackgroundTask, wraps the result in an OfferResponse and
 * serves as its callback, forwarding to the callback it was built with.
 */
package com.b.a.util.request.offer;

import android.content.Context;

import com.b.a.util.Signer;
import com.b.a.util.request.AbstractRequest;
import com.b.a.util.request.ApiRequest;
import com.b.a.util.request.RequestResult;
import com.b.a.util.request.RequestStatus;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.BackgroundTask;
import com.norratro.utils.android.RuntimeLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class OfferManager extends AbstractRequest implements OfferCallback {

    /**
     * start clears both caches and sets loading. The load's callback later sets exactly one cache
     * and clears loading.
     */
    private static OfferResponse cachedResponse;
    /**
     * Created lazily by whenLoaded. Being a HashSet, it holds the same callback object only once,
     * and it is cleared after each flush.
     */
    private static Set pendingCallbacks;
    private static String cacheKey = null;
    private static boolean loading = false;
    private static ApiRequest cachedError;

    private OfferCallback callback;

    /**
     * Passes null for every base field, so such an instance has no URL or secret for fetch or
     * onComplete.
     */
    protected OfferManager() {
        super(null, null, null, null);
    }

    private OfferManager(final Context context, final String url, final String secret, final OfferCallback callback) {
        super(context, url, null, secret);
        this.callback = callback;
    }

    /**
     * Starts loading the offers of the app for the user; whenLoaded hands them out once the
     * answer is in and checked.
     *
     * @param secret the shared secret that signs the request and its answer
     */
    public static void start(final Context context, final String userId, final String appId, final String secret) {
        // Clearing both caches makes whenLoaded queue callers instead of answering with an earlier
        // load's result.
        cachedResponse = null;
        cachedError = null;
        loading = true;
        request(context, "coins", userId, appId, secret, new OfferCallback() {
            @Override
            public void onResponse(final OfferResponse r) {
                cachedResponse = r;
                loading = false;
                if (pendingCallbacks != null) {
                    for (Object cb : pendingCallbacks) {
                        ((OfferCallback) cb).onResponse(r);
                    }
                    // Clearing after the flush means each queued callback is told once. Later
                    // callers read cachedResponse directly.
                    pendingCallbacks.clear();
                }
            }

            @Override
            public void onError(final ApiRequest r) {
                cachedError = r;
                loading = false;
                if (pendingCallbacks != null) {
                    for (Object cb : pendingCallbacks) {
                        ((OfferCallback) cb).onError(r);
                    }
                    pendingCallbacks.clear();
                }
            }
        });
    }

    /**
     * Asks the offer server (the app's server address, path offers/KIND) in the background for
     * the offers of one kind, with the parameters signed by the secret, and hands the checked
     * answer to the callback on the calling thread.
     */
    static void request(final Context context, final String kind, final String userId, final String appId,
            final String secret, final OfferCallback callback) {
        Map params = new HashMap();
        params.put("appid", appId);
        params.put("uid", userId);
        // Whole seconds since the epoch: 1700000000500 ms gives "1700000000".
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        StringBuilder url = new StringBuilder(ServiceFacade.getInstance().getServerAddress() + "offers/" + kind + "?");
        // Pairs follow HashMap order with URL-encoded values. hashkey is computed by signParams
        // over sorted, unencoded values, so the order here does not change it.
        for (Object key : params.keySet()) {
            url.append(key).append('=').append(URLEncoder.encode((String) params.get(key))).append('&');
        }
        url.append("hashkey=").append(Signer.signParams(params, secret));
        final OfferManager request = new OfferManager(context, url.toString(), secret, callback);
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] p) {
                // fetch makes the blocking network call. onComplete then runs from onPostExecute
                // with fetch's RequestResult.
                return request.fetch();
            }

            @Override
            protected void onPostExecute(Object result) {
                request.onComplete((RequestResult) result);
            }
        }.execute();
    }

    private RequestResult fetch() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream. When that stream is null,
            // the body stays empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                // The \A delimiter matches only at the start of input, so next returns the whole
                // stream as one token. An empty stream has no token.
                Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
                text = body.hasNext() ? body.next() : "";
                in.close();
            }
            // A missing X-Signature header gives a null signature, which
            // ApiRequest.verifySignature never accepts.
            return new RequestResult(status, text, connection.getHeaderField("X-Signature"));
        } catch (IOException e) {
            RuntimeLog.logErrorWithThrowable("offer request failed: " + url, e);
            // Any IO failure, including a failed connect, becomes a no-connection result, which
            // onComplete maps to ERROR_NO_INTERNET_CONNECTION.
            return RequestResult.noConnection();
        }
    }
    
    /**
     * Answers at once when offers are cached, queues while a load runs, and reports cachedError
     * after a failed load. It does nothing if no load has run.
     */
    public static void whenLoaded(final OfferCallback cb) {
        if (cachedResponse != null) {
            cb.onResponse(cachedResponse);
        } else if (loading) {
            if (pendingCallbacks == null) {
                pendingCallbacks = new HashSet();
            }
            pendingCallbacks.add(cb);
        } else {
            if (cachedError != null) {
                cb.onError(cachedError);
            }
        }
    }

    @Override
    public void onResponse(OfferResponse r) {
        callback.onResponse(r);
    }

    @Override
    public void onError(ApiRequest r) {
        callback.onError(r);
    }

    /**
     * Handle the result of the request
     *
     * @param r the result object of the request
     */
    @Override
    public final void onComplete(final RequestResult r) {
        OfferResponse or = new OfferResponse();

        // A no-connection result skips setResponse, so handleResponse goes straight to deliver and
        // then onError.
        if (r.isNoConnection()) {
            or.setError(RequestStatus.ERROR_NO_INTERNET_CONNECTION);
        } else {
            or.setResponse(r.getStatusCode(), r.getBody(), r.getSignature());
        }
        // The response calls back into this manager, which forwards to the callback given to
        // request. For start, that is the caching callback.
        or.setCallback(this);
        or.handleResponse(secret);
    }

}
