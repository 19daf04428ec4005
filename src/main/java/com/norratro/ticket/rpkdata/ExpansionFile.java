/*
 * Public entry point that starts the expansion-file version check and download through the one
 * ExpansionDownloader this object creates.
 */
package com.norratro.ticket.rpkdata;

import android.content.Context;

import com.galsanix.vividruntime.launcher.DownloadCallback;
import com.norratro.utils.noProguardInterface;

/**
 * 拡張APKファイルクラス。
 */
public final class ExpansionFile implements noProguardInterface {

    private ExpansionDownloader mUtil = new ExpansionDownloader();
    
    /**
     * 拡張APK(本体データ)のダウンロード処理
     */
    public final void downloadBody(Context context, DownloadCallback indicator) {
        mUtil.startDownload(context, indicator);
    }
}
