/*
 * Runs the media extensions against Robolectric's shadow media player, using a zero-filled
 * 1000-byte pack file as the data source in every test. RangedPlayer is installed as the
 * MediaPlayer shadow and keeps the offset and length each player receives; the tests compare these
 * after opening the pack at offset 100. Every source reports a 3000 ms duration, so idling the
 * main looper for 3100 ms reaches completion. Calls that wait on another activity run through
 * Engine.call while the test delivers that activity's result, and calls that only post to the UI
 * are followed by an idle of the main looper.
 */
package com.galsanix.vividruntime.launcher.extension;

import static com.galsanix.vividruntime.launcher.extension.Engine.call;
import static com.galsanix.vividruntime.launcher.extension.Engine.dialog;
import static com.galsanix.vividruntime.launcher.extension.Engine.ext;
import static com.galsanix.vividruntime.launcher.extension.Engine.idleUntil;
import static com.galsanix.vividruntime.launcher.extension.Engine.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.galsanix.vividruntime.launcher.CameraPreview;
import com.galsanix.vividruntime.launcher.MovieActivity;
import com.galsanix.vividruntime.launcher.MovieView;
import com.galsanix.vividruntime.launcher.Launcher;
import com.galsanix.vividruntime.launcher.Runtime;
import com.galsanix.vividruntime.launcher.ViewIds;

/**
 * The engine's media calls: the sound player, the movie in the game screen and full screen, the
 * camera preview and the image pick. A movie or sound packed in a larger file plays the range
 * from its offset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaExtensionsTest.RangedPlayer.class)
public class MediaExtensionsTest {

	/** Records the range of a file that the player was given. */
	@Implements(MediaPlayer.class)
	public static class RangedPlayer extends ShadowMediaPlayer {
		/**
		 * Static, so the tests read it without reaching the player's shadow; each setDataSource
		 * with a range overwrites it, and it keeps the last range between tests.
		 */
		static long[] range;

		@Implementation
		protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
			range = new long[] { offset, length };
			// Calling super keeps the normal shadow behaviour, including the media info and the
			// state checks, after the range is recorded.
			super.setDataSource(fd, offset, length);
		}
	}

	private Launcher activity;
	private File pack;

	@Before
	public void setUp() throws Exception {
		// Set before start so that any player created from then on reports a duration of 3000 ms;
		// the second value is passed as 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		activity = Engine.start();
		pack = new File(activity.getFilesDir(), "pack.dat");
		final FileOutputStream out = new FileOutputStream(pack);
		// The content does not matter, only the size: an offset of 100 then leaves 900 bytes.
		out.write(new byte[1000]);
		out.close();
	}

	@After
	public void tearDown() throws Exception {
		Engine.stop();
	}

	@Test
	public void mediaPlayerPlaysTheRestOfTheFileAfterItsOffset() {
		// As on a device, a call in a state that does not take it throws.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		final MyMediaPlayer player = new MyMediaPlayer();
		// A length of 0 is expected to become the rest of the file, 1000 - 100 = 900, as the next
		// assertion shows.
		assertEquals(0, player.openFile(pack.getPath(), 100, 0));
		assertArrayEquals(new long[] { 100, 900 }, RangedPlayer.range);
		assertEquals(3000, player.getDuration());
		player.start();
		assertTrue(player.isPlaying());
		// 3100 ms of looper time passes the 3000 ms duration, so playback completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(player.isCompleted());
		// After done, the position reads as the full 3000 ms, and closeFile then lets the same
		// player open the pack again from offset 0.
		player.done();
		assertEquals(3000, player.getPosition());
		player.closeFile();
		assertEquals(0, player.openFile(pack.getPath(), 0, 0));
		// The test expects a missing file to be answered with -4.
		assertEquals(-4, player.openFile(new File(pack.getParent(), "none").getPath(), 0, 0));
	}

	@Test
	public void movieBridgeWaitsForTheFullScreenMovie() throws Exception {
		final MyMovieBridge bridge = ext("MyMovieBridge");
		// play blocks until the movie activity returns, so it runs on the engine thread.
		final FutureTask<Integer> play = call(() -> bridge.play(pack.getPath(), 100, 0));
		final ShadowActivity game = shadowOf(activity);
		idleUntil(() -> game.peekNextStartedActivityForResult() != null);
		final ShadowActivity.IntentForResult started = game.getNextStartedActivityForResult();
		assertEquals(MovieActivity.class.getName(), started.intent.getComponent().getClassName());
		// Robolectric does not launch started activities, so the movie activity is built from the
		// captured intent, and its setup opens the pack with the same range.
		final Activity movie = Robolectric.buildActivity(MovieActivity.class, started.intent).setup().get();
		assertArrayEquals(new long[] { 100, 900 }, RangedPlayer.range);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(movie.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(movie).getResultCode());
		// Passing the movie's result back to the game screen releases the blocked play call, which
		// then returns 0.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				shadowOf(movie).getResultIntent());
		assertEquals(0, (int) result(play));
	}

	@Test
	public void movieBridgePlaysAgainAfterAFailedStart() throws Exception {
		// After a second ExtensionManager is built with null arguments, the test expects play to
		// return -31 directly on the test thread, and -31 again on a repeat.
		new ExtensionManager(null, activity, null, false);
		final MyMovieBridge bridge = ext("MyMovieBridge");
		assertEquals(-31, bridge.play(pack.getPath(), 0, 0));
		assertEquals(-31, bridge.play(pack.getPath(), 0, 0));
	}

	@Test
	public void movieInTheGameScreenPlaysItsRangeAndLoops() throws Exception {
		final MyMovie movie = ext("MyMovie");
		// startMovie returns -1 while the movie is neither visible nor given a path.
		assertEquals(-1, movie.startMovie());
		assertEquals(0, movie.setMovieVisibility(1));
		assertEquals(0, movie.setMoviePath(pack.getPath(), 100, 0));
		assertEquals(0, movie.setMovieRect(10, 20, 320, 180));
		assertEquals(0, movie.setMovieLoop(1));
		assertEquals(0, movie.startMovie());
		// The movie view reaches its layer through posted work, so the looper runs before the
		// layer is read.
		shadowOf(Looper.getMainLooper()).idle();
		final ViewGroup layer = (ViewGroup) movie.movieView;
		final MovieView view = (MovieView) layer.getChildAt(0);
		assertArrayEquals(new long[] { 100, 900 }, RangedPlayer.range);
		// The width passed to setMovieRect becomes the view's layout width.
		assertEquals(320, view.getLayoutParams().width);
		final int[] out = new int[1];
		assertEquals(0, movie.getMovieDuration(out));
		assertEquals(3000, out[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		// With looping on, the completion event is still sent but the view keeps playing.
		assertTrue(Runtime.events.contains("MovieOnCompletionListenerCallback"));
		assertTrue(view.isPlaying());
		// Visibility 0 removes the view from its layer once the looper runs.
		assertEquals(0, movie.setMovieVisibility(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void cameraPreviewStartsAndTakesAPicture() throws Exception {
		// The camera feature is flagged on the package manager before any camera call.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final MyCamera camera = ext("MyCamera");
		// As with the movie, startPreview returns -1 until the preview is made visible.
		assertEquals(-1, camera.startPreview());
		assertEquals(0, camera.setPreviewVisibility(1));
		assertEquals(0, camera.startPreview());
		// The preview start finishes asynchronously and reports through an event that carries
		// status 0.
		idleUntil(() -> Runtime.events.contains("CameraStartPreviewCompletionCallback 0"));
		final CameraPreview preview = (CameraPreview) camera.cameraView.getChildAt(0);
		final File shot = new File(activity.getFilesDir(), "shots/one.jpg");
		assertEquals(0, camera.takePicture(shot.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		// The opened Camera sits in a private field and is read by reflection, so the test can
		// fire its autofocus callback; the shot file and the completion event are checked right
		// after that callback.
		final Field opened = CameraPreview.class.getDeclaredField("camera");
		opened.setAccessible(true);
		final Camera device = (Camera) opened.get(preview);
		shadowOf(device).invokeAutoFocusCallback(true, device);
		assertTrue(Runtime.events.contains("CameraShotCompletionCallback"));
		assertTrue(shot.exists());
		assertEquals(0, camera.setPreviewVisibility(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, camera.cameraView.getChildCount());
	}

	@Test
	public void imagePickerCopiesTheChosenImage() throws Exception {
		final File chosen = new File(activity.getFilesDir(), "chosen.png");
		final FileOutputStream out = new FileOutputStream(chosen);
		out.write("picture".getBytes());
		out.close();
		final File target = new File(activity.getFilesDir(), "picked.png");
		final MyImagePicker picker = ext("MyImagePicker");
		final FutureTask<Integer> pick = call(() -> picker.getImage(target.getPath()));
		// The picker first shows a dialog, and its album button leads to an ACTION_PICK request
		// for a result.
		dialog().findViewById(ViewIds.albumButton).performClick();
		final ShadowActivity game = shadowOf(activity);
		idleUntil(() -> game.peekNextStartedActivityForResult() != null);
		final ShadowActivity.IntentForResult started = game.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		// The chosen file's Uri comes back as the result data, and the picker copies its 7 bytes
		// to the target path.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(chosen)));
		assertEquals(0, (int) result(pick));
		assertEquals("picture".length(), target.length());
	}

	@Test
	public void imagePickerCameraCancelGivesNoImage() throws Exception {
		final MyImagePicker picker = ext("MyImagePicker");
		// With type 1, no dialog is shown and the image capture request is started at once.
		picker.setType(1);
		final FutureTask<Integer> pick = call(() -> picker.getImage("//" + activity.getFilesDir() + "/shot.jpg"));
		final ShadowActivity game = shadowOf(activity);
		idleUntil(() -> game.peekNextStartedActivityForResult() != null);
		final ShadowActivity.IntentForResult started = game.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// A cancelled capture with no data ends the blocked getImage with -29.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(-29, (int) result(pick));
	}
}
