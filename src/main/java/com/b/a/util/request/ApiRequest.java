/*
 * Carries one API response through a fixed sequence. The caller stores status, body and signature
 * with setResponse, or sets an error, and then calls handleResponse. That method parses failures,
 * verifies the signature and lets the subclass parse the body. Each branch ends in exactly one
 * call to onSuccess or deliver. The error field is the shared state the subclass's parseBody must
 * set to NO_ERROR for the success path.
 */
package com.b.a.util.request;

import com.b.a.util.Signer;
import com.norratro.utils.android.RuntimeLog;

import org.json.JSONObject;

/**
 * The base class for representing API request objects
 */
public abstract class ApiRequest {

    protected String body;
    protected String signature;
    protected int statusCode;
    /**
     * Starts as null. handleResponse reads it before and after parseBody, so subclasses record
     * their outcome here.
     */
    protected RequestStatus error;
    protected String errorMessage;
    protected String errorCode;

    /**
     * Sets the response of this request, to be processed by
     * {@link ApiRequest#handleResponse(String)}.
     * 
     * @param status the HTTP status code returned from the request
     * @param body the HTTP body returned from the response
     * @param signature the server signature of the response
     */
    public final void setResponse(final int status, final String body, final String signature) {
        this.statusCode = status;
        this.body = body;
        this.signature = signature;
    }

    /**
     * Handle the API response.
     * 
     * @param secret the shared secret between client and server
     */
    public final void handleResponse(final String secret) {
        // A request that never reached the server has no status or body, so it skips parsing and
        // the signature check.
        if (error == RequestStatus.ERROR_NO_INTERNET_CONNECTION) {
            // shortcut if no network
            deliver();
        } else {
            // Parse error states
            boolean failState = (statusCode < 200 || statusCode > 299);
            if (failState) {
                parseErrorBody();
                deliver();
            } else {
                boolean isValid = verifySignature(secret);
                if (isValid) {
                    parseBody();
                    // Anything but NO_ERROR, including the initial null, ends in deliver rather
                    // than onSuccess.
                    if (error == RequestStatus.NO_ERROR) {
                        onSuccess();
                    } else {
                        deliver();
                    }
                } else {
                    deliver();
                }
            }
        }
    }

    private void parseErrorBody() {
        try {
            JSONObject json = new JSONObject(body);
            // Expects a JSON object with string fields code and message. A non-JSON body or a
            // missing field gives ERROR_OTHER instead of SERVER_RETURNED_ERROR.
            errorCode = json.getString("code");
            errorMessage = json.getString("message");
            error = RequestStatus.SERVER_RETURNED_ERROR;
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("An exception was triggered while parsing error response", e);
            error = RequestStatus.ERROR_OTHER;
        }
    }

    /**
     * Verify the signature returned with this request
     * 
     * @param secret the shared secret between client and server
     * @return true if the signature is valid and false otherwise.
     */
    public boolean verifySignature(final String secret) {
        // Expects the signature to be sha1 of the raw body followed by the secret, matched
        // exactly. A null header signature never matches.
        String computedSignature = Signer.sign(body, secret);
        boolean valid = computedSignature.equals(signature);

        if (!valid) {
            error = RequestStatus.ERROR_INVALID_RESPONSE_SIGNATURE;
        }
        return valid;
    }

    /**
     * Override if you want to pre-process the body
     */
    public abstract void parseBody();

    /**
     * Override if you want to perform any post-processing, including performing
     * additional API calls.
     */
    public abstract void onSuccess();

    /**
     * Called when you have to deliver the response back to the client
     */
    public abstract void deliver();

    // --- Getters ---

    public final RequestStatus getError() {
        return error;
    }

    public final String getErrorCode() {
        // Null becomes an empty string, so callers can show or compare the code without null
        // checks.
        return errorCode != null ? errorCode : "";
    }

    public final String getErrorMessage() {
        return errorMessage != null ? errorMessage : "";
    }
}
