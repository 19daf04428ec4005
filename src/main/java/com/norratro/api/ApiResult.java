/*
 * Holds the outcome of one Web API call in mutable fields that the caller fills in step by step:
 * the request type, a result code that starts at RESULT_OK, an HTTP status that starts at -1, the
 * body and the parsed response. Error handling reads and replaces the code through the
 * ApiResultSink methods, and toString joins type, code, status and message into one log line.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The result of one Web API call: which API, its result code, the HTTP status, the body and
 * its parsed answer.
 */
public class ApiResult implements ApiResultSink {

	private WebApiRequestType requestType;
	private ResultCode resultCode = ResultCode.RESULT_OK;
	/**
	 * Stays -1 until a status is set, which tells a call that never got an answer apart from any
	 * real HTTP status.
	 */
	private int httpResponseCode = -1;
	private String responseBody = "";
	/**
	 * Null until a parser is set; getJsonErrorCode checks for that.
	 */
	private ResponseParser response = null;
	private String errorMessage = "";

	public final void setRequestType(WebApiRequestType requestType) {
		this.requestType = requestType;
	}

	public final WebApiRequestType getRequestType() {
		return requestType;
	}

	@Override
	public final ResultCode getResultCode() {
		return resultCode;
	}

	@Override
	public final void setResultCode(ResultCode resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public final int getHttpResponseCode() {
		return httpResponseCode;
	}

	public final void setHttpResponseCode(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}

	public final String getResponseBody() {
		return responseBody;
	}

	public final void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public final ResponseParser getResponse() {
		return response;
	}

	public final void setResponse(ResponseParser response) {
		this.response = response;
	}

	/** The server's message for a failed answer. */
	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** The server's error code of a failed answer ("P70"), or "" when there is none. */
	public final String getJsonErrorCode() {
		try {
			// A null response and a JSON error both give "", so this never throws.
			return response == null ? "" : response.getErrorCode();
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	public String toString() {
		// requestType prints as "null" until it is set.
		return requestType + ":" + resultCode + " http:" + httpResponseCode + " " + errorMessage;
	}
}
