/*
 * Drives the drawer menu through its launch path. setUp opens an activity with the game menu
 * layout, starts a RecordingHost on it and idles the main looper, then takes the last child of the
 * web body layout as the menu's web view. The tests read state only through view ids and the
 * host's recorded events, so they depend on the views setUp leaves in place. One test covers the
 * splash and its one-time GL probe. The other covers the drawer opening and closing with pages, a
 * drag on its tab, and the calls the buttons make on the host.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.config.RegionUrls;
import com.norratro.utils.android.DeviceInfoStore;

/**
 * The drawer menu (SnsGameMenu) as the ticket app's menu opens it with any layout other than
 * "ggee_outer": its splash, its drawer that pages and flings open and close, and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsGameMenuTest {

	private Activity activity;
	private RecordingHost host;
	private GameMenuWebView web;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The layout is resolved by name so the same id goes to both setContentView and initGame;
		// getIdentifier answers 0 when no such layout exists, and setContentView would then fail.
		final int layout = activity.getResources().getIdentifier("ggee_layout_game_menu_gg", "layout", activity.getPackageName());
		activity.setContentView(layout);
		host = new RecordingHost();
		host.initGame(activity, "com.example.game", RegionUrls.getInstance().getMarketUrl(2) + "app/1.0.0/view/",
				"Example", "1.2", true, layout, false);
		// Runs whatever initGame posted to the main looper before the views are searched, so the
		// body layout already holds the web view.
		shadowOf(Looper.getMainLooper()).idle();
		final ViewGroup body = (ViewGroup) activity.findViewById(ViewIds.webBodyLayout);
		// The menu's web view is taken as the body layout's last child, so any view added after it
		// would break this cast.
		web = (GameMenuWebView) body.getChildAt(body.getChildCount() - 1);
	}

	@Test
	public void splashEndsAndProbesGlOnce() {
		final GameMenuSplash splash = (GameMenuSplash) activity.findViewById(ViewIds.splashView);
		assertTrue(splash.isShown());
		// The probe is the splash's last child and is laid out one pixel wide, which the width
		// check confirms.
		final View probe = splash.getChildAt(splash.getChildCount() - 1);
		assertTrue(probe instanceof GlSurface);
		assertEquals(1, probe.getLayoutParams().width);
		// Five seconds of looper time let the splash run out, after which the title text must be
		// showing in its place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(splash.isShown());
		assertTrue(activity.findViewById(ViewIds.titleText).isShown());

		// The dynamic proxy answers every GL10 call with a string chosen by its first argument:
		// the vendor string for GL_VENDOR, the renderer string otherwise. A call whose first
		// argument is missing or not an Integer would throw.
		final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return ((Integer) args[0]) == GL10.GL_VENDOR ? "Example GPU Inc." : "Example GPU 3000";
					}
				});
		// Calling onSurfaceCreated directly stands for the GL thread; the renderer string must
		// then be stored under gl_renderer.
		new GlInfoRenderer((GlSurface) probe).onSurfaceCreated(gl, null);
		assertEquals("Example GPU 3000", DeviceInfoStore.getInfo(activity, "gl_renderer"));
		final int children = splash.getChildCount();
		// Starting the splash a second time must not add another probe, so the child count stays
		// the same.
		splash.start();
		assertEquals(children, splash.getChildCount());
	}

	@Test
	public void drawerOpensForFirstPageClosesForNextAndFlings() {
		final SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(ViewIds.slidingDrawer);
		assertEquals("Example", ((TextView) activity.findViewById(ViewIds.titleText)).getText().toString());
		assertEquals("Ver. 1.2", ((TextView) activity.findViewById(ViewIds.versionText)).getText().toString());
		// One second on the looper is enough for the drawer to start out opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(drawer.isOpened());

		final String page = RegionUrls.getInstance().getJacketUrl(2) + "jacket/mypage/";
		// Nothing loads in the test, so both page callbacks are fired by hand through the web
		// view's client; after the mypage address the drawer stays open.
		shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(drawer.isOpened());
		// Only a start is sent for the page under mypage, and that alone must close the drawer
		// within a second.
		shadowOf(web).getWebViewClient().onPageStarted(web, page + "news", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(drawer.isOpened());

		final View tab = activity.findViewById(ViewIds.drawerTab);
		final long now = SystemClock.uptimeMillis();
		// All three events share the down time now. The finger moves from y 5 to y 120 over 40 ms,
		// and this drag must leave the drawer opened again.
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 60, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 120, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(drawer.isOpened());

		activity.findViewById(ViewIds.contactButton).performClick();
		activity.findViewById(ViewIds.updateButton).performClick();
		activity.findViewById(ViewIds.backButton).performClick();
		// The clicks go contact, update, back; the host must have recorded exactly these three
		// events, compared in order.
		assertEquals(Arrays.asList("back", "gameReady", "restart"), host.events);
	}
}
