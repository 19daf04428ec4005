package com.b.a.util.request;

/**
 * A callback for any response from backend
 */
public interface RequestCallback {

    /**
     * Called when the request has completed
     * 
     * @param r the result object
     */
    void onComplete(RequestResult r);
}
