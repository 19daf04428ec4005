/*
 * Activity that shows the launcher icon and label with a start button and a later button. The
 * start button opens Launcher with a copy of the intent that opened this activity. The later
 * button, the back key and leaving the activity while it is not finishing each post a notification
 * that reopens the game through a launch URI, then finish. Each of these handlers calls finish
 * before the activity pauses, so a close posts at most one notification.
 */
package com.norratro.ticket.rpkdata;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.Launcher;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.ActivityTrackSimpleBase;
import com.norratro.utils.android.LauncherInfo;
import com.norratro.utils.android.NotificationHelper;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

/**
 * ゲーム起動中断ダイアログ
 */
public class StartDialogActivity extends ActivityTrackSimpleBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RuntimeLog.logDebug("onCreate");

        TrackerFacade.setContext(getApplicationContext());
        TrackerFacade.setRootTag(ServiceFacade.getInstance().getAppId());

        TrackerFacade.trackPageView("start_dialog");

        setContentView(ResourceLookup.getInstance().getResourceId("layout", "ggee_dialog_game_start"));

        RuntimeLog.logDebug("setDialog");

        try {

            // The layout and views are found by resource name at run time. If any lookup or cast
            // throws, the rest of the setup is skipped without a message.
            ImageView iconView = (ImageView)findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_id_dialog_game_start_icon"));
            TextView titleView = (TextView)findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_id_dialog_game_start_title"));
            Button btnPositive = (Button)findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_dialog_btn_positive"));
            Button btnNegative = (Button)findViewById(ResourceLookup.getInstance().getResourceId("id", "ggee_dialog_btn_negative"));

            iconView.setImageResource(LauncherInfo.getLauncherIconId(getApplicationContext()));
            titleView.setText(getString(LauncherInfo.getLauncherLabelId(getApplicationContext())));

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copying the incoming intent keeps its action, data and extras, while the
                    // component is switched to Launcher.
                    Intent intent = new Intent(getIntent());
                    intent.setComponent(new ComponentName(getPackageName(), Launcher.class.getName()));
                    startActivity(intent);
                    // finish runs before this activity pauses, so onPause sees isFinishing as true
                    // and posts no notification.
                    finish();
                }
            });

            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyLater();
                    // Finishing right after notifyLater keeps onPause from posting the
                    // notification a second time.
                    finish();
                }
            });

        } catch (Exception ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RuntimeLog.logDebug("onPause");
        // Leaving the dialog any other way, for example when another activity comes to the front,
        // also counts as choosing later.
        if(!isFinishing()) {
            // 終了中でなければ通知を登録して閉じる
            notifyLater();
            finish();
        }
    }

    /**
     * 通知バーにゲーム起動の通知を登録する
     */
    final void notifyLater() {

        try {
            RuntimeLog.logDebug("laterGame");

            Intent nfyIntent = new Intent(Intent.ACTION_VIEW);
            // The URI is the facade's scheme followed by ://launch/, the app id and a trailing
            // slash.
            nfyIntent.setData(Uri.parse(ServiceFacade.getInstance().getScheme() + "://launch/"+ ServiceFacade.getInstance().getAppId() + "/"));
            nfyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            nfyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nfyIntent.putExtra("playtype", "direct");

            // Request code 30000 with FLAG_CANCEL_CURRENT cancels any earlier matching pending
            // intent before creating this one. Because the notification id is also 30000, a new
            // notification replaces an earlier one instead of adding another.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 30000, nfyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notify = NotificationHelper.createLargeIconNotification(
                    getApplicationContext(),
                    30000,
                    getString(ResourceLookup.getInstance().getResourceId("string", "ggee_statusbar_playing_message")),
                    System.currentTimeMillis(),
                    pi);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(30000, notify);

            TrackerFacade.trackPageView("start_dialog_later");
        } catch (Exception ex) {
            RuntimeLog.logErrorWithThrowable("later game error", ex);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed and treated like the later button; other keys and
        // actions go to the default handling.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_BACK:  // 戻るボタン
                notifyLater();
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
