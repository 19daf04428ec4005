/*
 * Background service that asks a server whether the app or its game data has an update, records
 * the answer in preferences and broadcasts a finish action. onStartCommand reads the app id and
 * preference keys from the intent and starts a worker thread. That thread calls checkForUpdate,
 * stores the APK update URL and the update flag when they are present, and sends the finish
 * broadcast, adding an rpk_update extra when the data needs updating. It then saves the check date
 * and stops the service. checkForUpdate posts the app id, version code and device id and parses
 * the JSON reply into an UpdateCheckState.
 */
package com.norratro.ticket.rpkdata;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.galsanix.vividruntime.launcher.AppInfo;
import com.galsanix.vividruntime.launcher.AppStore;
import com.galsanix.vividruntime.launcher.extension.MyHttp;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.TrackingParams;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class GameDataRPKUpdateCheckService extends Service {

    /** コンテキスト */
    Context context;

    @Override
    public IBinder onBind(Intent intent) {
        RuntimeLog.logDebug("TicketLoaderUpdateCheckService onBind");
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        RuntimeLog.logDebug("TicketLoaderUpdateCheckService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            RuntimeLog.logDebug("TicketLoaderUpdateCheckService onStartCommand flags:" + flags + " startId:" + startId);

            TrackingParams.initQuery(getApplicationContext());

            context = getApplicationContext();

            // All extras may be null; the preference keys updateFlagKey, apkUpdateUrlKey and
            // updateDateKey come from the caller.
            final String appId = intent.getStringExtra("appid");
            final String dataKey = intent.getStringExtra("data_key");
            final String updateFlagKey = intent.getStringExtra("key_update_flg");
            final String apkUpdateUrlKey = intent.getStringExtra("key_apk_update_url");
            final String updateDateKey = intent.getStringExtra("key_update_date");

            // The network request runs on its own thread because onStartCommand runs on the main
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RuntimeLog.logDebug("TicketLoaderUpdateCheckService isUpdateCheck");
                        UpdateCheckState state = checkForUpdate(appId);
                        // The two checks are independent, so the APK URL can be saved whether or
                        // not the data update flag is set.
                        if (state.apkUpdateAvailable) {
                          RuntimeLog.logDebug("TicketLoaderUpdateCheckService sendBroadcast APK Update");
                          PrefsUtil.putValue(context, apkUpdateUrlKey, state.apkUpdateUrl, dataKey);
                        }
                        if (state.needsUpdate) {
                          RuntimeLog.logDebug("TicketLoaderUpdateCheckService sendBroadcast RPK Update");
                          PrefsUtil.putValue(context, updateFlagKey, "true", dataKey);
                          // Receivers can recognise a data update by the rpk_update extra; the
                          // other paths send the same action without it.
                          Intent finishIntent = new Intent("android.intent.action.ggee.ticketloader.update.1551");
                          finishIntent.putExtra("rpk_update", true);
                          sendBroadcast(finishIntent);
                        } else {
                          // Activityへ完了通知
                          sendBroadcast(new Intent("android.intent.action.ggee.ticketloader.update.1551"));
                        }
                    } catch (Exception e) {
                        // Activityへ完了通知
                        sendBroadcast(new Intent("android.intent.action.ggee.ticketloader.update.1551"));
                    }

                    // 更新チェック日を保存
                    String today = "";
                    // The date is formatted as a four-digit year, month and day separated by
                    // slashes, in the default time zone. If formatting fails, today keeps its
                    // initial value.
                    try {
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

                        today = sdf.format(date.getTime());
                    } catch (Exception e) {
                    }
                    // Placed outside the try, so the check date is saved after every attempt,
                    // whether or not it succeeded.
                    PrefsUtil.putValue(context, updateDateKey, today, dataKey);

                    RuntimeLog.logDebug("TicketLoaderUpdateCheckService stopSelf");
                    // The service stops itself only here, after the broadcast and the date write.
                    stopSelf();
                }
            }).start();

        } catch (Exception err) {
            RuntimeLog.logErrorWithThrowable("onStartCommand error", err);
            // Activityへ完了通知
            sendBroadcast(new Intent("android.intent.action.ggee.ticketloader.update.1551"));
        }

        // START_STICKY lets the system restart the service after its process is killed. Such a
        // restart can pass a null intent; the extras lookup then throws, and the outer catch sends
        // the finish broadcast.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        RuntimeLog.logDebug("TicketLoaderUpdateCheckService onDestroy");
    }
    
    final UpdateCheckState checkForUpdate(String appId) {
        // Starts from a fresh UpdateCheckState. Any exception from the app lookup, the request or
        // the top-level parsing returns it with no flags set by this method.
        UpdateCheckState retState = new UpdateCheckState(this);
        try {
            // アプリの更新チェック
            Context ctx = context;
            String url = ServiceFacade.getInstance().getGameDataUpdateUrl();
            AppInfo app = AppStore.getAppById(ctx, appId);

            MyHttp http = new MyHttp(0);
            http.setUserPtr(-1);
            http.setContext(ctx);
            http.init(url, 0, 2, 0);
            // Keys and values are given as alternating calls, each key followed by its value.
            http.SetPostKey("applicationId");
            http.SetPostValue(appId);
            http.SetPostKey("versionCode");
            http.SetPostValue(app.versionCode);
            http.SetPostKey("imei");
            http.SetPostValue(DeviceId.getDeviceId(ctx));
            if(ServiceFacade.getInstance().isApkUpdateCheck()){
              //APKバージョンチェック要の場合は下記パラメータを追加する
              http.SetPostKey("apkCheck");
              http.SetPostValue("1");
            }

            http.connectRun();
            // Integer division by 100 accepts any 2xx code: 200 and 204 both give 2, while 304
            // gives 3 and the reply is ignored.
            if ((http.getResponseCode() / 100) == 2) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The body may come in several chunks, which are joined before the bytes are
                // decoded as UTF-8.
                for (; http.getBodyDataSize() > 0; ) {
                    baos.write(http.getBodyLocal());
                    if (http.getNextBody() != 0) {
                        break;
                    }
                }
                String jsonStr = new String(baos.toByteArray(), "UTF-8");

                RuntimeLog.logDebug("jsondata:" + jsonStr);

                // stat が ok の場合のみ updated キーの値を見て判断します。
                JSONObject json = new JSONObject(jsonStr);
                // getString throws if stat is missing, and the outer catch then returns the state
                // with no flags set.
                String stat = json.getString("stat");
                RuntimeLog.logDebug("stat:" + stat);

                if (stat.equals("ok")) {

                    // Each object is read in its own try, so a missing apk object does not stop
                    // the application check.
                    try {
                        String apk_updated = json.getJSONObject("apk").getString("updated");
                        String apk_url = json.getJSONObject("apk").getString("updateUrl");
                        RuntimeLog.logDebug("apk_updated:" + apk_updated);
                        RuntimeLog.logDebug("apk_url:" + apk_url);

                        // Only the exact string true counts; any other value leaves the APK fields
                        // untouched.
                        if (apk_updated.equals("true")) {
                            retState.apkUpdateAvailable = true;
                            retState.apkUpdateUrl = apk_url;
                        }
                    } catch (Exception e) {
                    }

                    try {

                        String available = json.getJSONObject("application").getString("updated");
                        RuntimeLog.logDebug("available:" + available);

                        // 更新ありの場合はtrue
                        if (available.equals("true")) {
                            retState.needsUpdate = true;
                        }
                    } catch (Exception e) {
                        // json に updated キーまたは application キーがない場合またはnullの場合一致はしない
                    }
                }
            }
        } catch (Exception e) {
            RuntimeLog.logError("isUpdate e:" + e.toString());
        }
        return retState;
    }
}
