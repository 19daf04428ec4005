/*
 * Subclasses pass the raw body up and call parse, after which isSuccess and the error readers work
 * on the shared json field.
 */
package com.norratro.api;

import com.norratro.utils.android.RuntimeLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the Web API's answers. A JSON answer ({"status":"ok", ...} or {"status":"error",
 * "errorCode":"P70", "errorMessage":...}) is parsed when it is made; an XML answer when parse is
 * called.
 */
public abstract class ResponseParser {

	protected final String body;
	/**
	 * Starts as an empty object, so before parse isSuccess is false and the readers return their
	 * defaults.
	 */
	protected JSONObject json = new JSONObject();

	protected ResponseParser(String body) {
		this.body = body;
	}

	/** Reads the body. */
	public void parse() throws JSONException {
		// Replaces json; a body that is not a JSON object throws JSONException and the old value
		// stays.
		json = new JSONObject(body);
	}

	public boolean isSuccess() {
		// Only the exact lowercase "ok" counts as success.
		return "ok".equals(json.optString("status"));
	}

	public final String getErrorMessage() {
		return json.optString("errorMessage");
	}

	public final String getErrorCode() throws JSONException {
		// getString throws JSONException when errorCode is absent, unlike getErrorMessage, which
		// falls back to an empty string.
		return json.getString("errorCode");
	}

	public final void logResponse() {
		RuntimeLog.logDebug(getClass().getSimpleName() + " " + body);
	}
}
