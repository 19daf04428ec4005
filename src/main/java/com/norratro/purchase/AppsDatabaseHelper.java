/*
 * Stores the one current help id in a static field that ErrorHelper.report writes and flush
 * resets, and builds the lower-half detail for Web API errors.
 */
package com.norratro.purchase;

import com.norratro.api.ResultCode;
import com.norratro.api.WebApiRequestType;

/**
 * Keeps the help id of the last error, which the error dialog shows and the support mail carries.
 * A help id is a family in its upper half (0x7FB0 bad argument, 0x7FF0 network, 0x7FC0 other Web
 * API failures, ...) and the detail in its lower half.
 */
final class AppsDatabaseHelper {

	static final int ARGUMENT = 0x7FB00000;
	static final int NETWORK = 0x7FF00000;
	static final int WEB_API = 0x7FC00000;

	/**
	 * Shared by the whole process; 0 means no error to report.
	 */
	private static int helpId = 0;

	private AppsDatabaseHelper() {
	}

	static void setHelpId(int id) {
		helpId = id;
	}

	static int getHelpId() {
		return helpId;
	}

	/** A purchase went through: no error is left to tell about. */
	static void flush() {
		helpId = 0;
	}

	/** The detail of a Web API's error: the API in the upper bits, then the code. */
	static int detail(WebApiRequestType requestType, int code) {
		// The API's ordinal plus one goes above bit 10, and the code keeps only its low ten bits.
		// For an API with ordinal 2 and code 500 this is (3 << 10) | 500 = 0xDF4; a code of 1030
		// would keep only 6. A null type leaves just the code.
		return ((requestType == null ? 0 : requestType.ordinal() + 1) << 10) | (code & 0x3FF);
	}

	static int toHelpId(WebApiRequestType requestType, ResultCode resultCode) {
		int family = WEB_API;
		// A parameter error goes to the argument family, connection and HTTP failures go to the
		// network family, and every other result stays in the Web API family; the result code's
		// ordinal becomes the detail.
		switch (resultCode) {
			case PARAMETER_ERROR:
				family = ARGUMENT;
				break;
			case NETWORK_NOT_CONNECTED:
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
				family = NETWORK;
				break;
			default:
				break;
		}
		return family | detail(requestType, resultCode.ordinal());
	}
}
