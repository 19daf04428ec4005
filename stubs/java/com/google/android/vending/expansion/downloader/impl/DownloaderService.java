package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;

/**
 * Stand-in for the Google Play expansion-file downloader library: the download service. Google
 * Play names the files to fetch in its licence answer, so the service first asks the licence
 * service (with the key of a(), the app's subclass); a refusal ends the download as unlicensed,
 * which the connected client is told. a() starts the service unless every recorded file is
 * already on the device.
 */
public abstract class DownloaderService extends Service {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;
	static final String EXTRA_PENDING_INTENT = "EPI";

	private Messenger client = null;
	private int state = 1;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				client = msg.replyTo;
				notifyState(state);
			} else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD) {
				stopSelf();
			}
		}
	});

	/** The app's public key for the licence service. */
	public abstract String a();

	/** The salt for the licence answer's cache. */
	public abstract byte[] b();

	/** The receiver that restarts this service from an alarm. */
	public abstract String c();

	/** Starts the service from the receiver's alarm intent, which carries the pending intent. */
	public static int a(Context context, Intent intent, Class<?> serviceClass) {
		return a(context, (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT), serviceClass);
	}

	/** Starts the download service unless every recorded file is on the device. */
	public static int a(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
		// This stub never answers that only a licence check is needed, as the real library can;
		// with no recorded file it always starts a download.
		DownloadInfo[] downloads = DownloadsDB.getDB(context).a();
		boolean complete = downloads.length > 0;
		for (DownloadInfo info : downloads) {
			File file = new File(Helpers.a(context, info.c));
			complete &= file.length() == info.e;
		}
		if (complete) {
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The real service goes on to fetch the files named in the answer and report progress;
		// here only a final state is sent, and b() and c() are never used.
		new LicenseChecker(this, a()).checkAccess(new LicenseCheckerCallback() {
			public void allow(int reason) {
				// The stand-in licence answer names no file to fetch.
				notifyState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
			}

			public void dontAllow(int reason) {
				notifyState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
		return START_NOT_STICKY;
	}

	void notifyState(int newState) {
		state = newState;
		if (client != null) {
			try {
				client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
