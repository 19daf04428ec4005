package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (3.x): the graph server's answer to a Request.
 */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	/**
	 * No connection or request is kept, unlike the SDK's Response, which offers both.
	 */
	Response(final JSONObject json, FacebookRequestError error) {
		this.error = error;
		this.graphObject = json == null ? null : new GraphObject() {
			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
	}

	public final FacebookRequestError getError() {
		return error;
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + (graphObject == null ? null : graphObject.getInnerJSONObject()) + ", error: " + error + "}";
	}
}
