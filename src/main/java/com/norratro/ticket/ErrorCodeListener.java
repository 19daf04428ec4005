package com.norratro.ticket;

/** エラーメッセージインターフェース. */
public interface ErrorCodeListener {
	/**
	 * エラーコード出力.
	 * @param errorCode error code
	 */
	void onErrorCode(int errorCode);
}
