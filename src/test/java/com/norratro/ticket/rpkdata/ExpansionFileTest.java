/*
 * Sets the expansion file version in the app's meta-data, creates the download service and binds
 * its binder to the app. It then reaches ExpansionFile.downloadBody by reflection with a Body that
 * records what the download reports. With no file present, the download starts the service, whose
 * start command ends with an error sent to the callback. With files recorded in DownloadsDB and
 * present at their paths, the newest is handed over along with its size.
 */
package com.norratro.ticket.rpkdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galsanix.vividruntime.launcher.DownloadCallback;
import com.google.android.vending.expansion.downloader.Helpers;

/**
 * The expansion file of a Google Play build, as the package download reaches it by reflection
 * once the game's licence is granted: a file already on the device is handed over, otherwise the
 * download service asks Google Play's licence service, whose refusal ends the download.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {

	/** What the package download keeps of the body's download. */
	static final class Body implements DownloadCallback {
		/**
		 * Starts at 0 and is handed back through getStatus; a handover must leave it at 2.
		 */
		int status = 0;
		/**
		 * Stays 0 unless setError is called, so any nonzero value shows an error reached the
		 * callback.
		 */
		int error = 0;
		String path;
		int size;
		int downloaded;

		public int getStatus() {
			return status;
		}

		public void setError(int code) {
			error = code;
		}

		public void setFilePath(String p) {
			path = p;
		}

		/**
		 * Build 3 matches the expansion file version put into the meta-data.
		 */
		public int getBuildNumber() {
			return 3;
		}

		public void setSize(int s) {
			size = s;
		}

		public void setDownloaded(int d) {
			downloaded = d;
		}

		public void setStatus(int s) {
			status = s;
		}
	}

	private Application app;
	private ExpansionFileService service;
	private final Body body = new Body();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The meta-data is set on the package info itself so the download reads version 3 from the
		// package manager.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt("ggee_expansion_file_version", 3);
		service = Robolectric.buildService(ExpansionFileService.class).create().get();
		// Binding to the service returns this instance's binder, so a bindService for it reaches
		// the service created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExpansionFileService.class),
				service.onBind(new Intent()));
	}

	private void downloadBody() throws Exception {
		// Loaded by name as the package download does, so ExpansionFile must keep a public
		// no-argument constructor and a public downloadBody(Context, DownloadCallback).
		final Class<?> type = Class.forName("com.norratro.ticket.rpkdata.ExpansionFile");
		final Method method = type.getMethod("downloadBody", Context.class, DownloadCallback.class);
		method.invoke(type.newInstance(), app, body);
		// 600 ms of looper time for the work the download posts to the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Test
	public void downloadIsRefusedByTheLicenceService() throws Exception {
		downloadBody();
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ExpansionFileService.class.getName(), started.getComponent().getClassName());
		// Robolectric records a started service without running it, so the recorded intent is
		// delivered by hand.
		service.onStartCommand(started, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2102272 + 15, body.error);
	}

	@Test
	public void fileOnTheDeviceIsHandedOverNewestFirst() throws Exception {
		// Two files, main.2.obb at 10 bytes and main.3.obb at 20 bytes; each is recorded in
		// DownloadsDB with its size and created on disk at that length.
		for (String[] file : new String[][] { { "main.2.obb", "10" }, { "main.3.obb", "20" } }) {
			app.getSharedPreferences("DownloadsDB", Context.MODE_PRIVATE).edit()
					.putLong(file[0], Long.parseLong(file[1])).commit();
			final File obb = new File(Helpers.a(app, file[0]));
			obb.getParentFile().mkdirs();
			final RandomAccessFile out = new RandomAccessFile(obb, "rw");
			// setLength makes the file exactly the recorded size without writing content, so sizes
			// on disk and in DownloadsDB agree.
			out.setLength(Long.parseLong(file[1]));
			out.close();
		}
		downloadBody();

		// The newer file must win: no error, status 2, and the path and 20-byte size of
		// main.3.obb.
		assertEquals(0, body.error);
		assertEquals(2, body.status);
		assertEquals(Helpers.a(app, "main.3.obb"), body.path);
		assertEquals(20, body.size);
	}
}
