package com.facebook;

/**
 * Stand-in for the Facebook SDK (3.x): the method of a graph request (none given means GET).
 */
public enum HttpMethod {
	/**
	 * Only POST is defined, and any other method is sent as a GET; the SDK's enum also has GET and
	 * DELETE.
	 */
	POST
}
