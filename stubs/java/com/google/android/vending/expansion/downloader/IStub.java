package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the Google Play expansion-file downloader library: a client's end of the
 * connection to the download service; a() connects, b() disconnects.
 */
public interface IStub {
	Messenger getMessenger();

	void a(Context c);

	void b(Context c);
}
