/*
 * Hosts the surface the runtime draws on. The constructor turns its arguments into a flag bit set,
 * a colon-separated option string and an argument array. surfaceCreated passes all three to
 * Runtime.launch or, in market mode, to Runtime.marketlaunch. Size changes (market mode only),
 * window focus changes and surface destruction are also forwarded to Runtime, except while the
 * Launcher activity is finishing. A size given to setSurfaceSize before the first surfaceCreated
 * is sent once, right after that first launch.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galsanix.vividruntime.app.RequirementsUtil;
import com.norratro.config.RegionUrls;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;

/***************************************************************************************************
 * class  RuntimeSurfaceView
 * @brief ランタイムが描画するサーフェス
 ***************************************************************************************************
 */
public final class RuntimeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    
    /** フラグ */
    private int launchFlags = 0;
    
    /** ランチオプション */
    private String launchOptions = "";
    
    /** ベースディレクトリ */
    private String baseDir;
    
    /** ゲーム名 */
    private String gameName;
    
    /** ランチャーに渡す文字列先 */
    private String[] arguments;
    
    /**
     * Set by the first surfaceCreated and never cleared, so a recreated surface launches again but
     * is not sent the requested size again.
     */
    private boolean launched = false;

    /** 初回起動時に通知する画面サイズ */
    private int requestedWidth = 0;
    private int requestedHeight = 0;

    /**
     * Last size reported by surfaceChanged, read through getSurfaceWidth and getSurfaceHeight;
     * zero until the first change.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    
    /** コンストラクタ */
    public RuntimeSurfaceView(Context context, String base_dir, String game_name, String[] data_strings, Boolean playerMode, Boolean standByScreenFlag) {
        
        super(context);

        this.baseDir = base_dir;
        this.gameName = game_name;
        
        // フラグ組み立て
        if (playerMode) {
            // Bit 1 marks player mode and bit 2 the standby screen, so both set gives 3; the
            // Boolean arguments are unboxed and must not be null.
            this.launchFlags |= 1;
        }
        if (standByScreenFlag) {
            this.launchFlags |= 2;
        }
        
        // ランチオプション組み立て
        if (GameInfo.getInstance().isManagerMode()) {
            // ゲームマネージャからの起動
            launchOptions += "from_manager";
        }
        
        //ログ出力フラグ
        String logPrintOnFlag = base_dir + "/" + game_name + "/" + ".print_log";
        // Log output is on when the marker file exists or in manager mode, so manager mode yields
        // "from_manager:log_print" and a marker file alone yields "log_print".
        if (new File(logPrintOnFlag).isFile() || GameInfo.getInstance().isManagerMode()) {
            if (launchOptions.length() != 0) {
                launchOptions += ":";
            }
            launchOptions += "log_print";
        }
        
        RuntimeLog.logDebug("mParams:" + this.launchFlags);
        
        // SurfaceView
        SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        
        // ロゴ背景フラグ
        RequirementsUtil requirement = RequirementsUtil.getInstance();
        if (requirement.isBackgroundCameraFlag() || requirement.isBackgroundMovieFlag()) {
            // A transparent format lets content behind the surface show through when the camera or
            // movie background flag is on.
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        
        // スリープ防止
        if (!GameInfo.getInstance().isMarketMode()) {
            this.setKeepScreenOn(true);
        }
        // フォーカス
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setClickable(true);

        // 引数処理
        // アバターから起動した場合は引数を追加する
        if (!GameInfo.getInstance().isMarketMode()) {
            try {
                
                // Example: three data strings with avatar data loaded give argc 4, and index 3
                // receives the boot_from entry built from the ggee_AppId string resource.
                int datalen = data_strings.length;
                int argc = data_strings.length;
                if (GameInfo.getInstance().isAvatarDataLoaded()) {
                    argc += 1;
                }
                RuntimeLog.logDebug("arguments len:" + datalen + " argc:" + argc);
                arguments = new String[argc];
                
                System.arraycopy(data_strings, 0, arguments, 0, datalen);
                
                // アバターから起動している場合の bootfrom=appid を追加
                if (GameInfo.getInstance().isAvatarDataLoaded()) {
                    int idx = getResources().getIdentifier("ggee_AppId", "string", getContext().getPackageName());
                    RuntimeLog.logDebug("idx:" + idx);
                    arguments[datalen] = "boot_from=" + getContext().getString(idx);
                }
                
                
            } catch (Exception e) {
                // A null data_strings, for instance, fails on its length and lands here; the array
                // is then rebuilt holding only the boot_from entry, or left empty.
                RuntimeLog.logDebugWithThrowable("argument error", e);
                // 例外が発生した場合は引数無しで処理を継続する
                if (GameInfo.getInstance().isAvatarDataLoaded()) {
                    arguments = new String[1];
                    int idx = getResources().getIdentifier("ggee_AppId", "string", getContext().getPackageName());
                    arguments[0] = "boot_from=" + getContext().getString(idx);
                } else {
                    arguments = new String[0];
                }
            }
        } else {

            RuntimeLog.logDebug("arguments:"+data_strings);
            
            // 先頭2つはURL用
            int reservedCount = 2;
            // Slots 0 and 1 are filled with market URLs 1 and 2 below, so data strings start at
            // index 2; for example [a, b] becomes [url1, url2, a, b], and null gives just the two
            // URLs.
            if (data_strings == null) {
                arguments = new String[reservedCount];
            } else {
                arguments = new String[data_strings.length + reservedCount];
                for (int idx = 0; idx < data_strings.length; idx ++) {
                    RuntimeLog.logDebug("i:" + idx + " data:" + data_strings[idx]);
                    arguments[idx + reservedCount] = data_strings[idx];
                }
            }

            RegionUrls regionUrls = RegionUrls.getInstance();
            arguments[0] = regionUrls.getMarketUrl(1);
            arguments[1] = regionUrls.getMarketUrl(2);
            for (String data : arguments) {
                RuntimeLog.logDebug("data:" + data);
            }
        }
        
        // フォーカスを取る
        requestFocus();
        
    }
    
    
    
    /**
     * 何もしない
     */
    public static void init() {
    }
    
    
    /**
     * 初回起動時に通知する画面サイズを設定
     */
    public final void setSurfaceSize(int width, int height) {
        // Only stored here; surfaceCreated sends it after the first launch, so it must be set
        // before the surface is first created to take effect.
        RuntimeLog.logDebug("setSurfaceSize(" + width + ", " + height + ");");
        requestedWidth = width;
        requestedHeight = height;
    }
    
 
    /**
     * サーフェスの幅
     * @return
     */
    public final int getSurfaceWidth() {
        return surfaceWidth;
    }
    
    
    /**
     * サーフェスの高さ
     * @return
     */
    public final int getSurfaceHeight() {
        return surfaceHeight;
    }
    

    
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the back key so it never reaches the default key
                // handling.
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }    
    
    

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        
        RuntimeLog.logDebug("onWindowFocusChanged view:" + hasFocus);
        
        try {
            
            // The context must be the Launcher activity; a failed cast or any later exception is
            // logged and the focus change is dropped.
            Launcher activity = (Launcher)getContext();
            if ( activity.isFinishing() || GameInfo.getInstance().isFinishRequested()) {
                return;
            }
            
            // The activity hears of the change both before and after the runtime does, through two
            // separate hooks.
            activity.onViewFocusChange(hasFocus);
            
            // フォーカス設定
            Runtime.focusChanged(hasFocus);
            
            activity.onViewFocusChanged(hasFocus);
            
        } catch (Exception e1) {
            RuntimeLog.logException(e1);
            return;
        }
    }
    
    
    /** SurfaceHolder.Callbackのメソッド */
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        RuntimeLog.logDebug("surfaceChanged format w:" + w + " h:" + h);
        
        // The finishing check is best effort: if it throws, the size is still recorded.
        Launcher activity = (Launcher)getContext();
        try {
            if ( activity.isFinishing() ) {
                return;
            }
        } catch (Exception e1) {
        }
        
        surfaceWidth = w;
        surfaceHeight = h;

        // Outside market mode the size is only stored for the getters and is not sent to the
        // runtime.
        if (GameInfo.getInstance().isMarketMode()) {
            Runtime.surfaceChanged(w, h);
        }
    }

    
    /**
     * SurfaceHolder.Callbackのメソッド
     * 　ランタイムを起動
     */
    public final void surfaceCreated(SurfaceHolder holder) {
        
        RuntimeLog.logDebug("surfaceCreated");
        
        boolean firstRun = false;
        
        // Only the first creation counts as the first run; later creations launch again without
        // the requested size.
        if (!launched) {
            // 初回起動
            launched = true;
            firstRun = true;
            RuntimeLog.logDebug("first Runtime launch");
        }
        
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        if ( !GameInfo.getInstance().isMarketMode()) {
            // 通常起動
            Runtime.launch(sdk_int,
                           getHolder().getSurface(),
                           GameInfo.getInstance().getDataDir(),
                           (this.getContext().getApplicationInfo()).sourceDir,
                           baseDir,
                           gameName,
                           launchFlags,
                           launchOptions,
                           arguments,
                           RegionUrls.getInstance().getRegionId()
            );
        } else {
            // 商用版起動
            String dir = "/lib/"+gameName;
            // The market launch points the runtime at app.exe under /lib/<gameName> and passes the
            // GameInfo directories where the normal launch passes the region id.
            Runtime.marketlaunch(sdk_int,
                           getHolder().getSurface(),
                           GameInfo.getInstance().getDataDir(),
                           (this.getContext().getApplicationInfo()).sourceDir,
                           baseDir,
                           gameName,
                           dir + "/app.exe",
                           GameInfo.getInstance().getBaseDir(),
                           GameInfo.getInstance().getResDir(),
                           GameInfo.getInstance().getTmpDir(),
                           launchFlags,
                           launchOptions,
                           arguments
            );
        }
        
        if (firstRun) {
            // The size is sent only if setSurfaceSize set both values to non-zero.
            if (0 != requestedWidth && 0 != requestedHeight) {
                RuntimeLog.logDebug("Send first Runtime.surfaceChanged("+ requestedWidth + "," +  requestedHeight + ")");
                Runtime.surfaceChanged(requestedWidth, requestedHeight);
            }
        }
    }
    

    
    /** SurfaceHolder.Callbackのメソッド */
    public final void surfaceDestroyed(SurfaceHolder holder) {
        RuntimeLog.logDebug("surfaceDestroyed");
        
        RuntimeLog.logDebug("Runtime.surfaceDestroyed");
        
        Launcher activity = (Launcher)getContext();
        try {
            // While the activity is finishing, the runtime is not told that the surface went away.
            if ( activity.isFinishing() ) {
                return;
            }
        } catch (Exception e1) {
        }
        
        Runtime.surfaceDestroyed();
        
    }
    
    
    
}
