/*
 * Holds one request's outcome as an immutable value: the public constructor records a server
 * answer, and noConnection() builds the only form in which isNoConnection() is true, the status is
 * 0, and the body and signature are null.
 */
package com.b.a.util.request;

/**
 * What the server answered to a request: its HTTP status, body and response signature, or that
 * there was no connection at all.
 */
public final class RequestResult {

    private final boolean noConnection;
    private final int statusCode;
    private final String body;
    private final String signature;

    public RequestResult(final int statusCode, final String body, final String signature) {
        this.noConnection = false;
        this.statusCode = statusCode;
        this.body = body;
        this.signature = signature;
    }

    /**
     * Reachable only through noConnection(), so callers check isNoConnection() before reading a
     * status of 0 as a server code.
     */
    private RequestResult() {
        this.noConnection = true;
        this.statusCode = 0;
        this.body = null;
        this.signature = null;
    }

    /**
     * The result of a request that reached no server.
     */
    public static RequestResult noConnection() {
        return new RequestResult();
    }

    public boolean isNoConnection() {
        return noConnection;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public String getSignature() {
        return signature;
    }
}
