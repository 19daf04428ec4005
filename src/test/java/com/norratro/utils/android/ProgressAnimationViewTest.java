/*
 * Feeds ProgressAnimationView a sprite sheet and its XML settings from an in-memory pack through
 * SessionStore, then checks which child the view shows. Until an animation is set, the view holds
 * a spinner. A valid animation replaces it with an ImageView whose background is an
 * AnimationDrawable cut from the sheet.
 */
package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norratro.utils.service.ByteStore;
import com.norratro.utils.service.SessionStore;

/**
 * The game's loading animation: a sprite sheet and its settings from the game's pack data,
 * through the store that the runtime's bridge sets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressAnimationViewTest {
	/**
	 * Keys are pack paths; each animation needs both a .png and a .xml entry.
	 */
	private final Map<String, byte[]> pack = new HashMap<String, byte[]>();

	@After
	public void tearDown() {
		// The store is static, so it is cleared after the test to keep this pack from reaching
		// other tests.
		SessionStore.setStore(null);
	}

	@Test
	public void theSpinnerGivesWayToThePacksAnimation() throws Exception {
		// A 128 by 64 sheet cut into 32 by 32 cells gives 4 columns and 2 rows, exactly the 8
		// cells the settings declare.
		final Bitmap sheet = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
		sheet.eraseColor(Color.RED);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Native graphics mode makes this a real PNG that the view can decode.
		sheet.compress(Bitmap.CompressFormat.PNG, 100, png);
		pack.put("/load/walk.png", png.toByteArray());
		pack.put("/load/walk.xml", ("<?xml version=\"1.0\"?><progressanimation cellwidth=\"32\" cellheight=\"32\""
				+ " cellcount=\"8\" length=\"800\" displaywidth=\"50\"/>").getBytes("UTF-8"));
		pack.put("/load/bad.png", png.toByteArray());
		pack.put("/load/bad.xml", "<progressanimation cellwidth=\"32\"/>".getBytes("UTF-8"));
		SessionStore.setStore(new ByteStore() {
			public int readInto(String key, byte[] bb) {
				// Copies only as many bytes as the buffer holds. Callers size the buffer from
				// getLength, which gives 0 for a key the pack lacks.
				System.arraycopy(pack.get(key), 0, bb, 0, bb.length);
				return bb.length;
			}

			public int getLength(String key) {
				return pack.containsKey(key) ? pack.get(key).length : 0;
			}
		});

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ProgressAnimationView view = new ProgressAnimationView(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.getChildAt(0) instanceof ProgressBar);

		// The pack has no files at all for run, and the settings for bad give only a cell width,
		// so each returns its own negative code before walk succeeds.
		assertEquals(-4, view.setAnimation("/load/run"));
		assertEquals(-5, view.setAnimation("/load/bad"));
		assertEquals(0, view.setAnimation("/load/walk"));
		shadowOf(Looper.getMainLooper()).idle();
		final ImageView image = (ImageView) view.getChildAt(0);
		final AnimationDrawable animation = (AnimationDrawable) image.getBackground();
		assertEquals(8, animation.getNumberOfFrames());
		// 800 ms of length spread over 8 cells gives 100 ms per frame.
		assertEquals(100, animation.getDuration(0));
		// displaywidth 50 is expected to give half the screen width. The square 32 by 32 cells
		// make the height equal to it.
		final int width = activity.getResources().getDisplayMetrics().widthPixels / 2;
		assertEquals(width, image.getLayoutParams().width);
		assertEquals(width, image.getLayoutParams().height);
	}
}
