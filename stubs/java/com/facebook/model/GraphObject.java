package com.facebook.model;

/**
 * Stand-in for the Facebook SDK (3.x): a JSON object that the graph server answered.
 */
public interface GraphObject {
	/**
	 * The SDK's interface also has getProperty, setProperty, asMap and cast; only the JSON object
	 * is given here.
	 */
	org.json.JSONObject getInnerJSONObject();
}
