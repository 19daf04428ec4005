/*
 * Looks up this app's launcher activity, icon and label by asking PackageManager for every
 * MAIN/LAUNCHER activity and keeping the entries whose package matches the context's own. Each
 * lookup scans the whole list, and when several entries match, the last one wins. getPushIconId
 * first tries a drawable named in the ggee_push_icon meta-data and otherwise falls back to the
 * launcher icon.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * ランチャー設定情報のための
 * ユーティリティです.
 */
public final class LauncherInfo {
    /**
     * ランチャーActivityを取得します.
     * @param mainCtx コンテキスト
     * @return ランチャーActivityの{@link String}表現
     */
    public static String getLauncherActivity(final Context mainCtx) {
        // Stays null when no launcher activity belongs to this package.
        String mainActivity = null;

        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = mainCtx.getPackageManager();
        // The query returns launcher activities from all installed packages, so the loop filters
        // by package name.
        List<ResolveInfo> list = pm.queryIntentActivities(main, 0);

        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            // A non-matching entry keeps the previous value, so the result is the last matching
            // entry in the list.
            mainActivity = (info.activityInfo.packageName.equals(mainCtx.getPackageName()))
            ? info.activityInfo.name : mainActivity;
        }

        return mainActivity;
    }

    /**
     * ランチャーアイコンIDを取得します.
     * @param mainCtx コンテキスト
     * @return ランチャーアイコンID
     */
    public static int getLauncherIconId(final Context mainCtx) {
        // Stays 0 when no launcher activity belongs to this package.
        int iconId = 0;
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = mainCtx.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(main, 0);

        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(mainCtx.getPackageName())) {
                // The activity's own icon is preferred, and the application icon is used when the
                // activity sets none (0).
                iconId = (info.activityInfo.icon != 0)
                    ? info.activityInfo.icon
                    : mainCtx.getApplicationInfo().icon;
            }
        }

        return iconId;
    }

    /**
     * push時のstatusBar表示用iconを取得します。metaDataに定義があればそれを採用し、無ければアプリiconを利用する.
     * @param ctx {@link Context}
     * @return アイコンID
     */
    public static int getPushIconId(final Context ctx) {
        try {
            // キャッシュ機構はいまのところ用意していないので
            // リクエスト毎に動的取得している
            // metaDataをpull
            final String metaDataPushIcon = PackageUtils.getMetaDataString(ctx, "ggee_push_icon");
            // With no meta-data value, control skips to the launcher icon fallback below.
            if (metaDataPushIcon != null) {
                // icon画像指定があれば採用
                final int iconId = ctx.getResources().getIdentifier(metaDataPushIcon, "drawable", ctx.getPackageName());
                RuntimeLog.logDebug("getPushIconId ret:" + iconId);
                return iconId;
            }
        } catch (Exception e) {
            // Exceptions are logged, and control falls through to the launcher icon.
            RuntimeLog.logDebugWithThrowable("getPushIconId error", e);
        }
        // 無ければアプリiconを採用
        return getLauncherIconId(ctx);
    }

    /**
     * ランチャー名のリソースIDを取得します.
     * @param mainCtx コンテキスト
     * @return ランチャー名のリソースID
     */
    public static int getLauncherLabelId(final Context mainCtx) {
        // Stays 0 when no launcher activity belongs to this package.
        int labelId = 0;
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = mainCtx.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(main, 0);

        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(mainCtx.getPackageName())) {
                // The activity's label resource is preferred, and the application's label is used
                // when the activity's is 0.
                labelId = (info.activityInfo.labelRes != 0)
                    ? info.activityInfo.labelRes
                    : mainCtx.getApplicationInfo().labelRes;
            }
        }

        return labelId;
    }
}
