/*
 * Drives DownloadService through the IDownloadService interface made from its binder, with
 * StubServer as the network and GameScreenTest's helpers for the process state and the main
 * looper. Work runs on the service's own threads, so the tests poll: each round advances the
 * looper's clock and sleeps a little real time. The broadcasts sent so far, along with
 * StubServer's recorded requests, show what happened.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galsanix.vividruntime.stubserver.StubServer;

/**
 * The download and install service, bound as the app binds it: a download stops at the refused
 * licence with the code's own error, a local package installs and uninstalls through the engine,
 * the queue pauses, resumes and cancels, and an install after a download reports to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * Relative path of the licence call; it is appended to StubServer's base URL and is also used
	 * to look up the requests made to it.
	 */
	private static final String LICENCE = "api/ticket/application.download.ro";

	private Application app;
	private IDownloadService service;

	@Before
	public void bind() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
		// Statics left by an earlier game screen are reset first, and root, which the service gets
		// as its root directory, is set there.
		GameScreenTest.newProcess();
		app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, DownloadService.class).putExtra("rootdirectory", GameScreenTest.root);
		DownloadService running = Robolectric.buildService(DownloadService.class, intent).create().get();
		// asInterface wraps the binder returned by onBind, the same path a client takes after
		// bindService.
		service = DownloadBinderBase.asInterface(running.onBind(intent));
	}

	/** A package as the store delivers it: a zip holding the game's folder. */
	static String packageFile(String appId) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), appId + ".rpk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(appId + "/config.xml"));
		zip.write("<application build=\"7\" version=\"1.7\"><executable>app.exe</executable></application>".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry(appId + "/app.exe"));
		zip.write(new byte[] { 1, 2, 3 });
		zip.close();
		return file.getPath();
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		// getBroadcastIntents holds every broadcast since the test started, so a later check also
		// sees earlier ones.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private boolean waitForBroadcast(String action) {
		// Up to 300 rounds of 500 ms of looper time plus 20 ms of real sleep, which gives the
		// service's threads time to run; the result is false if the action never came.
		for (int i = 0; i < 300 && !broadcasts().contains(action); i++) {
			GameScreenTest.run(500);
			GameScreenTest.sleep(20);
		}
		return broadcasts().contains(action);
	}

	@Test
	public void downloadStopsAtTheRefusedLicence() throws Exception {
		service.addFileDownloadList(StubServer.baseUrl(true) + LICENCE, GameScreenTest.APP, "7", "Example", "Maker", "install");
		assertEquals(1, service.getDownloadListSize());
		assertEquals(GameScreenTest.APP, service.getDownloadId(0));
		assertEquals("Example", service.getDownloadTitle(0));
		assertEquals("Maker", service.getDownloadDeveloper(0));

		String ticker = null;
		for (int i = 0; i < 300 && !broadcasts().contains("android.intent.action.vividruntime.installerror"); i++) {
			GameScreenTest.run(500);
			GameScreenTest.sleep(20);
			// Keeps the ticker of the last notification seen, so the assertion checks the one
			// posted last before the error.
			for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				ticker = note.tickerText.toString();
			}
		}

		assertEquals(app.getString(StringIds.downloadTicker, "Example"), ticker);
		assertTrue(broadcasts().contains("android.intent.action.vividruntime.installerror"));
		assertEquals(1114112 + 403, service.getLastErrorCode());
		List<StubServer.Request> requests = StubServer.requests("/" + LICENCE);
		// The stub saw ten licence requests for this one queued download before the service gave
		// up.
		assertEquals(10, requests.size());
		assertEquals(GameScreenTest.APP, requests.get(0).param("appid"));
		assertEquals("7", requests.get(0).param("buildnum"));
		assertFalse(requests.get(0).param("encryptkey").isEmpty());
		// A failed download leaves the queue, is recorded in AppStore's failed list and creates no
		// game folder.
		assertEquals(0, service.getDownloadListSize());
		assertEquals(GameScreenTest.APP, AppStore.getFailedAppId(app, 0));
		assertFalse(new File(GameScreenTest.root, GameScreenTest.APP).exists());
	}

	@Test
	public void localPackageInstallsAndUninstallsThroughTheEngine() throws Exception {
		String path = packageFile(GameScreenTest.APP);

		service.addInstallList("Example", "Maker", GameScreenTest.APP, "7", path);
		assertTrue(waitForBroadcast("android.intent.action.vividruntime.installed"));
		assertTrue(new File(GameScreenTest.root, GameScreenTest.APP + "/app.exe").isFile());
		assertFalse(new File(path).exists());
		// addVerify gives 0 while the game is installed and 1 after it is uninstalled.
		assertEquals(0, service.addVerify(GameScreenTest.APP));

		service.addUninstallList("Example", GameScreenTest.APP);
		assertEquals(1, service.getUninstallCount());
		assertEquals(GameScreenTest.APP, service.getUninstallId(0));
		assertTrue(waitForBroadcast("android.intent.action.vividruntime.uninstalled"));
		assertFalse(new File(GameScreenTest.root, GameScreenTest.APP).exists());
		assertEquals(1, service.addVerify(GameScreenTest.APP));
		// Runtime here is the launcher package's class, not java.lang.Runtime, because a class in
		// the same package shadows the java.lang one.
		assertTrue(Runtime.events.toString(), Runtime.events.contains("remove " + GameScreenTest.APP));
		GameScreenTest.run(4000);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void queuePausesResumesAndCancels() throws Exception {
		service.pauseService();
		// State 1 while paused, 0 after resume.
		assertEquals(1, service.getServiceState());
		service.addFileDownloadList(StubServer.baseUrl(true) + LICENCE, "com.example.a", "1", "A", "Maker", "install");
		service.addFileDownloadList(StubServer.baseUrl(true) + LICENCE, "com.example.b", "1", "B", "Maker", "install");
		// Queuing the same app id again is ignored, so three calls leave two entries.
		service.addFileDownloadList(StubServer.baseUrl(true) + LICENCE, "com.example.b", "1", "B", "Maker", "install");
		assertEquals(2, service.getDownloadListSize());

		service.cancelDownload("com.example.b");
		assertEquals(1, service.getDownloadListSize());
		assertTrue(broadcasts().contains("android.intent.action.vividruntime.installerror"));

		// Paused, the head download does not even ask for its licence key.
		GameScreenTest.run(2000);
		assertEquals(10, service.getDownloadStatus(0));
		service.resumeService();
		assertEquals(0, service.getServiceState());
		// Waits, for at most 100 rounds, for the head entry's status to move off 10 now that the
		// queue runs.
		for (int i = 0; i < 100 && service.getDownloadStatus(0) == 10; i++) {
			GameScreenTest.run(500);
			GameScreenTest.sleep(20);
		}
		service.cancelDownload("com.example.a");
		// Cancelling the active download does not take effect at once, so the list is polled down
		// to empty.
		for (int i = 0; i < 100 && service.getDownloadListSize() > 0; i++) {
			GameScreenTest.run(500);
			GameScreenTest.sleep(20);
		}
		assertEquals(0, service.getDownloadListSize());
	}

	@Test
	public void aDownloadQueuedBehindAnInstallIsCancelled() throws Exception {
		service.pauseService();
		service.addInstallList("Example", "Maker", GameScreenTest.APP, "7", packageFile(GameScreenTest.APP));
		service.addFileDownloadList(StubServer.baseUrl(true) + LICENCE, "com.example.b", "1", "B", "Maker", "install");
		service.cancelDownload("com.example.b");
		// The queued install is not counted by getDownloadListSize, so cancelling the one download
		// leaves 0.
		assertEquals(0, service.getDownloadListSize());
		assertTrue(broadcasts().contains("android.intent.action.vividruntime.installerror"));
	}

	@Test
	public void installAfterADownloadReportsToTheStore() throws Exception {
		// Runs an RpkPackage by itself, as the service would after a download, with StubServer's
		// api/ticket/ as the base for its reports.
		RpkPackage install = new RpkPackage(0);
		install.setData(app, 0, "Example", "Maker", app.getApplicationInfo().dataDir + "/runtime/",
				app.getApplicationInfo().sourceDir, GameScreenTest.root, GameScreenTest.APP, "7",
				packageFile(GameScreenTest.APP), "licence", "install", StubServer.baseUrl(true) + "api/ticket/", "");
		install.start();
		// Polls for state 1, for at most 100 rounds of 100 ms of looper time and 50 ms of real
		// sleep.
		for (int i = 0; i < 100 && install.getState() != 1; i++) {
			GameScreenTest.run(100);
			GameScreenTest.sleep(50);
		}

		assertEquals(1, install.getState());
		// The installer reports both the download and the install to the store, registers the game
		// in AppStore and asks the launcher for a shortcut.
		StubServer.Request downloaded = StubServer.requests("/api/ticket/application.downloaded").get(0);
		assertEquals(GameScreenTest.APP, downloaded.param("applicationId"));
		assertEquals("7", downloaded.param("versionCode"));
		assertEquals(GameScreenTest.APP, StubServer.requests("/api/ticket/application.installed").get(0).param("applicationId"));
		assertEquals("Example", AppStore.getAppById(app, GameScreenTest.APP).title);
		assertTrue(broadcasts().contains("com.android.launcher.action.INSTALL_SHORTCUT"));
	}
}
