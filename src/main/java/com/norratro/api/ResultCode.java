/*
 * Constants that callers switch on; only RESULT_OK counts as success, and every other value leads
 * the shown handlers to report an error and request a dialog.
 */
package com.norratro.api;

/**
 * The result of one Web API call as WebApi reports it: no network, an HTTP failure, a request it
 * could not send, or the answer's own verdict.
 */
public enum ResultCode {
	RESULT_OK,
	NETWORK_NOT_CONNECTED,
	HTTP_CLIENT_ERROR,
	HTTP_SERVER_ERROR,
	HTTP_OTHER_RESPONSE_CODE,
	PARAMETER_ERROR,
	ACCESS_TOKEN_ERROR,
	JSON_RESULT_ERROR,
	JSON_ERROR_OTHERS,
	XML_PARSE_ERROR,
	OTHER_ERROR,
}
