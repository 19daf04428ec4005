/*
 * Shows a fired alarm as a dialog-style screen and fills the title, message and buttons from the
 * layout and string ids. The message, launch type and app id come from the starting intent's
 * extras, which the service copies over in full from the alarm intent. The OK button opens the
 * launcher activity, going straight into play when the launch type is 1, and then closes this
 * screen. The cancel button only closes it.
 */
package com.norratro.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.utils.android.LauncherInfo;
import com.norratro.utils.android.RuntimeLog;

/**
 * アラーム通知画面を表示するアクティビティ
 */
public class AlarmActivity extends Activity {

    /**
     * Both fields are set at the start of onCreate, before any listener is attached, so the click
     * handlers can use them to start the launcher.
     */
    Activity activity = null;
    Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RuntimeLog.logDebug("********** AlarmActivity create");

        setContentView(LayoutIds.alarmDialog);
        activity = this;
        context = this.getApplicationContext();

        // 呼び出し元から受け取ったメッセージをセットする
        final Intent intent = getIntent();
        RuntimeLog.logDebug("setDialog");

        String msg = intent.getStringExtra("msg");
        // A missing ltype reads as 0, which gives a normal launch; only 1 selects direct play.
        // These values are final so the OK listener can capture them.
        final int ltype = intent.getIntExtra("ltype", 0);
        final String appid = intent.getStringExtra("appid");

        try
        {
            TextView tv_title = (TextView)findViewById(ViewIds.dialogTitle);
            TextView tv_msg = (TextView)findViewById(ViewIds.dialogMessage);
            Button button_ok = (Button)findViewById(ViewIds.dialogOkButton);
            Button button_cancel = (Button)findViewById(ViewIds.dialogCancelButton);
            Button button_extra = (Button)findViewById(ViewIds.dialogExtraButton);

            tv_title.setText(getText(StringIds.alarmDialogTitle));
            tv_msg.setText(msg);
            
            button_ok.setVisibility(View.VISIBLE);
            button_ok.setText(getString(StringIds.alarmOk));
            button_ok.setOnClickListener(new View.OnClickListener()
                {
                    public final void onClick(View v)
                    {
                        // ランチャーを起動する
                        Intent actintent = new Intent(Intent.ACTION_MAIN);
                        // The launcher class is looked up through LauncherInfo when the button is
                        // clicked. NEW_TASK lets it start in its own task from this screen.
                        actintent.setClassName(context, LauncherInfo.getLauncherActivity(context));
                        actintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actintent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        if (appid != null)
                        {
                            actintent.putExtra("appid", appid);
                        }
                        if (ltype == 1)
                        {
                            // 直接プレイの指定があった場合
                            actintent.putExtra("playtype", "direct");
                        }
                        activity.startActivity(actintent);

                        // 自分は終了する
                        finish();
                    }
                });

            button_extra.setVisibility(View.VISIBLE);
            button_cancel.setText(getString(StringIds.alarmCancel));
            button_cancel.setOnClickListener(new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    // 自分は終了する
                    finish();
                }
            });

            // 今回は表示しない
            button_extra.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            // If a view is missing or a string id fails, setup stops here. The screen keeps
            // whatever was set before the failure, and no button after that point gets a listener.
            return;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();        
    }

}
