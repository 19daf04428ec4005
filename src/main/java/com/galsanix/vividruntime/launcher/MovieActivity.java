/*
 * Runs one MovieView as the whole content of a full-screen activity that has no title and keeps
 * the screen on. It turns the view's completion and error callbacks into the activity's result.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.norratro.utils.android.RuntimeLog;

/**
 * Plays a movie full screen for MyMovieBridge: the movie_path URI, with the range movie_offset
 * and movie_size of a local file. It answers RESULT_OK once the movie has played to its end, and
 * RESULT_CANCELED when it cannot play or the user leaves it.
 */
public class MovieActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private MovieView movie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		RuntimeLog.logDebug("MovieActivity path:" + intent.getStringExtra("movie_path"));
		movie = new MovieView(this, new Handler());
		movie.setDataPath(intent.getStringExtra("movie_path"));
		// Missing offset and size extras default to 0, which MovieView reads as the whole file
		// from its start.
		movie.setDataRange(intent.getLongExtra("movie_offset", 0), intent.getLongExtra("movie_size", 0));
		movie.setOnCompletionListener(this);
		movie.setOnErrorListener(this);
		// The result is set before playback begins, so every finish other than onCompletion,
		// including onError, reports a cancel.
		setResult(RESULT_CANCELED);
		setContentView(movie);
		movie.start();
	}

	public void onCompletion(MediaPlayer mp) {
		setResult(RESULT_OK);
		finish();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		RuntimeLog.logError("MovieActivity error what:" + what + " extra:" + extra);
		finish();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	protected void onDestroy() {
		// stop releases the MediaPlayer, so the player does not outlive the activity.
		movie.stop();
		super.onDestroy();
	}
}
