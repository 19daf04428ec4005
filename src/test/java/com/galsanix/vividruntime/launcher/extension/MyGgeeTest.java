/*
 * Drives MyGgee with StubServer started before the game screen, so the store requests reach its
 * endpoints, while StoreEndpoints sets the balance those endpoints return. Calls that make network
 * requests or wait on the UI run through Engine.call and Engine.result; the others are made
 * directly and their effects are checked on shadows, with idleUntil wherever work is posted to the
 * main looper. One test ends the default game and starts a game installed without in-app billing.
 */
package com.galsanix.vividruntime.launcher.extension;

import static com.galsanix.vividruntime.launcher.extension.Engine.call;
import static com.galsanix.vividruntime.launcher.extension.Engine.ext;
import static com.galsanix.vividruntime.launcher.extension.Engine.idleUntil;
import static com.galsanix.vividruntime.launcher.extension.Engine.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.content.ClipboardManager;
import android.content.Context;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.GameScreenTest;
import com.galsanix.vividruntime.launcher.GameViewManager;
import com.galsanix.vividruntime.launcher.Launcher;
import com.galsanix.vividruntime.launcher.LegacyMediaStore;
import com.galsanix.vividruntime.launcher.Runtime;
import com.galsanix.vividruntime.stubserver.StoreEndpoints;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.adview.adwall.AdWallActivity;
import com.norratro.config.RegionUrls;
import com.norratro.sns.JacketActivity;

/**
 * The engine's platform calls through MyGgee: purchases against the store, the jacket banner
 * and screen, ads, the common services and the surface's fixed size.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGgeeTest {

	private Launcher activity;
	private MyGgee ggee;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		activity = Engine.start();
		ggee = ext("MyGgee");
		// The cookie is set after start, so GameInfo already has the game's cookie URL.
		CookieManager.getInstance().setCookie(GameInfo.getInstance().getCookieUrl(), "ryoma_app_store_session_key=g1");
	}

	@After
	public void tearDown() throws Exception {
		Engine.stop();
	}

	@Test
	public void coinBalanceComesFromTheStoreAndStartsAtZero() throws Exception {
		// A store request run on the engine thread; the balance is then read back as a string.
		assertEquals(0, (int) result(call(() -> ggee.purchaseGetUserCoinBalance("token-g1"))));
		assertEquals("0", ggee.getPurchaseWebAPIOutputCoinBalance());
		StoreEndpoints.setBalance("token-g1", 120);
		assertEquals(0, (int) result(call(() -> ggee.purchaseGetUserCoinBalance("token-g1"))));
		assertEquals("120", ggee.getPurchaseWebAPIOutputCoinBalance());
		// The test expects an empty token to be refused with -5, even on the test thread.
		assertEquals(-5, ggee.purchaseGetUserCoinBalance(""));
	}

	@Test
	public void purchasesAreRefusedToAGameWithoutInAppBilling() throws Exception {
		// The running game is ended and a game is installed with no extra settings, so in-app
		// billing is not requested.
		Engine.stop();
		GameScreenTest.newProcess();
		GameScreenTest.installGame("");
		GameScreenTest.start(GameScreenTest.launchIntent());
		final MyGgee plain = ext("MyGgee");
		// Both purchase calls return -8 for that game.
		assertEquals(-8, plain.purchaseGetUserCoinBalance("token-g1"));
		assertEquals(-8, plain.purchaseStart("item", "coin"));
	}

	@Test
	public void jacketBannerAndScreen() throws Exception {
		assertEquals(0, ggee.jacketDrawBanner(1));
		assertEquals(1, ggee.jacketIsDrawBanner());
		assertEquals(0, ggee.jacketDrawBanner(0));
		assertEquals(0, ggee.jacketIsDrawBanner());
		assertEquals(0, ggee.jacketGetSocialStatus());
		// Malformed JSON gives -5; page 4 with a user number opens JacketActivity for a result,
		// with the extra built from both.
		assertEquals(-5, ggee.GgeeJacketRequestNavigateTo(1, "{not json"));
		assertEquals(0, ggee.GgeeJacketRequestNavigateTo(4, "{\"userNo\":\"77\"}"));
		final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(JacketActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("targetPageCode=USERPAGE&userNo=77", started.intent.getStringExtra("jacket_add_post"));
	}

	@Test
	public void adCallsReachTheBannerTheScreenHandsOn() throws Exception {
		assertEquals(0, ggee.adViewSetType(3));
		assertEquals(0, ggee.adViewSetVisibility(1));
		// The visibility is applied on the main looper, so the test idles until it reads 1.
		idleUntil(() -> ggee.adViewGetVisibility() == 1);
		// The same key is refused with -5 under type 3 with the value 7, and accepted under type 6
		// with the value 10.
		assertEquals(-5, ggee.adViewSetValues(0x3100, 7));
		assertEquals(0, ggee.adViewSetType(6));
		assertEquals(0, ggee.adViewSetValues(0x3100, 10));
	}

	@Test
	public void offerWallOpensFromTheGame() throws Exception {
		assertEquals(0, ggee.adViewSetType(2));
		assertEquals(0, ggee.adViewSetVisibility(1));
		// Type 2 with visibility 1 starts AdWallActivity as a plain start, not for a result.
		assertEquals(AdWallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void commonServices() throws Exception {
		assertEquals(GameScreenTest.APP, ggee.commonGetAppId());
		assertEquals("1.0.3", ggee.commonGetAppVersion());
		assertEquals("3", ggee.commonGetAppBuildNumber());
		// networkGetUri(2, 2) is expected to give the same URL as the jacket URL that RegionUrls
		// holds for 2.
		assertEquals(RegionUrls.getInstance().getJacketUrl(2), ggee.networkGetUri(2, 2));

		assertEquals(0, ggee.commonShowToast("Saved", 1));
		// Duration 1 is accepted and duration 2 is refused with -5.
		assertEquals(-5, ggee.commonShowToast("Saved", 2));
		assertEquals(0, ggee.commonSetClipboardText("CODE-42"));
		// Installed before the gallery call, so the rows it records include the inserted image.
		final LegacyMediaStore media = LegacyMediaStore.install();
		assertEquals(0, ggee.commonGalleryAddFile(new byte[] { 1, 2 }, ".png"));
		// The ".png" extension becomes the MIME type of the inserted row.
		assertEquals("image/png", media.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
		// The toast is shown through the main looper, so the check waits for it.
		idleUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CODE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// The first call runs on the engine thread, and a direct call afterwards gives the same
		// number.
		final String user = result(call(ggee::commonGetUserNumber));
		assertTrue(user.length() > 0);
		assertEquals(user, ggee.commonGetUserNumber());
	}

	@Test
	public void surfaceTakesAFixedSizeScaledToTheScreen() throws Exception {
		final FutureTask<Integer> fixed = call(() -> ggee.surfaceSetFixedSize(160, 120));
		assertEquals(0, (int) result(fixed));
		assertTrue(Runtime.events.contains("configurationChanged 160x120"));
		final int[] display = GameInfo.getInstance().getDisplaySize();
		final SurfaceView surface = (SurfaceView) GameViewManager.getInstance().getView(2);
		// Worked example: a 1280x720 display gives min(1280 / 160, 720 / 120) = min(8, 6) = 6, so
		// the surface is 960 wide.
		final double scale = Math.min((double) display[0] / 160, (double) display[1] / 120);
		assertEquals((int) (160 * scale), surface.getLayoutParams().width);
		// View 5 is hidden through the main looper after the size change, so the test waits for
		// GONE.
		idleUntil(() -> GameViewManager.getInstance().getView(5).getVisibility() == View.GONE);
	}
}
