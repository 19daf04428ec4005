package com.google.android.vending.expansion.downloader.impl;

/**
 * Stand-in for the Google Play expansion-file downloader library: one downloaded expansion file
 * (c: its name, e: its size in bytes).
 */
public class DownloadInfo {
	public String c;
	public long e;
}
