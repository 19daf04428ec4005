package com.norratro.utils.service;

/**
 * バイト列の配列を渡すためのインタフェース.
 * @hide
 */
public interface ByteStore {

	/**
	 * キーに対応するバイト列をbbに読み込む.
	 * @param key キー文字列
	 * @param bb 読み込み先のバッファ
	 */
	public int readInto(String key, byte[] bb);

	/**
	 * バイト列の配列の要素数を取得する.
	 * @param key キー文字列
	 * @return バイト数
	 */
	public int getLength(String key);

}
