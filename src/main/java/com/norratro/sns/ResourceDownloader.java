/*
 * Downloads a URL through HttpConnection and writes the body to a private app file, keeping the
 * ETag and Expires headers of a 200 response. connect must run before runRequest, because
 * runRequest uses the client that connect creates without checking it for null. validate adds a
 * POST key and value only once that client exists. runRequest maps the status code onto HttpResult
 * values: a file write for 200, then 304, 4xx, 5xx and everything else.
 */
package com.norratro.sns;

import android.content.Context;

import com.norratro.api.HttpResult;
import com.norratro.api.PackageUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 *
 * HTTPで取得したデータをファイルに保存するクラス
 *
 */
public final class ResourceDownloader extends PackageUtil {

	/**
	 * Stays -1 until runRequest stores the server's status code.
	 */
	private int mHttpResponseCode = -1;

	private String url = null;

	/**
	 * mEtag and mExpires start empty and change only on a 200 response; other status codes leave
	 * earlier values in place.
	 */
	private String mEtag = "";

	private String mExpires = "";

	private HttpConnection mHttpClient = null;

	private String fileName;

	private Context context;

	public ResourceDownloader(Context context, String url, String fileName) {
		super(context, url, "");

		this.context = context;
		this.url = url;
		this.fileName = fileName;
	}

	public final String getEtag() {
		return mEtag;
	}

	@Override
	public final boolean validate(String key, int value) {
		// Returns true only when a client exists and both setPostKey and setPostValue return 0;
		// the int is sent as its decimal string.
		if (mHttpClient != null) {
			if (mHttpClient.setPostKey(key) == 0) {
				if (mHttpClient.setPostValue(Integer.toString(value)) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	public final String getExpires() {
		return mExpires;
	}

	@Override
	public final HttpResult connect() {
		HttpResult ret = HttpResult.RESULT_OK;

		// The do/while(false) lets each break jump to the single return. A null or empty URL gives
		// PARAMETER_ERROR before any client is created. A nonzero connect result also gives
		// PARAMETER_ERROR, but by then mHttpClient is already assigned.
		do {
			if ((url == null) || (url.length() == 0)) {
				ret = HttpResult.PARAMETER_ERROR;
				break;
			}

			mHttpClient = new HttpConnection(0);
			mHttpClient.setContext(context);
			mHttpClient.setTag(-1);
			mHttpClient.setContext(context);
			mHttpClient.setTimeouts(5000, 10000);

			if (mHttpClient.connect(url, 2, 0) != 0) {
				ret = HttpResult.PARAMETER_ERROR;
				break;
			}
		} while (false);

		return ret;
	}

	@Override
	public final HttpResult runRequest() {
		RuntimeLog.logDebug("runHttpRequest()");

		HttpResult ret = HttpResult.RESULT_OK;

		mHttpClient.execute();
		mHttpResponseCode = mHttpClient.getResponseCode();

		RuntimeLog.logDebug("mHttpResponseCode:" + mHttpResponseCode);

		if (HttpURLConnection.HTTP_OK == mHttpResponseCode) {

			mEtag = mHttpClient.getHeader("ETag");
			mExpires = mHttpClient.getHeader("Expires");

			RuntimeLog.logDebug("ETag:" + mEtag + " Expires:" + mExpires);

			FileOutputStream fileOutputStream = null;
			try {
				// MODE_PRIVATE without append replaces any existing file of this name instead of
				// adding to it.
				fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

				// Writes the current body, then reads the next chunk, stopping once getReadSize is
				// 0 or less; a first read size of 0 still leaves an empty file.
				while (0 < mHttpClient.getReadSize()) {
					// レスポンスを保存します。
					fileOutputStream.write(mHttpClient.getBody());
					mHttpClient.readChunk();
				}
			} catch (FileNotFoundException e) {
				RuntimeLog.logDebug("FileNotFoundException");
				ret = HttpResult.FILE_IO_ERROR;
				return ret;
			} catch (IOException e) {
				RuntimeLog.logDebug("IOException");
				ret = HttpResult.FILE_IO_ERROR;
				return ret;
			} finally {
				if (null != fileOutputStream) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						RuntimeLog.logDebug("IOException");
						ret = HttpResult.FILE_IO_ERROR;
						// A close failure also ends with FILE_IO_ERROR, and because this return
						// sits in finally it overrides the result from the try block.
						return ret;
					}
				}
			}
		} else if (HttpURLConnection.HTTP_NOT_MODIFIED == mHttpResponseCode) {
			ret = HttpResult.HTTP_304_NOT_MODIFIED;
		} else if ((HttpURLConnection.HTTP_BAD_REQUEST <= mHttpResponseCode)
				&& (HttpURLConnection.HTTP_INTERNAL_ERROR > mHttpResponseCode)) {
			// Covers 400 through 499, for example 404; 500 through 599, such as 503, counts as a
			// server error, and anything else, such as 302 or 600, becomes
			// HTTP_OTHER_RESPONSE_CODE.
			ret = HttpResult.HTTP_CLIENT_ERROR;
		} else if ((HttpURLConnection.HTTP_INTERNAL_ERROR <= mHttpResponseCode)
				&& (599 >= mHttpResponseCode)) {
			ret = HttpResult.HTTP_SERVER_ERROR;
		} else {
			ret = HttpResult.HTTP_OTHER_RESPONSE_CODE;
		}

		return ret;
	}
}
