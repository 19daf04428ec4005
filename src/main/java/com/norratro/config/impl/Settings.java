/*
 * Loads the properties file once, on first use, and answers every key from that single in-memory
 * table.
 */
package com.norratro.config.impl;

import java.io.InputStream;
import java.util.Properties;

import com.norratro.utils.android.RuntimeLog;

/**
 * The settings shipped with the app (settings.properties beside this class): the platform hosts,
 * service id and flags that the default providers hand out.
 */
final class Settings {
	private static Properties values = null;

	private Settings() {
	}

	/**
	 * Synchronized so that two threads asking at first use cannot both load the file.
	 */
	static synchronized String get(String key) {
		if (values == null) {
			// The table is assigned before loading, so a failed load is not retried: it stays
			// empty and every key gives "".
			values = new Properties();
			try {
				// getResourceAsStream with a relative name looks next to this class, inside its
				// package.
				InputStream in = Settings.class.getResourceAsStream("settings.properties");
				try {
					values.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// Any failure, including a missing file, is logged and ends the load without
				// throwing.
				RuntimeLog.logErrorWithThrowable("settings not loaded", e);
			}
		}
		return values.getProperty(key, "");
	}

	static boolean getFlag(String key) {
		// Boolean.parseBoolean is true only for "true" in any letter case.
		return Boolean.parseBoolean(get(key));
	}
}
