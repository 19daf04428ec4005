/*
 * The ways one exchange can end, from bad arguments or a missing token before connecting to the
 * status classes after reading the answer.
 */
package com.norratro.api;

/**
 * The outcome of one HTTP exchange of a Web API request ({@link PackageUtil}), before its body
 * is read: WebApi maps it onto a {@link ResultCode}.
 */
public enum HttpResult {
	RESULT_OK,
	HTTP_CLIENT_ERROR,
	HTTP_SERVER_ERROR,
	HTTP_OTHER_RESPONSE_CODE,
	HTTP_304_NOT_MODIFIED,
	PARAMETER_ERROR,
	ACCESS_TOKEN_ERROR,
	FILE_IO_ERROR,
}
