/*
 * Tests the static analytics facade under Robolectric, resetting its private static fields through
 * reflection before each test. It then drives the facade as the app would and checks what gets
 * logged. GA hits are read URL-decoded from the "GAv2" log tag, and tracker logging from
 * "VIVIDRuntime". The statistics test also reads back the per-root-tag files the app writes.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.app.Application;
import android.util.Log;

import com.norratro.utils.ActivityBase;

/**
 * The analytics facade as the app drives it: the start activity sets the context and root tag,
 * each tracked activity locks it and reports its page, and the runtime reports plays and coins.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerFacadeTest {

	/** A screen of the app, tracked through its base class. */
	public static class MenuActivity extends ActivityBase {
	}

	private Application app;

	/**
	 * Reference fields get null, but the primitive ones need 0 and false, since Field.set with
	 * null on a primitive field throws IllegalArgumentException.
	 */
	@Before
	public void freshProcess() throws Exception {
		// The facade keeps its state for the life of the process; each test is a new process.
		for (String name : new String[] { "context", "rootTag", "trackers", "gaTracker", "pageTag" }) {
			set(name, null);
		}
		set("lockCount", 0);
		set("active", false);
		app = RuntimeEnvironment.getApplication();
		ShadowLog.clear();
		// Makes Log.isLoggable report true at DEBUG for this tag, so lines guarded by that check
		// are captured.
		ShadowLog.setLoggable("VIVIDRuntime", Log.DEBUG);
	}

	/**
	 * The null receiver works only because the named field is static; an unknown name throws
	 * NoSuchFieldException.
	 */
	private static void set(String name, Object value) throws Exception {
		final Field field = TrackerFacade.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Decoding lets plain substrings such as "cd=/v2/..." match even when a hit was logged
	 * percent-encoded.
	 */
	private static List<String> logs(String tag) throws Exception {
		final List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(URLDecoder.decode(item.msg, "UTF-8"));
		}
		return lines;
	}

	/**
	 * True only when one single line contains every part; parts spread across different lines do
	 * not count, and an empty list gives false.
	 */
	private static boolean has(List<String> lines, String... parts) {
		for (String line : lines) {
			boolean all = true;
			for (String part : parts) {
				all &= line.contains(part);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pageViewsAndEventsReachEveryLoadedTracker() throws Exception {
		TrackerFacade.setContext(app);
		TrackerFacade.setRootTag("com.example.game");
		// setup() takes the activity through create, start and resume, which is where its page
		// view with "sc=start" is expected.
		final ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
		TrackerFacade.trackEvent("purchase_start");
		TrackerFacade.trackPurchaseItem("sword", "weapons", 30, 1, "pay-1");
		menu.pause().stop().destroy();

		final List<String> ga = logs("GAv2");
		assertTrue(ga.toString(), has(ga, "t=appview", "cd=/v2/com.example.game/MenuActivity", "sc=start"));
		assertTrue(ga.toString(), has(ga, "t=event", "ec=/v2/com.example.game", "ea=purchase_start"));
		assertTrue(ga.toString(), has(ga, "t=transaction", "ti=pay-1", "tr=30"));
		final List<String> log = logs("VIVIDRuntime");
		assertTrue(has(log, "[TrackerLog", "trackPageView(MenuActivity)"));
		assertTrue(has(log, "[TrackerLog", "trackEvent(purchase_start)"));
	}

	@Test
	public void aNewKeySendsTheHitsToItsProperty() throws Exception {
		final TrackerGA ga = new TrackerGA();
		ga.setContext(app);
		ga.setRootTag("com.example.game");
		// The property id becomes the tid of later hits.
		ga.setKey("UA-2222222-2", null);
		ga.trackPageView("menu");
		// The hit is read from the log only after dispatch.
		ga.dispatch();
		assertTrue(logs("GAv2").toString(), has(logs("GAv2"), "tid=UA-2222222-2", "cd=/v2/com.example.game/menu"));
	}

	@Test
	public void playStatisticsAndAttributesPersistPerRootTag() throws Exception {
		TrackerFacade.lock("GameMenuActivity");
		TrackerFacade.setContext(app);
		TrackerFacade.setRootTag("com.example.stats");
		TrackerFacade.launchGame();
		// 500000 is 500 K, so the CoinRevenue bucket asserted below is "100-1000 K".
		TrackerFacade.trackPurchaseCoin("coins", 120, 500000, "jpy");
		TrackerFacade.assignAttribute(3, "Level");
		TrackerFacade.setAttribute(3, "12");
		TrackerFacade.trackPageView("menu");

		// The counters go with each hit as bucketed custom dimensions.
		assertTrue(has(logs("GAv2"), "cd=/v2/com.example.stats/menu", "CoinRevenue:100-1000 K", "PlayCount:1"));

		// Another game, then this one again: its counters come back from stat.<tag>.
		TrackerFacade.setRootTag("com.example.other");
		TrackerFacade.setRootTag("com.example.stats");
		// PlayCount reaches 2 only if switching back to this tag restored the earlier count of 1
		// from stat.com.example.stats.
		TrackerFacade.launchGame();
		TrackerFacade.unlock("GameMenuActivity");

		// The stat file holds one serialized HashMap whose counters are stored as strings.
		final ObjectInputStream stat = new ObjectInputStream(app.openFileInput("stat.com.example.stats"));
		final HashMap session = (HashMap) stat.readObject();
		stat.close();
		assertEquals("2", session.get("PlayCount"));
		assertEquals("500000", session.get("CoinRevenue"));
		final ObjectInputStream attr = new ObjectInputStream(app.openFileInput("attr.com.example.stats"));
		// Two Vectors follow in order, attribute names then values, both indexed by the attribute
		// slot, here 3.
		assertEquals("Level", ((Vector) attr.readObject()).get(3));
		assertEquals("12", ((Vector) attr.readObject()).get(3));
		attr.close();
	}
}
