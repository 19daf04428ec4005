package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the Google Play expansion-file downloader library: what a client asks of the
 * download service. b_() stops the download.
 */
public interface IDownloaderService {
	void b_();

	void setDownloadFlags(int flags);

	void onClientUpdated(Messenger clientMessenger);
}
