/*
 * Shows a black splash screen until it is hidden, with a centred image and a right-aligned text
 * near the bottom-right corner. The sized constructor picks the image, either the game splash file
 * letterboxed to the view by makeGameSplash or the built-in logo, and sets the version text.
 * Market mode replaces both with a plain loading text and no image. onDraw records the time of the
 * first draw. hideSplash uses that time to keep the splash up for at least one second before
 * hideViewDelayed hides it on the handler and passes focus to the runtime surface view.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.galsanix.vividruntime.app.RequirementsUtil;
import com.norratro.config.RegionUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

/***************************************************************************************************
 * class  SplashView
 * @brief 起動時のスプラッシュとバージョン文言を表示する
 ***************************************************************************************************
 */
public class SplashView extends RelativeLayout {
    
    
    private final int margin = 20;

    private boolean drawStarted = false;
    /**
     * Cleared by hideViewDelayed; once it is false, onDraw draws nothing more.
     */
    boolean splashActive = true;
    /**
     * Time of the first onDraw; it stays 0 if the view has never drawn, which makes hideSplash use
     * the minimal delay.
     */
    private long startTime;
    
    private int viewWidth = 0;
    private int viewHeight = 0;
    
    String loadingText;
    Bitmap splashBitmap;
    protected Handler handler;


    /**
     * This constructor takes its size from the default display and loads no image or text, so only
     * the black background shows.
     */
    public SplashView(Context context,final Handler handler) {
        super(context);
        this.handler = handler;
        this.setBackgroundColor(Color.BLACK);

        // 画面サイズを決定
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();
    }



    /**
     * @brief 画面サイズを指定して生成
     * @param w
     * @param h
     */
    public SplashView(Context context, final Handler handler, int w, int h) {
        super(context);
        
        this.handler = handler;
        this.setBackgroundColor(Color.BLACK);
        
        RuntimeLog.logDebug("setViewSize(" + w + ", " + h + ");");
        viewWidth = w;
        viewHeight = h;
        
        RuntimeLog.logDebug("RuntimeLogoView create");
        
        // ゲームスプラッシュの存在チェック
        RuntimeLog.logDebug("splash:" + RequirementsUtil.getInstance().getSplashImage());
        // Only a non-empty splash name in the requirements selects the game image; null or empty
        // falls back to the runtime logo.
        if (RequirementsUtil.getInstance().getSplashImage() != null && RequirementsUtil.getInstance().getSplashImage().length() != 0) {
            RuntimeLog.logDebug("game bg splash");
            try {
                // decodeFile returns null for a missing or unreadable file; makeGameSplash then
                // fails inside its own catch and leaves splashBitmap null.
                makeGameSplash(BitmapFactory.decodeFile(GameInfo.getInstance().getRootDir() + "/" + GameInfo.getInstance().getAppId() + "/" + RequirementsUtil.getInstance().getSplashImage()));
            } catch (Exception e) {
                RuntimeLog.logErrorWithThrowable("makeGameSplash error:" + e.toString(),e);
            }
        }
        else
        {
            // ランタイムロゴのスプラッシュ
            RuntimeLog.logDebug("vividruntime logo splash");
            splashBitmap = BitmapFactory.decodeResource(context.getResources(), AppIcons.SPLASH_LOGO);
        }
        
        
        loadingText = buildVersionText(context);
        
        // マーケット版
        if (GameInfo.getInstance().isMarketMode()) {
            // ローディング文言
            loadingText = "Now Loading...";
            // In market mode the image chosen above is discarded, so only the loading text is
            // drawn.
            splashBitmap = null;
        }
        
        // フェードイン
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        // Fades the view in from fully transparent over 400 ms.
        animation.setDuration(400);
        this.startAnimation(animation);
        
        
    }

    
    
    /**
     * バージョン表示文字列を作成
     * @param context
     * @return
     */
    private static String buildVersionText(Context context) {
        // Example: a debuggable build with versionName 1.2 gives " Version 1.2 DBG"; when the
        // tracking config has changed, the market URL at index 0 and " SERVER" are appended.
        String text = " Version ";
        String label = "undefined";
        boolean debug = false;
        try {
            PackageInfo packageinfo =
                context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            ApplicationInfo ai = packageinfo.applicationInfo;
            label = packageinfo.versionName;
            debug = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // If the package info cannot be read, the label stays "undefined" and the build counts
            // as release.
            label = "undefined";
        }
        text += label;
        text += debug ? " DBG" : " REL";

        if (!TrackingParams.isConfigUnchanged()) {
            RegionUrls regionUrls = RegionUrls.getInstance();
            text += " " + regionUrls.getMarketUrl(0);
            text += " SERVER";
        }
        return text;
    }
    
    
    
    
    /**
     * 表示開始から最低1秒経ってからスプラッシュを隠す
     */
    public void hideSplash() {
        long luTime = System.currentTimeMillis();
        
        // delay
        long delay = 1;
        // Example: a call 300 ms after the first draw gives a 700 ms delay, while at 1500 ms the
        // delay stays 1 ms.
        if ((luTime - startTime) < 1000) {
            // 1000msec 経っていない場合は遅延実行
            delay =  1000 - (luTime - startTime);
        }

        // ディレイを開始
        hideViewDelayed(delay);

    }

    /**
     * ディレイを開始
     * @param delay
     */
    public final void hideViewDelayed(long delay) {
        
        RuntimeLog.logDebug("invisibleView delayed:" + delay);
        
        handler.postDelayed(new Runnable() {
            public final void run() {
                // Runs on the handler's thread; after this, onDraw stops drawing, and the bitmap
                // and text are released.
                splashActive = false;
                setVisibility(View.GONE);
                
                // ここでnullに！
                splashBitmap = null;
                loadingText = null;
                
                // フォーカスを設定
                RuntimeSurfaceView surfaceView = (RuntimeSurfaceView)GameViewManager.getInstance().getView(2);
                surfaceView.requestFocus();
            }
        }, delay);
    }


    /**
     * 画面サイズに合わせたスプラッシュ画像を作成
     * @param bg
     */
    protected final void makeGameSplash(Bitmap bg) {
        
        try {
            int w = bg.getWidth();
            int h = bg.getHeight();
            
            double fw = (double)viewWidth / (double)w;
            double fh = (double)viewHeight / (double)h;
            int resizeImageWidth, resizeImageHeight;
            int paddingHorizontal = 0;
            int paddingVertical = 0;
            
            // The smaller of the two ratios is used, so the image fits inside the view and keeps
            // its aspect. Example: a 1280×720 view and an 800×600 image give fw 1.6 and fh 1.2, so
            // the image is scaled by 1.2 to 960×720.
            if (fw > fh) {
                resizeImageWidth = (int)((double)w * fh);
                resizeImageHeight = (int)((double)h * fh);
            } else {
                resizeImageWidth = (int)((double)w * fw);
                resizeImageHeight = (int)((double)h * fw);
            }
            
            // Continuing the example, 320 spare pixels give 160 of padding on each side. With an
            // odd spare such as 321, both sides still get 160 and the image grows by one pixel, so
            // it meets the right band without a gap.
            if (viewWidth > resizeImageWidth) {
                paddingHorizontal = (viewWidth - resizeImageWidth) / 2;
                if ((viewWidth - resizeImageWidth) % 2 == 1) {
                    resizeImageWidth++;
                };
            }
            if (viewHeight > resizeImageHeight) {
                paddingVertical = (viewHeight - resizeImageHeight) / 2;
                if ((viewHeight - resizeImageHeight) % 2 == 1) {
                    resizeImageHeight++;
                };
            }
            
            RuntimeLog.logDebug("w:" + w + " h:" + h);
            RuntimeLog.logDebug("fw:" + fw + " fh:" + fh);
            RuntimeLog.logDebug("drawWidth:" + resizeImageWidth + " drawHeight:" + resizeImageHeight);
            RuntimeLog.logDebug("paddingVertical:" + paddingVertical + " paddingHorizontal:" + paddingHorizontal);
            
            // The result has the full view size, so onDraw centres it at offset zero unless the
            // device offset applies.
            this.splashBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            RuntimeLog.logDebug("mSplash:" + this.splashBitmap);
            
            // ビットマップを構築
            Canvas gc = new Canvas(this.splashBitmap);
            
            // The top and bottom bands stretch the image's first and last pixel rows across the
            // padding; the left and right bands below do the same with its first and last columns.
            if (0 != paddingVertical) {
                // 上の行をコピー
                Rect src = new Rect(0, 0, w, 1);
                Rect dst = new Rect(0, 0, viewWidth, paddingVertical);
                gc.drawBitmap(bg, src, dst, null);
                
                // 下の行をコピー
                src = new Rect(0, h - 1, w, h);
                dst = new Rect(0, viewHeight - paddingVertical, viewWidth, viewHeight);
                gc.drawBitmap(bg, src, dst, null);
            }
            
            if (0 != paddingHorizontal) {
                // 左の行をコピー
                Rect src = new Rect(0, 0, 1, h);
                Rect dst = new Rect(0, 0, paddingHorizontal, viewHeight);
                gc.drawBitmap(bg, src, dst, null);
                // 右の行をコピー
                src = new Rect(w - 1, 0, w, h);
                dst = new Rect(viewWidth - paddingHorizontal, 0, viewWidth, viewHeight);
                gc.drawBitmap(bg, src, dst, null);
            }
            
            // データを本体にコピー
            Rect src = new Rect(0, 0, w, h);
            // The scaled image sits between the bands, starting at the padding offsets.
            Rect dst = new Rect(paddingHorizontal, paddingVertical, paddingHorizontal + resizeImageWidth, paddingVertical + resizeImageHeight);
            gc.drawBitmap(bg, src, dst, null);

        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("makeGameSplash error:" + e.toString(),e);
        }
    }

    
    /**
     * ローディング文言を消す
     */
    protected final void clearLoadingText(String loadText) {
        // Only the text is cleared; onDraw keeps drawing the image but skips the text.
        loadingText = null;
    }





    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is swallowed here, so pressing it while the splash is up has no
                // effect.
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
    

    /**
     * override onDraw
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The first draw fixes startTime, the point from which hideSplash measures the minimum
        // display time.
        if (!drawStarted) {
            RuntimeLog.logDebug("Start onDraw");
            drawStarted = true;
            startTime = System.currentTimeMillis();
        }
        
        if (splashActive) {
            try
            {
                // ロゴ表示
                if (splashBitmap != null) {
                    
                    int viewWidth = this.viewWidth;
                    int viewHeight = this.viewHeight;
                    final int bitmapWidth = splashBitmap.getWidth();
                    final int bitmapHeight = splashBitmap.getHeight();
                    final Configuration config = this.getResources().getConfiguration();
                    
                    int xOffset = 0;
                    int yOffset = 0;
                    // Sony Tablet P の大画面では表示位置をずらす
                    if (Build.MODEL.equals("Sony Tablet P") && viewWidth >= 960) {
                        // 縦画面
                        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // On the device model matched by name, with a width of at least 960,
                            // portrait shifts the image left by a quarter of the width and
                            // landscape shifts it up by a quarter of the height.
                            xOffset = -viewWidth / 4;
                        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            yOffset = -viewHeight / 4;
                        }
                    }
                    
                    // Centres the bitmap; one larger than the view gets negative offsets and is
                    // cropped on both sides.
                    final int xPos = xOffset + (viewWidth - bitmapWidth) / 2;
                    final int yPos = yOffset + (viewHeight - bitmapHeight) / 2;
                    
                    final Rect srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                    final Rect desRect = new Rect(xPos, yPos, xPos + bitmapWidth,
                            yPos + bitmapHeight);

                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(splashBitmap, srcRect, desRect, null);
                    
                }
            } catch (Exception e)
            {
                RuntimeLog.logErrorWithThrowable("error: e" + e.toString(),e);
            }

            
            if (loadingText != null) {
                try
                {
                    // ロード状態
                    int loadingLabelWidth = viewWidth;
                    int loadingLabelHeight = viewHeight;
                    // Text size is 20, or 10 when the shorter side is at most 320.
                    int loadingLabelSize = 20;
                    
                    int viewSize = viewWidth < viewHeight ? viewWidth : viewHeight;
                    
                    if (viewSize <= 320) {
                        loadingLabelSize = 10;
                    } 
                    
                    Paint paint = new Paint();
                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setAntiAlias(true);
                    paint.setTextSize(loadingLabelSize);
                    paint.setShadowLayer(2, 1, 2, Color.GRAY);
                    
                    // Red text marks a changed tracking config, the same case in which
                    // buildVersionText adds the server suffix.
                    if (!TrackingParams.isConfigUnchanged()) {
                        paint.setColor(Color.RED);
                    } else {
                        paint.setColor(0xffA0A0A0);
                    }
                    
                    // The text is right-aligned and anchored one text size in from the right and
                    // bottom edges; for a 1280×720 view it ends at x 1260 on baseline y 700.
                    canvas.drawText(loadingText, loadingLabelWidth - loadingLabelSize,
                            loadingLabelHeight - loadingLabelSize, paint);
                } catch (Exception e)
                {
                    RuntimeLog.logException(e);
                }
            }
            
        }
    }
    



}
