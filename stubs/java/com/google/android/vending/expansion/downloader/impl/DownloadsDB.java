package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play expansion-file downloader library: the record of the expansion
 * files the download service has fetched (name and size), kept in the app's preferences.
 */
public class DownloadsDB {
	private final SharedPreferences prefs;

	private DownloadsDB(Context context) {
		prefs = context.getSharedPreferences("DownloadsDB", Context.MODE_PRIVATE);
	}

	public static synchronized DownloadsDB getDB(Context context) {
		return new DownloadsDB(context);
	}

	/** The downloaded files. */
	public DownloadInfo[] a() {
		// With nothing recorded this gives an empty array, where the real DownloadsDB gives null.
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			DownloadInfo info = new DownloadInfo();
			info.c = entry.getKey();
			info.e = ((Number) entry.getValue()).longValue();
			list.add(info);
		}
		return list.toArray(new DownloadInfo[list.size()]);
	}
}
