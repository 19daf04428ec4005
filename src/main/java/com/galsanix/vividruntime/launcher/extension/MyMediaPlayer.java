/*
 * Wraps one Android MediaPlayer behind integer state codes, so callers can open a file range,
 * play, pause, stop, seek and poll progress without handling player exceptions. openFile creates
 * the player when needed, resets it, prepares it synchronously and caches the duration. start,
 * pause and stop then move playerState between 16, 17 and 18, while the player's completion
 * callback sets sourceState to 2. A finished clip still reports as playing and completed until the
 * caller calls done(), after which getPosition reports the full duration. closeFile keeps the
 * player for reuse; destroyPlayer releases it and sets playerState to 1, which every query treats
 * as no player.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.media.MediaPlayer;

import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileInputStream;

public class MyMediaPlayer extends AbstractMyExtension implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private MediaPlayer mediaPlayer;
    /**
     * Set to 1 by destroyPlayer, 2 by createPlayer and closeFile, 16 by openFile and stop, 17 by
     * start, and 18 by pause and done; states 1, 2 and 16 make pause and stop refuse.
     */
    private int playerState;
    /**
     * 0 when nothing is open, 1 after openFile or start, and 2 once the player reports completion.
     */
    private int sourceState;
    /**
     * Holds the last "what" code passed to onError; nothing in this class clears it.
     */
    private int errorState;
    /**
     * Clip length in milliseconds, read right after prepare and reused by getPosition once the
     * clip has completed.
     */
    private int duration;

    public MyMediaPlayer()
    {
        // No ExtensionManager is handed to the base class.
        super(null);
    }

    public void closeFile()
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.closeFile");
        if(mediaPlayer != null)
        {
            try
            {
                // The player object is kept, so a later openFile can reset and reuse it; a failed
                // stop is only logged and the state is cleared anyway.
                mediaPlayer.stop();
            }
            catch(Throwable e)
            {
                RuntimeLog.logError("<" + hashCode() + ">.closeFile failed: " + e);
            }
            playerState = 2;
            sourceState = 0;
            duration = 0;
        }
    }

    public void createPlayer()
    {
        mediaPlayer = new MediaPlayer();
        duration = 0;
        playerState = 2;
        sourceState = 0;
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void destroy()
    {
        destroyPlayer();
    }

    public void destroyPlayer()
    {
        // closeFile runs first so playback is stopped before release; afterwards state 1 makes the
        // queries return defaults and makes start refuse.
        closeFile();
        if(mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        duration = 0;
        playerState = 1;
        sourceState = 0;
    }

    public void done()
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.done");
        // Only a clip that completed while in state 17 moves to 18; after that, isCompleted turns
        // false and getPosition returns duration instead of duration - 1.
        if(sourceState == 2 && playerState == 17)
            playerState = 18;
    }

    public int getDuration()
    {
        return mediaPlayer == null || playerState == 1 ? 0 : duration;
    }

    public int getErrorState()
    {
    	return errorState;
    }

    public int getPosition()
    {
        if(mediaPlayer == null || playerState == 1)
            return 0;
        // After completion the stored duration stands in for the position: with a duration of 5000
        // this gives 4999 while still in state 17, and 5000 once done or pause has moved the state
        // on.
        if(sourceState == 2)
            return playerState != 17 ? duration : duration - 1;
        try
        {
            return mediaPlayer.getCurrentPosition();
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.getPosition failed: " + e);
        }
        return 0;
    }

    public boolean isCompleted()
    {
        return sourceState == 2 && playerState == 17;
    }

    public boolean isLooping()
    {
        if(mediaPlayer == null || playerState == 1)
            return false;
        try
        {
            return mediaPlayer.isLooping();
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.isLooping failed: " + e);
        }
        return false;
    }

    public boolean isPlaying()
    {
        if(mediaPlayer == null || playerState == 1)
            return false;
        // State 17 reports true even after the clip has ended, so callers see it as playing until
        // done is called.
        if(playerState == 17)
            return true;
        try
        {
            return mediaPlayer.isPlaying();
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.isPlaying failed: " + e);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer)
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.onCompletion");
        sourceState = 2;
    }

    @Override
    public boolean onError(MediaPlayer mediaplayer, int i, int j)
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.onError(what[" + i + "], extra[" + j + "])");
        
        // 100 is the value of MediaPlayer.MEDIA_ERROR_SERVER_DIED; in that case the player is
        // released and must be opened again with openFile. Returning true marks the error as
        // handled, so MediaPlayer does not follow it with an onCompletion call.
        errorState = i;
        if(i == 100)
            destroyPlayer();
        return true;
    }

    public int openFile(String path, long offset, long size)
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.openFile(path[" + path + "], offset[" + offset + "], size[" + size + "])");
        // Returns -1 only when the player cannot be created. Every later failure releases the
        // player and returns -4, and 0 means the player is prepared and in state 16.
        if(mediaPlayer == null)
        {
            try
            {
                createPlayer();
            }
            catch(Exception ex)
            {
                RuntimeLog.logError("<" + hashCode() + ">.openFile failed, Could'nt create MediaPlayer !");
                return -1;
            }
        }
        try
        {
            File fil=new File(path);
            FileInputStream fin=new FileInputStream(fil);
            // With size 0, a 10000-byte file and an offset of 2000 give a length of 8000.
            long len=size;
            // A size of 0 means the rest of the file after the offset.
            if(size==0)
            	len=fil.length()-offset;
            // reset returns a reused player to the idle state that setDataSource needs; prepare
            // then runs synchronously, so getDuration is valid on the next line.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fin.getFD(), offset, len);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            playerState = 16;
            sourceState = 1;
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.openFile failed: " + e);
            destroyPlayer();
            return -4;
        }
        if(playerState != 16)
        {
            RuntimeLog.logError("<" + hashCode() + ">.openFile failed, unable to ready to start player.");
            destroyPlayer();
            return -4;
        } else
        {
            return 0;
        }
    }

    @Override
    public void pause()
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.pause");
        if(mediaPlayer == null)
        {
            RuntimeLog.logError("<" + hashCode() + ">.pause failed, mPlayer is NULL!");
            return;
        }
        // Only a started (17) or paused or done (18) player can pause; the state becomes 18 even
        // if pause throws.
        if(playerState == 1 || playerState == 2 || playerState == 16)
        {
            RuntimeLog.logError("<" + hashCode() + ">.pause failed, player is not in the playing|pause|done state.");
            return;
        }
        try
        {
            mediaPlayer.pause();
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.pause failed: " + e);
        }
        playerState = 18;
    }

    public void setLooping(boolean flag)
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.setLooping(loop[" + flag + "])");
        // Ignored when there is no player or after destroyPlayer; a failure is only logged.
        if(mediaPlayer == null || playerState == 1)
            return;
        try
        {
            mediaPlayer.setLooping(flag);
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.setLooping failed: " + e);
        }
    }

    public void setPosition(int msec)
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.setPosition(msec[" + msec + "])");
        if(mediaPlayer == null || playerState == 1)
            return;
        try
        {
            // seekTo leaves playerState and sourceState as they are, so a completed clip keeps
            // reporting duration from getPosition until start runs again.
            mediaPlayer.seekTo(msec);
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.setPosition failed: " + e);
        }
    }

    public void setVolume(float left, float right)
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.setVolume(left[" + left + "], right[" + right + "])");
        // Like the other setters, this does nothing without a live player, and a failure is only
        // logged.
        if(mediaPlayer == null || playerState == 1)
            return;
        try
        {
            mediaPlayer.setVolume(left, right);
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.setVolume failed: " + e);
        }
    }

    public void start()
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.start");
        if(mediaPlayer == null)
        {
            RuntimeLog.logError("<" + hashCode() + ">.start failed, mPlayer is NULL!");
            return;
        }
        if(playerState == 1)
        {
            RuntimeLog.logError("<" + hashCode() + ">.start failed, uninitialized player.");
            return;
        }
        // Every state other than 1 and 17 reaches mediaPlayer.start, including state 2 after
        // closeFile.
        if(playerState == 17)
        {
            RuntimeLog.logError("<" + hashCode() + ">.start failed, already playing.");
            return;
        }
        int savedPlayerState = playerState;
        int savedSourceState = sourceState;
        try
        {
            // States are set before start so a synchronous completion callback sees state 17. They
            // are restored from savedPlayerState and savedSourceState if start throws.
            playerState = 17;
            // Setting sourceState to 1 clears an earlier completion, so isCompleted and
            // getPosition follow the new run.
            sourceState = 1;
            mediaPlayer.start();
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.start failed: " + e);
            playerState = savedPlayerState;
            sourceState = savedSourceState;
        }
    }

    @Override
    public void stop()
    {
        RuntimeLog.logDebug("<" + hashCode() + ">.stop");
        if(mediaPlayer == null)
        {
            RuntimeLog.logError("<" + hashCode() + ">.stop failed, mPlayer is NULL!");
            return;
        }
        if(playerState == 1 || playerState == 2 || playerState == 16)
        {
            RuntimeLog.logError("<" + hashCode() + ">.stop failed, player is not in the playing|pause|done state.");
            return;
        }
        try
        {
            // Pausing and seeking to 0 keeps the player prepared, so state 16 lets a later start
            // replay from the beginning without openFile.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        catch(Throwable e)
        {
            RuntimeLog.logError("<" + hashCode() + ">.stop failed: " + e);
        }
        playerState = 16;
    }
}
