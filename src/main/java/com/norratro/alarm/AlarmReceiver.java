/*
 * Receives each fired alarm broadcast and drops that alarm's saved parameters and list entry,
 * since the alarm is spent. It then hands the intent to the service under a wake lock.
 */
package com.norratro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * 各種アラームからのブロードキャスト受信Receier
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RuntimeLog.logDebug("********** AlarmReceiver onReceive:" + intent);

        // 発火したアラームのパラメータ削除（不要になるのでＳＰから削除しておく）
        if (intent.hasExtra("id")){
            int id;
            id = intent.getIntExtra("id", 0);
            // Only an alarm that carries an id is removed from storage.
            AlarmScheduler.clearAlarmParams(context, id);
            AlarmScheduler.removeFromAlarmList(context, id);
        }

        // インテントをサービスで処理するように切り替え
        AlarmReceiverService.runInService(context, intent);
    }

}
