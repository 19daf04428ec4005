package com.norratro.ticket;

/**
 * URLロードリスナー.
 */
public interface LoadUrlListener {
	/**
	 * URLロード.
	 * @param type type
	 */
	void onLoadType(int type);
}
