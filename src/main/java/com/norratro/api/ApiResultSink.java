/*
 * A narrow view of a result: the code can be read and replaced, and the HTTP status can only be
 * read.
 */
package com.norratro.api;

/**
 * What the error handling of WebApi and PurchaseManager reads and sets on a result.
 */
public interface ApiResultSink {

	ResultCode getResultCode();

	void setResultCode(ResultCode resultCode);

	int getHttpResponseCode();
}
