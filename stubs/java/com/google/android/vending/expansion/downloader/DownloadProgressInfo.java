package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the Google Play expansion-file downloader library: how far a download is
 * (a: the total bytes, b: the bytes so far).
 */
public class DownloadProgressInfo {
	public long a;
	public long b;
}
