/*
 * Collects the form parameters of one POST, starting with the access token, and sends them through
 * HttpConnection. execute calls connect, which checks the URL and token, picks the scheme and
 * opens the connection with every parameter. It then calls runRequest, which reads the whole body
 * as UTF-8 and classifies the status. Every parameter has to be added before execute, because
 * connect copies them at that point; the status and body can be read afterwards.
 */
package com.norratro.api;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base of the Web API's requests: posts the access token and the request's parameters to its
 * URL, and keeps the HTTP status and the body of the answer. A request that is not secure goes
 * over plain HTTP. A subclass may take over connect and runRequest (as ResourceDownloader does).
 */
public class PackageUtil {

	private final Context context;
	private final String url;
	private final String accessToken;
	/**
	 * Keeps the order in which parameters were added, and a later value for the same key replaces
	 * the earlier one; for example, setReceipt after a receipt parameter overwrites it.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private boolean secure = false;
	private HttpConnection connection = null;
	private int httpResponseCode = -1;
	private String responseBody = "";

	public PackageUtil(Context context, String url, String accessToken) {
		this.context = context;
		this.url = url;
		this.accessToken = accessToken;
		// A null token is not added here, and connect then rejects the request with
		// ACCESS_TOKEN_ERROR.
		addParam("access_token", accessToken);
	}

	/** Adds a parameter; a null value is not sent. */
	protected final void addParam(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	/** Adds a number parameter. */
	public boolean validate(String key, int value) {
		// The value is sent as its decimal text, so -5 becomes "-5"; the result is always true.
		addParam(key, Integer.toString(value));
		return true;
	}

	/** A secure request goes over TLS, the others over plain HTTP. */
	public final void setSecure(boolean secure) {
		this.secure = secure;
	}

	/** Tells the server whether the purchase was made in the store's test environment. */
	public final void setSandbox(boolean sandbox) {
		addParam("sandbox", sandbox ? "1" : "0");
	}

	final void setSignature(String signature) {
		addParam("signature", signature);
	}

	final void setPaymentToken(String paymentToken) {
		addParam("payment_token", paymentToken);
	}

	final void setReceipt(String receipt) {
		addParam("receipt", receipt);
	}

	public final int getHttpResponseCode() {
		return httpResponseCode;
	}

	public final String getResponseBody() {
		return responseBody;
	}

	/** Sends the request and reads the answer. */
	public final HttpResult execute() {
		// runRequest runs only after a successful connect, because it uses the connection that
		// connect creates.
		HttpResult ret = connect();
		if (ret == HttpResult.RESULT_OK) {
			ret = runRequest();
		}
		return ret;
	}

	public HttpResult connect() {
		// Both checks come before any connection opens: a null or empty URL gives PARAMETER_ERROR,
		// and a null or empty token gives ACCESS_TOKEN_ERROR.
		if (url == null || url.length() == 0) {
			return HttpResult.PARAMETER_ERROR;
		}
		if (accessToken == null || accessToken.length() == 0) {
			return HttpResult.ACCESS_TOKEN_ERROR;
		}
		final String target = secure ? url : url.replaceFirst("^https:", "http:");
		connection = new HttpConnection(context);
		// A non-zero result from HttpConnection.connect is reported as PARAMETER_ERROR.
		if (connection.connect(target, 2, 0) != 0) {
			return HttpResult.PARAMETER_ERROR;
		}
		// Each parameter is handed over as a key and then its value, in the order they were added.
		for (Map.Entry<String, String> param : params.entrySet()) {
			connection.setPostKey(param.getKey());
			connection.setPostValue(param.getValue());
		}
		return HttpResult.RESULT_OK;
	}

	public HttpResult runRequest() {
		// Needs the connection made by connect.
		connection.execute();
		httpResponseCode = connection.getResponseCode();
		RuntimeLog.logDebug("runRequest() " + url + " status:" + httpResponseCode);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Copies getReadSize bytes of the current chunk and then reads the next one, until a read
		// size of zero or less ends the loop.
		while (0 < connection.getReadSize()) {
			body.write(connection.getBody(), 0, connection.getReadSize());
			connection.readChunk();
		}
		connection.close();
		try {
			// If the UTF-8 decoding fails, the body becomes an empty string, and the status is
			// kept.
			responseBody = body.toString("UTF-8");
		} catch (Exception e) {
			responseBody = "";
		}
		// Only exactly 200 is success. 400 to 499 is a client error and 500 to 599 a server error,
		// and anything else, such as 201 or 302, gives HTTP_OTHER_RESPONSE_CODE.
		if (HttpURLConnection.HTTP_OK == httpResponseCode) {
			return HttpResult.RESULT_OK;
		} else if (HttpURLConnection.HTTP_BAD_REQUEST <= httpResponseCode
				&& HttpURLConnection.HTTP_INTERNAL_ERROR > httpResponseCode) {
			return HttpResult.HTTP_CLIENT_ERROR;
		} else if (HttpURLConnection.HTTP_INTERNAL_ERROR <= httpResponseCode && 599 >= httpResponseCode) {
			return HttpResult.HTTP_SERVER_ERROR;
		}
		return HttpResult.HTTP_OTHER_RESPONSE_CODE;
	}
}
