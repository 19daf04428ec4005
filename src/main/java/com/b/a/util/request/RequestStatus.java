/*
 * Outcome codes that ApiRequest.handleResponse and its subclasses store in the error field.
 */
package com.b.a.util.request;

/**
 * Represent the status of an API request.
 */
public enum RequestStatus {
    NO_ERROR, ERROR_NO_INTERNET_CONNECTION, ERROR_INVALID_RESPONSE, ERROR_INVALID_RESPONSE_SIGNATURE,
    SERVER_RETURNED_ERROR, ERROR_OTHER
}
