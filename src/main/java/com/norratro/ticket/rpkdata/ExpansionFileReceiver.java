/*
 * Broadcast receiver that passes each intent it receives to DownloaderService.a together with
 * ExpansionFileService, whose c method returns this class's name.
 */
package com.norratro.ticket.rpkdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionFileReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // 拡張ファイル処理を行うサービスを指定
            DownloaderService.a(context, intent,
                    ExpansionFileService.class);
        } catch (Exception e) {
            // Exceptions are only printed, so a failed hand-off does not crash the receiver.
            e.printStackTrace();
        }
    }
}
