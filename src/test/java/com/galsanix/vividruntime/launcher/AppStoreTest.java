/*
 * Robolectric tests of AppStore against real files under the app's files directory. setUp writes
 * one config.xml, and each test registers or inserts rows and checks them through AppStore's
 * static queries.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

/**
 * The installed-games database: an app registered from its config.xml is listed, found, counted
 * and deleted; failed downloads are kept until taken off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

	private Context context;
	private String root;

	/**
	 * Creates root/appId if needed and writes config.xml there: the XML declaration followed by
	 * the given body. GameScreenTest reuses it.
	 */
	static void writeConfig(String root, String appId, String body) throws Exception {
		File folder = new File(root, appId);
		folder.mkdirs();
		FileWriter out = new FileWriter(new File(folder, "config.xml"));
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
		out.close();
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		root = context.getFilesDir() + "/apps";
		// Build 12 and version 1.2.0, two icons of widths 48 and 90, and the launch settings that
		// the first test reads back.
		writeConfig(root, "com.example.game", "<application build=\"12\" version=\"1.2.0\">"
				+ "<icon width=\"48\">small.png</icon><icon width=\"90\">icon.png</icon>"
				+ "<executable>app.exe</executable><orientation>portrait</orientation>"
				+ "<fixedsize>480x800</fixedsize><aspect>fixed</aspect></application>");
	}

	@Test
	public void registeredAppIsListedFoundCountedAndDeleted() throws Exception {
		// An empty version-code argument makes the stored versionCode come from the config's build
		// attribute, "12".
		AppStore.registerApp(context, root, "com.example.game", "Example", "Maker", "");

		assertTrue(AppStore.hasApp(context, "com.example.game"));
		assertEquals(1, AppStore.countApps(context));
		AppInfo app = AppStore.getAppById(context, "com.example.game");
		assertEquals("Example", app.title);
		assertEquals("Maker", app.developer);
		assertEquals("12", app.versionCode);
		assertEquals("1.2.0", app.versionName);
		// Of the two icons, the width-90 one is kept, under /res/<appid>/.
		assertEquals("/res/com.example.game/icon.png", app.iconPath);
		assertEquals("app.exe", app.executable);
		assertEquals("portrait", app.orientation);
		assertEquals("480x800", app.fixedSize);
		assertEquals("fixed", app.aspect);
		assertTrue(app.playtime > 0);
		assertEquals("com.example.game", AppStore.getAppByIndex(context, 0).appId);

		// The config names app.exe, which does not exist yet; creating it as an empty file is
		// enough to pass the check.
		assertFalse(AppStore.checkAppExecutable(context, "com.example.game", root));
		new File(root + "/com.example.game/app.exe").createNewFile();
		assertTrue(AppStore.checkAppExecutable(context, "com.example.game", root));

		AppStore.deleteApp(context, "com.example.game");
		assertFalse(AppStore.hasApp(context, "com.example.game"));
		assertNull(AppStore.getAppById(context, "com.example.game"));
		assertEquals(0, AppStore.countApps(context));
	}

	@Test
	public void givenVersionCodeWinsAndASecondRegistrationKeepsOneRow() throws Exception {
		// A non-empty argument beats the build attribute. The second call with the same id neither
		// adds a row nor replaces the first version code.
		AppStore.registerApp(context, root, "com.example.game", "Example", "Maker", "30");
		AppStore.registerApp(context, root, "com.example.game", "Example 2", "Maker", "31");

		assertEquals(1, AppStore.countApps(context));
		assertEquals("30", AppStore.getAppById(context, "com.example.game").versionCode);
	}

	@Test
	public void failedDownloadsAreKeptUntilDeleted() {
		AppStore.insertFailedDownload(context, "com.example.a", "A", "Maker", "3", 120, "install");
		AppStore.insertFailedDownload(context, "com.example.b", "B", "Maker", "4", 80, "update");

		assertEquals(2, AppStore.countFailedDownloads(context));
		// Failed downloads are indexed in insertion order, and deleting the first one moves the
		// next to index 0.
		assertEquals("com.example.a", AppStore.getFailedAppId(context, 0));
		AppStore.deleteFailedDownload(context, "com.example.a");
		assertEquals(1, AppStore.countFailedDownloads(context));
		assertEquals("com.example.b", AppStore.getFailedAppId(context, 0));
	}
}
