package com.galsanix.vividruntime.launcher.extension;

import android.app.Activity;
import android.content.Intent;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.MovieActivity;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.RuntimeLog;

import java.util.Timer;
import java.util.TimerTask;

public class MyMovieBridge extends AbstractMyExtension
{
    /**
     * Set by stop and never cleared in this class; once it is true, play skips the wait for the
     * view to be shown.
     */
    private boolean stopRequested = false;
    private String moviePath = "";
    private long movieOffset = 0;
    private long movieSize = 0;

    /**
     * Non-null from the activity launch until play returns from its wait; while it is set, a
     * second play returns -8.
     */
    private LoginWaiter playWaiter = null;

    LoginWaiter displayWaiter = null; 

    /**
     * Sent as movie_type with the next play; set by setType.
     */
    private int movieType = 0;
    
    public MyMovieBridge(ExtensionManager manager)
    {
        super(manager);
    }

    @Override
    public void extActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        // Only the code that play uses is handled; other results are ignored.
        case 65541:
            result(resultCode, data);
            break;
        }
    }

    @Override
    public void focusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            if (displayWaiter != null)
            {
                // Regaining focus ends play's wait for the view to appear.
                displayWaiter.signal(false);
            }
        }
    }

    public int play(String path, long offset, long size)
    {
        if (playWaiter != null)
        {
            // すでにムービー再生中
            return -8;
        }
        moviePath = path;
        movieOffset = offset;
        movieSize = size;
        if (moviePath.startsWith("//"))
        {
            // ダブルスラッシュ判定
            String wPath = moviePath.replace("//", "/");
            moviePath = wPath;
        }
        moviePath = "file://" + moviePath;
        RuntimeLog.logDebug( "movie play path:" + moviePath + " offset:" + movieOffset + " size:" + movieSize );
        playWaiter = new LoginWaiter();

        // ムービーアクティビティを起動
        try {
        	Intent intent = new Intent(getContext(), MovieActivity.class);
            intent.putExtra("movie_path", moviePath);
            intent.putExtra("movie_offset", movieOffset);
            intent.putExtra("movie_size", movieSize);
            intent.putExtra("movie_type", movieType);
            intent.putExtra("appid", GameInfo.getInstance().getAppId());
            getActivity().startActivityForResult(intent, 65541);
        } catch (Exception e) {
            RuntimeLog.logError("e:" + e.toString());
            playWaiter = null;
            // A failed launch clears playWaiter so that a later play is allowed, and returns -31.
            return -31;
        }

        // ムービー再生の終了待ち
        boolean wStatus = playWaiter.await();
        // Cleared right after the wait so a new play can start; wStatus is false after a non-OK
        // result or a stop.
        playWaiter = null;

        RuntimeLog.logDebug( "movie play result:" + wStatus );

        try
        {
            RuntimeLog.logDebug( "mView.isShown:" + getView().isShown() );
            // If the host view is not shown yet, play waits until focus returns or the 500 ms
            // timer signals, unless stop was called.
            if (!stopRequested && !getView().isShown())
            {
                // 表示されるまで待ち
                RuntimeLog.logDebug( "Activicy is displayed wait" );
                Timer wTimer = new Timer(true);
                wTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        RuntimeLog.logDebug( "Timer start" );
                        if (displayWaiter != null)
                        {
                            displayWaiter.signal(false);
                        }
                    }
                }, 500);

                displayWaiter = new LoginWaiter();
                displayWaiter.await();
                displayWaiter = null;
            }
        }
        catch (Exception ex) {
            // エラーは無視
        }
        
        return wStatus ? 0 : -31;
    }

    public void result(int resultCode, Intent intent)
    {
        try
        {
            // A null intent, which a cancelled activity may deliver, throws inside this try and is
            // ignored, so the result code below is still handled.
            if (intent.hasExtra("movie_game_finish"))
            {
                if (intent.getBooleanExtra("movie_game_finish", false)) // 本体終了フラグが入っている場合
                {
                    com.galsanix.vividruntime.launcher.Runtime.launchFinish();
                }
            }
            if (intent.hasExtra("movie_launch_market"))
            {
                // Only the presence of movie_launch_market matters, not its value.
                com.galsanix.vividruntime.launcher.Runtime.launchMarket(null);
            }
        }
        catch (Exception ex)
        {
            // エラーは無視
        }

        // Any code but RESULT_OK, cancel included, makes play() fail.
        if (resultCode != Activity.RESULT_OK)
        {
            if (playWaiter != null)
            {
                playWaiter.signal(false);
            }
            RuntimeLog.logDebug( "resultCamera: result not ok" );
            return;
        }

        if (playWaiter != null)
        {
            playWaiter.signal(true);
        }
    }

    public int setType(int para_type) {
        // There is no range check, and the method returns 0 in every case.
        movieType = para_type;
        return 0;
    }
    
    @Override
    public void stop()
    {
        RuntimeLog.logDebug( "movie stop api" );
        // Both waits are released with false, so a pending play returns -31.
        stopRequested = true;
        if (playWaiter != null)
        {
            playWaiter.signal(false);
        }
        if (displayWaiter != null)
        {
            displayWaiter.signal(false);
        }
    }
}
