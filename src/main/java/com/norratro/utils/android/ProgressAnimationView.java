/*
 * Shows a loading spinner that can be replaced by a looping frame animation cut from one sprite
 * sheet. setAnimation reads sfile plus ".xml" and ".png" through SessionStore. From the attributes
 * of a progressanimation element it takes cell size, frame count, total duration and an optional
 * screen-percentage size. It then cuts the sheet into frames, sizes the view and swaps it in.
 * Every change to the child views is posted through the owning Activity's runOnUiThread, so both
 * public methods may be called from a worker thread, and each replaces all current children.
 */
package com.norratro.utils.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.utils.service.SessionStore;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * プログレスアニメーション表示用Relative View
 *
 */
public final class ProgressAnimationView extends RelativeLayout {

    /**
     * Kept for runOnUiThread and for reading the window's display metrics; the view itself is
     * built on the application context.
     */
    private Activity activity;

    public ProgressAnimationView(Activity activity) {
        super(activity.getApplicationContext());

        this.activity = activity;
        // Must come after activity is assigned, because showLoading posts through it. The spinner
        // stays until setAnimation replaces it.
        showLoading();
    }

    /**
     * フレームアニメーションを作成し、AnimationDrawableへ登録して返却します。<br>
     * １個のイメージファイルを複数のフレームに切り分けてつなぎます。<br>
     * 
     * @param filepath
     *            アニメーションで使用するイメージファイルのパス
     * @param cellwidth
     *            イメージファイル内の画像の横幅
     * @param cellheight
     *            イメージファイル内の画像の縦幅
     * @param cellcount
     *            画像の連続枚数
     * @param length
     *            全体の動画時間(ミリ秒)
     * @return AnimationDrawable
     */
    private static AnimationDrawable buildFrameAnimation(String filepath, int cellwidth, int cellheight,
            int cellcount, int length) {
        // Always returns a non-null drawable, holding only the frames cut before any failure,
        // possibly none. A missing file or undecodable image throws inside the outer try and
        // yields an empty animation.
        AnimationDrawable anim = new AnimationDrawable();
        // アニメーションは繰り返し表示したい場合は、setOneShotメソッドの引数にfalseを指定します。
        anim.setOneShot(false);// ループする。

        try {
            byte[] bdata = SessionStore.getBytes(filepath);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);

            // 画像の幅、高さ取得
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int cx = 0;
            int cy = 0;
            // With length 1000 and cellcount 8, each frame lasts 125 ms; integer division drops
            // any remainder. cellcount 0 throws ArithmeticException, which the outer catch
            // handles, leaving no frames.
            int mspf = length / cellcount;

            // 画像を個別に切り抜き、アニメーションの対象へ登録していく。
            while (true) {
                try {

                    // createBitmap throws when the cell reaches past the sheet, for example when
                    // cellwidth exceeds the image width. The loop then ends with the frames cut so
                    // far.
                    Bitmap cutbmp = Bitmap.createBitmap(bitmap, cx, cy, cellwidth, cellheight);
                    if (cutbmp != null) {
                        // アニメーションにFrameを追加します。
                        anim.addFrame(new BitmapDrawable(cutbmp), mspf);
                    }

                } catch (Exception e) {
                    RuntimeLog.logError("createAnimationDrawable add frame error:" + e);
                    break;
                }

                // Checked before advancing, so exactly cellcount frames are kept when the sheet
                // holds at least that many cells.
                if (anim.getNumberOfFrames() >= cellcount) {
                    break;
                }

                // Trace for a 256x128 sheet with 64x64 cells and cellcount 8. On row 0, x runs 0,
                // 64, 128 and 192. At x 256 the next cell would end at 320, past 256, so y moves
                // to 64, which still fits because 64 + 64 = 128, and x resets to 0 for frames 5 to
                // 8. A sheet with fewer cells stops when the next row would pass the bottom edge.
                cx += cellwidth;// 次へ
                if ((cx + cellwidth) > width) {
                    cy += cellheight;
                    if ((cy + cellheight) > height) {
                        break;
                    }
                    cx = 0;
                }
            }
        } catch (Exception e) {
            RuntimeLog.logError("createAnimationDrawable e:" + e);
        }

        return anim;
    }

    /**
     * displaywidth and displayheight are percentages of the screen size in pixels. A value of 0 or
     * less lets that side follow the cell's aspect ratio. When both are unset, or the metrics
     * cannot be read, the cell size in pixels is used unchanged.
     */
    private RelativeLayout.LayoutParams computeLayoutParams(int origwidth, int origheight,
            int displaywidth, int displayheight) {
        int width = origwidth;
        int height = origheight;
        float asp_wh = (float) width / height;// x / y

        // 画面サイズを取得
        Display dis = null;
        DisplayMetrics metrics = null;
        try {
            dis = activity.getWindowManager().getDefaultDisplay();
            metrics = new DisplayMetrics();
            dis.getMetrics(metrics);
        } catch (Exception e) {
            metrics = null;
        }

        if (metrics != null) {

            if (displaywidth > 0) {
                width = (int) (metrics.widthPixels * (displaywidth / 100.0f));
            }
            if (displayheight > 0) {
                height = (int) (metrics.heightPixels * (displayheight / 100.0f));
            }

            // Example: a 64x32 cell has aspect 2.0, and displaywidth 50 on a 1080-pixel-wide
            // screen gives width 540 and height 540 / 2.0 = 270. When both percentages are set,
            // each side is scaled on its own and the aspect ratio is not kept.
            if (displaywidth <= 0 && displayheight > 0) {
                width = (int) (height * asp_wh);
            }
            if (displayheight <= 0 && displaywidth > 0) {
                height = (int) (width / asp_wh);
            }
        }

        return new LayoutParams(width, height);
    }

    /**
     * Collects the attributes of every progressanimation start tag into one map of name to string
     * value. A later tag overwrites a repeated attribute name, and other elements are ignored. A
     * parse error stops reading and returns what was gathered, and a missing file gives an empty
     * map, so callers must check each value.
     */
    private static HashMap parseAnimationXml(String filepath) {
        HashMap ret = new HashMap();
        ret.clear();

        try {

            XmlPullParser parser = Xml.newPullParser();
            byte[] xmldata = SessionStore.getBytes(filepath);

            // XMLデータをパースするParserをセット
            StringReader sr = new StringReader(new String(xmldata, "utf-8"));
            parser.setInput(sr);

            while (true) {
                try {
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                } catch (Exception e) {
                    // 読み進められない場合はそれまでの結果を返す
                    break;
                }

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("progressanimation")) {
                        for (int n = 0; n < parser.getAttributeCount(); n++) {
                            ret.put(parser.getAttributeName(n), parser.getAttributeValue(n));
                        }
                    }
                }
            }
        } catch (Exception e) {
            RuntimeLog.logError("parseAnimationXml parseXml error:" + e);
        }

        return ret;
    }

    /**
     * アニメーションをセットします。<br>
     * 
     * @param sfile
     *            アニメーション用ディレクトリ＋ファイル名
     * @return エラー時負の値
     */
    public int setAnimation(String sfile) {
        // Returns 0 once the swap has been posted. It returns -4 when either file is missing or no
        // frame could be cut, and -5 when cellwidth, cellheight, cellcount or length is absent or
        // not an integer. On a negative result the current children are left as they are.
        int res = 0;

        String xmlfile = sfile + ".xml";
        String pngfile = sfile + ".png";

        // check
        if (!SessionStore.hasData(xmlfile)) {
            RuntimeLog.logDebug("setAnimation error not xmlfile:" + xmlfile);
            return -4;
        }
        if (!SessionStore.hasData(pngfile)) {
            RuntimeLog.logDebug("setAnimation error not pngfile:" + pngfile);
            return -4;
        }

        // parse
        HashMap map = parseAnimationXml(xmlfile);

        // param
        int cellwidth = 0;
        int cellheight = 0;
        int cellcount = 0;
        int length = 0;

        int displaywidth = 0;
        int displayheight = 0;

        try {
            cellwidth = Integer.parseInt((String) map.get("cellwidth"));
            cellheight = Integer.parseInt((String) map.get("cellheight"));
            cellcount = Integer.parseInt((String) map.get("cellcount"));
            length = Integer.parseInt((String) map.get("length"));
        } catch (Exception e) {
            RuntimeLog.logDebug("setAnimation error xml params");
            return -5;
        }

        // displaywidth and displayheight are optional. A missing or non-numeric value becomes 0,
        // meaning no screen-relative sizing for that side.
        try {
            displaywidth = Integer.parseInt((String) map.get("displaywidth"));
        } catch (Exception e) {
            displaywidth = 0;
        }
        try {
            displayheight = Integer.parseInt((String) map.get("displayheight"));
        } catch (Exception e) {
            displayheight = 0;
        }

        final AnimationDrawable anim = buildFrameAnimation(pngfile, cellwidth, cellheight, cellcount,
                length);
        if (anim == null || anim.getNumberOfFrames() <= 0) {
            RuntimeLog.logDebug("setAnimation create png to animation error");
            return -4;
        }

        // The view is sized from a single cell, not from the whole sheet.
        final RelativeLayout.LayoutParams params = computeLayoutParams(cellwidth, cellheight, displaywidth,
                displayheight);

        // The swap may run after this method returns when it is called off the UI thread. The
        // final locals are what let the Runnable capture anim and params.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeAllViews();

                ImageView img = new ImageView(getContext());
                img.setBackgroundDrawable(anim);
                addView(img, params);

                anim.start();
            }
        });

        return res;
    }

    /**
     * Replaces all children with a ProgressBar in the platform's inverse style, sized to its
     * content and, with no layout rules, placed at the top-left. Calling it after setAnimation
     * returns the view to the loading state.
     */
    public void showLoading() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeAllViews();

                ProgressBar pb = new ProgressBar(getContext(), null,
                        android.R.attr.progressBarStyleInverse);
                LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                addView(pb, param);
            }
        });
    }
}
