/*
 * Shows a movie inside an AbsoluteLayout by building a MovieView, configuring it from stored
 * settings and adding it to the layout, and tears the view down again on stop or pause. Each
 * public int call first requires the movie to be visible, the background-movie requirement to be
 * met and a layout to be set. It then either changes stored fields or posts the view work to
 * handler, so a return of 0 only means the request was accepted. setMovieVisibility(1) resets
 * every setting, so path, rectangle, loop and volume must be set after it and before startMovie.
 * Lifecycle pause saves the position and drops the surface; focusChange(true) rebuilds it, seeks
 * back and pauses it again if needed.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.galsanix.vividruntime.app.RequirementsUtil;
import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.MovieView;
import com.norratro.utils.android.RuntimeLog;

public class MyMovie extends AbstractMyExtension {

	/**
	 * Created along with the object, so posted runnables run on the looper of the thread that
	 * constructed it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Parent layout that the surface is added to; each int-returning movie call fails with -1
	 * while it is null.
	 */
	AbsoluteLayout movieView = null;
	/**
	 * The view currently playing, or null when there is none; startMovie refuses to build a second
	 * one while it is set.
	 */
	MovieView movieSurface = null;

	/**
	 * Set only by setMovieVisibility; while it is false, every int-returning call except
	 * setMovieVisibility returns -1.
	 */
	private boolean movieVisible = false;
    /**
     * True from pauseMovie until resumeMovie or stopMovie; it survives a lifecycle pause so
     * focusChange can pause the movie again.
     */
    boolean paused = false;
    /**
     * Set by lifecycle pause when the movie was playing or paused, and consumed by focusChange.
     */
    private boolean resumePending = false;
    private int rectX = 0;
    private int rectY = 0;
    /**
     * -1 until initData or setMovieRect fills in a size.
     */
    private int rectWidth = -1;
    private int rectHeight = -1;
    String moviePath = null;
    /**
     * Offset and size are passed to setDataRange and stay 0 for web URLs.
     */
    private long pathOffset = 0;
    private long pathSize = 0;
    /**
     * Milliseconds to seek back to in focusChange or resumeMovie.
     */
    int savedPosition = 0;
    /**
     * A value above 0 means loop. It is carried out through setLooping and a restart in the
     * completion callback.
     */
    int looping = 0;
    /**
     * Range 0.0 to 1.0, derived from setMovieVolume's 0 to 100 value.
     */
    float volume = 1.0f;

    public MyMovie(final ExtensionManager manager) {
    	super(manager);
    	RuntimeLog.logVerbose( "MyMovie create" );
    }

    /**
     * Also clears moviePath, so a path set before setMovieVisibility(1) is lost.
     */
    private void initData(){
        paused = false;
        rectX = 0;
        rectY = 0;
    	// Full-screen size from GameInfo, the same result as setMovieRect with -1.
    	int[] displaySize = GameInfo.getInstance().getDisplaySize();
        rectWidth = displaySize[0];
        rectHeight = displaySize[1];
        moviePath = null;
        pathOffset = 0;
        pathSize = 0;
        savedPosition = 0;
        looping = 0;
        volume = 1.0f;
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(final MediaPlayer mp) {
            // The volume is applied once the media is prepared, so a value set before startMovie
            // takes effect.
            if (movieSurface != null) {
                movieSurface.setVolume(volume);
            }
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(final MediaPlayer paramMediaPlayer) {
            // The runtime is notified on every completion, looped or not, before a looping clip
            // restarts.
            com.galsanix.vividruntime.launcher.Runtime.MovieOnCompletionListenerCallback();
            if (movieSurface != null) {
                if (movieSurface.isLooping()){
                    // Loop playback: the surface restarts when the clip ends.
                    movieSurface.restart();
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        // エラー発生時のコールバック.
        @Override
        public final boolean onError(final MediaPlayer mediaplayer, final int i, final int j) {
            // stopMovie posts removal of the surface; it returns -1 and does nothing if visibility
            // was already turned off.
            stopMovie();
            return false;
        }
    };

    /**
     * Builds a fresh MovieView from the stored fields each time; startMovie only calls it when
     * movieSurface is null.
     */
    final void startMovieCore() {
        movieSurface = new MovieView(getContext(), handler);
        movieSurface.requestFocus();
        movieSurface.setBounds(rectX, rectY, rectWidth, rectHeight);
        // A looping value above 0 enables looping; setMovieLoop keeps a surface that is already
        // running in step.
        movieSurface.setLooping((looping > 0)); 
        movieSurface.setOnPreparedListener(onPreparedListener);
        movieSurface.setOnCompletionListener(onCompletionListener);
        movieSurface.setOnErrorListener(onErrorListener);
        movieSurface.setDataPath(moviePath);
        movieSurface.setDataRange(pathOffset, pathSize);
        movieSurface.start();
        // Width and height set the layout size; x and y reach the view only through setBounds.
        movieView.addView(movieSurface, rectWidth, rectHeight);
    }

    final void stopMovieCore() {
        // Needs a non-null movieSurface; clearing the field afterwards lets startMovie build a new
        // surface.
        movieSurface.stop();
        movieView.removeView(movieSurface);
        movieSurface = null;
    }
    
	@Override
	public void SetLocalView(View localView) {
		// localView must be an AbsoluteLayout, otherwise the cast throws ClassCastException.
		setMovieView((AbsoluteLayout)localView);
	}

    @Override
    public void focusChange(final boolean hasFocus) {
    	RuntimeLog.logVerbose( "focusChange:" + hasFocus );
        // Losing focus does nothing here; tear-down happens in pause.
        if (hasFocus) {
            // アクティビティ復帰
            if (resumePending) {
                // The surface is rebuilt from the stored settings and moved to the position saved
                // by pause. paused stays true, so a movie that was paused before the interruption
                // is paused again.
                startMovieCore();
                movieSurface.seekTo(savedPosition);
                if(paused){
                    movieSurface.pause();
                }
                resumePending = false;
            }
        }
    }

    /**
     * ムービーの長さを取得.
     * 戻り値[out] 長さ
     * @return int 0:成功/-1:失敗
     */
    public int getMovieDuration(final int[] out) {
        // まだ表示されていない場合は失敗扱い
        int ret = -1;
        // out[0] is zeroed first, so every failure path returns -1 with 0 in out.
        out[0] = 0;

        // ***************************エラーチェック****************************
        if (!movieVisible) {
            // ムービーの表示がまだの場合は失敗
            return ret;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            // ムービーの動作要件がみたせない場合は失敗
            return ret;
        }
        if (movieView == null) {
            return ret;
        }
        // *********************************************************************

        if (movieSurface != null) {
            // Without a surface the call still fails, for example after setMovieVisibility(1) but
            // before startMovie.
            out[0] = movieSurface.getDuration();
            ret = 0;
        }
        return ret;
    }

    /**
     * ムービーの音量を取得.
     * 戻り値[out] 取得した音量
     * @return int 0:成功/-1:失敗
     */
    public int getMovieVolume(final int[] out) {
        // まだ表示されていない場合は失敗扱い
        int ret = -1;
        out[0] = 0;

        // ***************************エラーチェック****************************
        if (!movieVisible) {
            // ムービーの表示がまだの場合は失敗
            return ret;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            // ムービーの動作要件がみたせない場合は失敗
            return ret;
        }
        if (movieView == null) {
            return ret;
        }
        // *********************************************************************

        out[0] = (int) (volume * 100);
        // Reads the stored volume, so it succeeds without a surface; for example, a stored 0.5
        // reports 50.
        ret = 0;
        return ret;
    }


    /**
     * ムービーの現在位置を取得.
     * 戻り値[out] 現在位置
     * @return int 0:成功/-1:失敗
     */
    public int getMovietCurrentPosition(final int[] out) {
        // まだ表示されていない場合は失敗扱い
        int ret = -1;
        out[0] = 0;

        // ***************************エラーチェック****************************
        if (!movieVisible) {
            return ret;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            // ムービーの動作要件を満たさない場合は失敗
            return ret;
        }
        if (movieView == null) {
            return ret;
        }
        // *********************************************************************

        if (movieSurface != null) {
            try {
                // An IllegalStateException from the surface is reported as position 0 with
                // success, not as a failure.
                out[0] = movieSurface.getCurrentPosition();        
            } catch (IllegalStateException e){
                out[0] = 0;
            }
            ret = 0;
        }
        return ret;
    }


    @Override
    public void pause(){
        RuntimeLog.logVerbose("pause");
        if (movieSurface != null) {
            // Runs directly, not through handler. A movie that is paused or playing is marked for
            // rebuild; one that is neither is simply dropped.
            if (paused || movieSurface.isPlaying()) {
                resumePending = true;
            }
            // The position is read before stopMovieCore clears movieSurface.
            savedPosition = movieSurface.getCurrentPosition();
            stopMovieCore();
        }
    }
    /**
     * 再生中のムービーを一時停止します.
     */
    public int pauseMovie() {
        RuntimeLog.logVerbose("pauseMovie");
        // ***************************エラーチェック****************************
        if (!movieVisible) {
            RuntimeLog.logVerbose("pauseMovie visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("pauseMovie requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************
        handler.post(new Runnable() {

            @Override
            public final void run() {
                if (movieSurface != null) {
                    // The position is saved before pausing so that resumeMovie can seek back to
                    // it.
                    savedPosition = movieSurface.getCurrentPosition();
                    movieSurface.pause();
                    paused = true;
                }
            }
        });
        return 0;
    }

    @Override
    public void resume(){
        // Only logs; the movie is restored in focusChange once the window has focus again.
        RuntimeLog.logVerbose("resume");
    }
    /**
     * 停止していたムービーを再生します.
     */
    public int resumeMovie() {
        RuntimeLog.logVerbose("resumeMovie");

        // ***************************エラーチェック****************************
        if (!movieVisible) {
            RuntimeLog.logVerbose("resumeMovie visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("resumeMovie requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************

        handler.post(new Runnable() {

            @Override
            public final void run() {
                if (movieSurface != null) {
                    if (paused) {
                        // Starts first and then seeks to savedPosition, so playback continues from
                        // where pauseMovie or a later seekToMovie left it; nothing happens unless
                        // paused is true.
                        movieSurface.start();
                        movieSurface.seekTo(savedPosition);
                        paused = false;
                    }
                }
            }
        });
        return 0;
    }

    /**
     * ムービーを指定位置に移動させます.
     * 引数[msec] 位置(msec)
     */
    public int seekToMovie(final int msec) {
        // ***************************エラーチェック****************************
        RuntimeLog.logVerbose("seekToMovie msec:" + msec);
        if (!movieVisible) {
            RuntimeLog.logVerbose("seekToMovie visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("seekToMovie requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************

        if (msec >= 0) {
            // ムービーの位置を指定します
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (movieSurface != null) {
                        movieSurface.seekTo(msec);
                        if (paused) {
                            // While paused, the seek target replaces savedPosition, because
                            // resumeMovie seeks there after starting.
                            savedPosition = msec;
                        }
                    }
                }
            });
        }
        // A negative msec is skipped without error, so 0 is returned either way.
        return 0;
    }

    /**
     * ムービーのループ再生するかを設定する.
     * 引数[loop] 0:しない/1:する
     */
    public int setMovieLoop(final int loop) {

        // ***************************エラーチェック****************************
        RuntimeLog.logVerbose("setLoop loop:" + loop);
        if (!movieVisible) {
            RuntimeLog.logVerbose("setLoop visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("setLoop requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************

        looping = loop;
        // The stored value also applies to the next startMovieCore; the posted call updates a
        // surface that is already playing.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (movieSurface != null) {
                    movieSurface.setLooping((looping > 0));
                }
            }
        });

        return 0;
    }

    /**
     * ムービーデータのパスを指定する.
     * 引数[path] パス
     * 引数[offset] 開始オフセット
     * 引数[size] サイズ
     */
    public int setMoviePath(final String path, final long offset, final long size) {
        // ***************************エラーチェック****************************
        RuntimeLog.logVerbose("setMoviePath path:" + path + "offsety:" + offset + "sizew:" + size);
        if (!movieVisible) {
            RuntimeLog.logVerbose("setMoviePath visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("setMoviePath requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************

        if (path != null && path.length() > 0) {
            // Web URLs are kept as given and drop any offset and size, which apply only to local
            // files.
            if (path.startsWith("http:") || path.startsWith("https:")) {
                moviePath = path;
                pathOffset = 0;
                pathSize = 0;
            } else {
                if (path.startsWith("//")) {
                    // ダブルスラッシュ判定
                    String wPath = path.replace("//", "/");
                    moviePath = "file://" + wPath;
                } else {
                    moviePath = "file://" + path;
                }
                pathOffset = offset;
                pathSize = size;
            }
        } else {
            // A null or empty path fails and leaves the previous path in place.
            RuntimeLog.logVerbose("setMoviePath path error");
            return -1;
        }
        return 0;
    }

    /**
     * ムービーを表示する座標位置を設定します.
     * 引数[x] x座標
     * 引数[y] y座標
     * 引数[w] ムービーの幅
     * 引数[h] ムービーの高さ
     */
    public int setMovieRect(final int x, final int y, final int w, final int h) {
        // ***************************エラーチェック****************************
        RuntimeLog.logVerbose("setMovieRect x:" + x + " y:" + y + " w:" + w + " h:" + h);
        if (!movieVisible) {
            RuntimeLog.logVerbose("setMovieRect visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("setMovieRect requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************

        if (w == -1 || h == -1) {
            // 画面サイズで表示します
            rectX = 0;
            // A w or h of -1 selects full screen at the origin and ignores x, y and the other
            // size.
            rectY = 0;
            int[] displaySize = GameInfo.getInstance().getDisplaySize();
            rectWidth = displaySize[0];
            rectHeight = displaySize[1];
        } else {
            // エラーチェック
            if (x < 0 || y < 0 || w <= 0 || h <= 0) {
                // Rejected values leave the previous rectangle unchanged.
                return -1;
            }
            // The rectangle is only stored; it takes effect at the next startMovieCore, not on a
            // surface that is already playing.
            rectX = x;
            rectY = y;
            rectWidth = w;
            rectHeight = h;
        }
        return 0;
    }
    
    /**
     * ビューを設定します。
     */
    public void setMovieView(final AbsoluteLayout view) {
    	// view must not be null, since its toString is logged before it is stored.
    	RuntimeLog.logVerbose("setMovieView:"+view.toString());
    	movieView = view;
	}

    /**
     * ムービー表示するか否かを設定する.
     * 引数[visibility] 0:表示しない/1:表示する
     */
    public int setMovieVisibility(final int visibility) {
        // ***************************エラーチェック****************************
        RuntimeLog.logVerbose("setMovieVisibility visibility:" + visibility);
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("setMovieVisibility requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************

        if (visibility == 0) {
            // 表示しない
            stopMovie();       // ムービー停止
            // stopMovie must run before movieVisible is cleared, because its own visibility check
            // would otherwise return -1 and leave the surface in place.
            movieVisible = false;
            handler.post(new Runnable() {
            	@Override
            	public final void run() {
                    movieView.setVisibility(View.GONE);
            	}
            });
        } else {
            // 表示する
        	movieVisible = true;
        	// Any nonzero value shows the layout and resets all settings, including the path, to
        	// their defaults.
        	initData();
        	handler.post(new Runnable() {
            	@Override
            	public final void run() {
                    movieView.setVisibility(View.VISIBLE);
            	}
            });
        }
        return 0;
    }

    /**
     * ムービーの音量を設定.
     * 引数[value] 設定する音量 0～100
     * @return int 0:成功/-1:失敗
     */
    public int setMovieVolume(final int value) {
        // まだ表示されていない場合は失敗扱い

        // ***************************エラーチェック****************************
        RuntimeLog.logVerbose("setMovieVolume volume:" + value);
        if (!movieVisible) {
            // ムービーの表示がまだの場合は失敗
            RuntimeLog.logVerbose("setMovieVolume visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            // ムービーの動作要件がみたせない場合は失敗
            RuntimeLog.logVerbose("setMovieVolume requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************

        if (value >= 0 && value <= 100) {
        	// For example, 50 becomes 0.5; values outside 0 to 100 are skipped but still return 0.
        	volume = value * 0.01f;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (movieSurface != null) {
                        movieSurface.setVolume(volume);
                    }
                }
            });
        }
        return 0;
    }

    /**
     * セットされたパスのムービーを再生します.
     */
    public int startMovie() {

        // ***************************エラーチェック****************************
        RuntimeLog.logVerbose("startMovie");
        if (!movieVisible) {
            RuntimeLog.logVerbose("startMovie visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("startMovie requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************
        // ムービー再生を要求します
        handler.post(new Runnable() {

            @Override
            public final void run() {
                // These checks happen when the runnable runs, after 0 has already been returned,
                // so a missing path or a surface that is already playing is only logged.
                if (moviePath != null) {
                    if (movieSurface == null) {
                        startMovieCore();
                    } else {
                        RuntimeLog.logVerbose("startMovie playing error");
                    }
                } else {
                    RuntimeLog.logVerbose("startMovie path error");
                }
            }
        });
        return 0;
    }

    @Override
    public void stop() {
    	RuntimeLog.logVerbose("MyMovie stop");
    	// Lifecycle stop goes through the same checks as stopMovie, so it does nothing while the
    	// movie is hidden.
    	stopMovie();
	}

    /**
     * 再生中のムービーを停止します.
     */
    public int stopMovie() {

        // ***************************エラーチェック****************************
        RuntimeLog.logVerbose("stopMovie");
        if (!movieVisible) {
            RuntimeLog.logVerbose("stopMovie visibility error");
            return -1;
        }
        if (!RequirementsUtil.getInstance().isBackgroundMovieEnabled()) {
            RuntimeLog.logVerbose("stopMovie requirements error");
            return -1;
        }
        if (movieView == null) {
            return -1;
        }
        // *********************************************************************

        handler.post(new Runnable() {

            @Override
            public final void run() {
                if (movieSurface != null) {
                    stopMovieCore();
                    // Clearing paused makes resumeMovie do nothing until the next pauseMovie.
                    paused = false;
                }
            }
        });
        return 0;
    }

}
