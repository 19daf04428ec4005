/*
 * Exposes an HttpConnection to the runtime through int-, String- and byte[]-returning calls, each
 * forwarded to one connection method. The constructor's mode goes to the connection. Any non-zero
 * mode also gives it the runtime's context and an HttpResultForwarder wrapping this object as its
 * listener, while mode 0 attaches neither. The body readers getBody, getBodyLocal and getNextBody
 * map to readBodyAsync, getBody and readChunk on the connection.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.Context;

import com.norratro.utils.service.HttpConnection;

public final class MyHttp extends AbstractMyExtension {

	HttpConnection client = null;

	// ------------------------------------------------------
	/**
	 * 初期化。
	 */
	public MyHttp( int mode ) {
		// Built without an ExtensionManager, unlike the other extensions here, which receive one.
		super( null );

		client = new HttpConnection( mode );
		if (mode != 0 ){
			client.setContext(com.galsanix.vividruntime.launcher.Runtime.getContext());
			client.setListener( new HttpResultForwarder(this) );
		}
	}

	public final int connect() {
		return client.startAsync();
	}

	public final void connectRun() {
		client.execute();
	}

	/**
	 * 接続先の設定。
	 *
	 * @param url
	 * @param timeoutNomal
	 * @param timeoutLongTimeout
	 * @return
	 */
	public final int init(String url, int retryN, int timeoutNomal, int timeoutLongTimeout) {
		// Passes the URL and both timeouts on and returns the connection's status code.
		return client.connect( url, timeoutNomal, timeoutLongTimeout );
	}

	public final int destroy() {
		return client.close();
	}

	public final int setBoundaryFile(String srcData) {
		return -31;
	}
	public final int setBoundaryHeader(String srcData) {
		return -31;
	}
	public final int setBoundaryBegin() {
		return -31;
	}
	public final int setBoundaryEnd() {
		return -31;
	}
	public final int setBoundaryBuffer(byte[] binary, int buffersize) {
		return -31;
	}


	public final int SetPostKey(String srcData) {
		return client.setPostKey(srcData);
	}
	public final int SetPostValue(String srcData) {
		return client.setPostValue(srcData);
	}

	public final int addHeader(String srcData) {
		return client.addHeader(srcData);
	}

	/**
	 * リターン用のHTTPヘッダ値を読む
	 */
	public final String getHeader(String key) {
		return client.getHeader(key);
	}
	public final int getHeaderLength() {
		return client.getHeaderLength();
	}

	/**
	 * リターンデータの先頭を読む、全HTTP処理を連鎖
	 * (次区切りまでのデータを一括で返す)
	 */
	public final byte[] getBody() {
		return client.readBodyAsync();
	}

	public final int getBodyDataSize() {
		return client.getReadSize();
	}

	/**
	 * リターンデータの先頭を読む、全HTTP処理を連鎖
	 * (次区切りまでのデータを一括で返す)
	 */
	public final byte[] getBodyLocal() {
		return client.getBody();
	}


	/**
	 * 次のBodyの先頭のHeaderを読み、次リードボディでデータを受け取れる状態にする。
	 */
	public final int getNextBody() {
		return client.readChunk();
	}

	/**
	 * リターンデータのステータスを読む
	 * (キャッシュ読み込み可能状態など)
	 */
	public final int checkBody() {
		return client.getStatus();
	}



	/**
	 * リターンステータスを読む
	 */
	public final int getResponseCode() {
		return client.getResponseCode();
	}

	public final int setUserPtr(int default_) {
		// The caller's value becomes the connection's tag; setTag's return value comes back
		// unchanged.
		return client.setTag(default_);
	}

	public final void setContext(Context context) {
		client.setContext(context);
	}

	public final void setTimeout(int readTimeout, int ConnectTimeout) {
		client.setTimeouts(readTimeout,ConnectTimeout);
	}

	public final void setNormalLog(boolean mode) {
		client.setDebug(mode);
	}

	public final void setExpiredCookie(boolean mode) {
		HttpConnection client = this.client;
	}
}
