package com.norratro.utils.service;

/**
 * キーごとのデータを保存領域から取り出す.
 * @hide
 */
public final class SessionStore {


	static ByteStore store = null;
	/**
	 * データを保存する領域を指定する.
	 * @param st 保存インターフェース
	 */
	public static void setStore(ByteStore st) {
		store = st;
	}

	/**
	 * 指定されたkeyに保存されたデータを取り出す.
	 * @param key 保存時のキー
	 * @return データ。保存領域が未指定の場合はnull
	 */
	public static byte[] getBytes(String key) {
		byte[] data = null;
		if(store != null) {
			// The buffer is sized from getLength before reading, so a key with no data yields an
			// empty array rather than null.
			data = new byte[store.getLength(key)];
			store.readInto(key, data);
		}
		return (data);
	}

	/**
	 * 指定されたkeyに保存されたデータが有るかどうか調べる.
	 * @param key 保存時のキー
	 * @return データがあればtrue
	 */
	public static boolean hasData(String key) {
		if(store != null) {
			// Returns true only when a store is set and the stored length is positive.
			if(store.getLength(key) > 0) return true;
		}
		return false;
	}

}
