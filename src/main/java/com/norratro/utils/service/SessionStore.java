package com.norratro.utils.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import com.norratro.config.ClientConstants;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.PrefsUtil;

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


	/** The key of the session ids that the launcher and the ticket app share. */
	private static final String SECRET = "ggee_shared_lsik";

	/** The folder of the shared session ids. */
	private final File dir;

	/**
	 * The session ids that the launcher and the ticket app share, kept encrypted in the
	 * platform's folder on external storage.
	 * @param root a folder under the platform's folder; null or "/" for the folder itself
	 */
	public SessionStore(String root) {
		dir = new File(ClientConstants.baseDir + (root == null ? "" : root));
	}

	public static String getSecret() {
		return SECRET;
	}

	public void write(String key, String value, String secret) throws Exception {
		dir.mkdirs();
		FileUtils.copyStream(new ByteArrayInputStream(PrefsUtil.encrypt(value, secret).getBytes("UTF-8")),
				new FileOutputStream(new File(dir, key)));
	}

	/**
	 * @param remove true to delete the value once it is read
	 * @return the value, or "" when none is stored
	 */
	public String read(String key, String secret, boolean remove) throws Exception {
		final File file = new File(dir, key);
		if (!file.exists()) {
			return "";
		}
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		FileUtils.copyStream(new FileInputStream(file), text);
		final String value = PrefsUtil.decrypt(text.toString("UTF-8"), secret);
		if (remove) {
			file.delete();
		}
		return value;
	}
}
