/*
 * Stores the user's display-fit choice in preferences and rewrites the density values of the app's
 * Resources display metrics. fitDisplay saves the flag first and copies the window's density and
 * scaledDensity into the Resources metrics. Only when canFitResources and isFitEnabled both return
 * true does it replace density with the window width in pixels divided by baseDensity.
 * isFitEnabled reads back the flag that fitDisplay saved under the same name and key.
 * canFitResources requires the ClientConstants switch, a positive baseDensity and a
 * large-or-bigger screen.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.norratro.config.ClientConstants;

/**
 * 表示調整ユーティリティ.
 */
public final class DisplayFitter {
    /** 密度計算の基準となる画面幅. */
    private static int baseDensity = 0;

    /**
     * コンテキストの設定と反映処理を行います.
     * @param isUse 処置を行う場合はtrue; 行わない場合はfalse
     */
    public static void fitDisplay(final Context context, final boolean isUse) {
        // Any exception in the steps below is logged and swallowed, so a failure part way through
        // can leave the metrics only partly updated.
        try {
            // 設定を保存します.
            PrefsUtil.putValue(
                context,
                "disputil_usersetting_isfit",
                isUse ? "true" : "false",
                "YOUR_DISPLAY_SETTING_KEY"
            );

            // 現在のデバイスの密度を取得します.
            final WindowManager windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE
            );
            final DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);

            // デバイス依存の密度の初期値を取得します.
            final Resources resources = context.getResources();
            // The DisplayMetrics object held by Resources is changed in place, so later lookups
            // through these Resources use the new values.
            DisplayMetrics metrics = resources.getDisplayMetrics();
            metrics.density = outMetrics.density;
            metrics.scaledDensity = outMetrics.scaledDensity;

            baseDensity = baseDensity;
            // isFitEnabled reads the flag written at the top of this method, so the choice passed
            // in as isUse takes effect on this call.
            if (canFitResources(resources) && isFitEnabled(context)) {
                // デバイスの密度を取得します.
                final WindowManager windowManager2 = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE
                );
                final DisplayMetrics outMetrics2 = new DisplayMetrics();
                windowManager2.getDefaultDisplay().getMetrics(outMetrics2);

                // ベースデバイスとの密度比を計算します.
                final DisplayMetrics metrics2 = resources.getDisplayMetrics();
                // The width is cast to float before dividing, so the result keeps its fraction;
                // for example, 1080 pixels over a baseDensity of 360 gives 3.0. canFitResources
                // has already required baseDensity > 0, so this never divides by zero.
                metrics2.density = ((float)outMetrics2.widthPixels / baseDensity);
                metrics2.scaledDensity = metrics2.density;
            }
        } catch (Exception e) {
            RuntimeLog.logException(e);
        }
    }

    /**
     * ユーザーのFit設定値を取得します.
     * @return ユーザーの設定値
     */
    public static boolean isFitEnabled(final Context cnt) {
        // Defaults to enabled, and stays true if reading the preference throws.
        boolean result = true;
        try {
            // Only the exact string "false" disables fitting; any other stored value counts as
            // enabled.
            if (!PrefsUtil.getValue(cnt, "disputil_usersetting_isfit", "YOUR_DISPLAY_SETTING_KEY").equals("false")) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            RuntimeLog.logException(e);
        }
        return result;
    }

    /**
     * 表示調整を行えるかチェックします.
     * @param res {@link Resources}
     * @return 行える場合はtrue
     */
    public static boolean canFitResources(final Resources res) {
        // A baseDensity of 0 or less always returns false, which also keeps fitDisplay from
        // dividing by it.
        if (ClientConstants.enabled && baseDensity > 0) {
            // 設定が有効且つ基準値が正しく取得できた場合のみ、
            // 表示調整を行います.
            if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE)  {
                // The size bits are compared by value, so large and any larger size bucket pass,
                // while small, normal and undefined do not.
                return true;
            }
        }

        return false;
    }
}
