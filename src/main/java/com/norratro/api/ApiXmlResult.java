package com.norratro.api;

/**
 * The result of a Web API call whose answer is XML (the payment history, the purchase state).
 */
public class ApiXmlResult extends ApiResult {
}
