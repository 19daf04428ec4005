/*
 * Wraps one MediaPlayer so that calls stay legal across its asynchronous preparation and the
 * surface's lifetime. start creates and prepares the player once. Until onPrepared sets prepared,
 * a seek waits in pendingSeek and a play request waits in playRequested, and onPrepared applies
 * both. The surface callbacks attach or detach the display, because the player may exist before or
 * after the surface does. stop releases the player and resets prepared, so the next start builds a
 * fresh player from the same path and range.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileInputStream;

/**
 * A SurfaceView that owns the MediaPlayer of one movie, placed in an AbsoluteLayout at the bounds
 * given. The movie is a URL, or a range of a local file (a movie packed in a larger file).
 * Fit-to-screen is the flag its owner uses to loop the movie.
 */
public final class MovieView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
    MediaPlayer player = null;
    Handler handler;
    int boundsX = 0;
    int boundsY = 0;
    int boundsWidth = -1;
    int boundsHeight = -1;
    boolean looping = false;
    String dataPath = null;
    long dataOffset = 0;
    long dataSize = 0;
    /** False until the player is prepared; a seek made before that waits in pendingSeek. */
    boolean prepared = false;
    /**
     * -1 means no seek is waiting. A value of 0 or more is applied once in onPrepared and then
     * reset.
     */
    int pendingSeek = -1;
    /**
     * Set by start and cleared by pause and stop. onPrepared starts playback only while it is
     * still set, so a pause during preparation keeps the movie from starting.
     */
    boolean playRequested = false;
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;

    public MovieView(Context context, Handler h) {
        super(context);
        handler = h;
        getHolder().addCallback(this);
    }

    public final void setBounds(int x, int y, int w, int h) {
        boundsX = x;
        boundsY = y;
        boundsWidth = w;
        boundsHeight = h;
    }

    public final void setLooping(boolean loop) {
        looping = loop;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public final void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public final void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    /** A file:// or http: URI. */
    public final void setDataPath(String uri) {
        dataPath = uri;
    }

    /** The range of a local file; a size of 0 means up to the end of the file. */
    public final void setDataRange(long offset, long size) {
        dataOffset = offset;
        dataSize = size;
    }

    /**
     * Opens and prepares the movie on the first call, then plays it; later calls resume it. The
     * view is moved to its bounds once its owner has added it.
     */
    public final void start() {
        playRequested = true;
        // A later call only resumes. Before preparation the flag set above is enough, because
        // onPrepared will start the player.
        if (player != null) {
            if (prepared) {
                player.start();
            }
            return;
        }
        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            // The listeners are copied into the player now, so setting them after the first start
            // has no effect on this player.
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
            if (dataPath.startsWith("file://")) {
                File file = new File(Uri.parse(dataPath).getPath());
                FileInputStream in = new FileInputStream(file);
                // A size of 0 means the rest of the file. For example, a 10,000-byte file with
                // offset 4,000 gives length 6,000, which covers bytes 4,000 to 9,999.
                player.setDataSource(in.getFD(), dataOffset, dataSize == 0 ? file.length() - dataOffset : dataSize);
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                in.close();
            } else {
                player.setDataSource(getContext(), Uri.parse(dataPath));
            }
            // The display is set only if the surface already exists; otherwise surfaceCreated sets
            // it later.
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                player.setDisplay(getHolder());
            }
            player.prepareAsync();
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("movie open error:" + dataPath, e);
            if (errorListener != null) {
                // A failed open reaches the owner the same way as a playback error. player stays
                // assigned, so later start calls return at the resume check until stop releases
                // it.
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        // The position is applied only under an AbsoluteLayout parent, and nothing is posted when
        // opening failed.
        handler.post(new Runnable() {
            public final void run() {
                if (getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
                    params.x = boundsX;
                    params.y = boundsY;
                    setLayoutParams(params);
                }
            }
        });
    }

    public final void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek >= 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
        if (playRequested) {
            mp.start();
        }
    }

    /** Releases the player. */
    public final void stop() {
        playRequested = false;
        if (player != null) {
            try {
                // MediaPlayer throws IllegalStateException from stop in some states, such as
                // before preparation. It is ignored because release follows anyway.
                player.stop();
            } catch (IllegalStateException e) {
            }
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Plays again from the start (a loop). */
    public final void restart() {
        // If the player is not prepared, seekTo only stores 0 in pendingSeek, so playback still
        // begins at 0 once onPrepared runs.
        seekTo(0);
        start();
    }

    public final void pause() {
        playRequested = false;
        if (player != null && prepared) {
            player.pause();
        }
    }

    public final void seekTo(int msec) {
        if (player != null && prepared) {
            player.seekTo(msec);
        } else {
            pendingSeek = msec;
        }
    }

    public final void setVolume(float v) {
        if (player != null) {
            player.setVolume(v, v);
        }
    }

    public final int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public final int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public final boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // The display is detached so the player holds no destroyed surface; surfaceCreated
            // attaches the next one.
            player.setDisplay(null);
        }
    }
}
