package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the Google Play expansion-file downloader library (under the shortened names the
 * app calls): what the download service tells its client.
 */
public interface IDownloaderClient {
	/** The download was refused because the app is not licensed. */
	int STATE_FAILED_UNLICENSED = 15;
	/** The licence answer gave no file to download. */
	int STATE_FAILED_FETCHING_URL = 16;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
