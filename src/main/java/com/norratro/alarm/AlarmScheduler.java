/*
 * Registers and cancels alarms with the system AlarmManager and keeps a copy of each so they can
 * be restored after a reboot. Each alarm is a broadcast to AlarmReceiver, with its action taken
 * from the actions table and the alarm id as its request code. The parameters are stored in
 * preferences as an encoded string under alarm_params_ plus the id, and the ids are kept in the
 * comma-separated alarm_list. Client ids are offset by 30000, and resetAlarms restores only ids at
 * or above that line. Banner ids become appid times 10000 plus id. For service ids 6 and 12
 * nothing is stored, so those alarms are never restored.
 */
package com.norratro.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.config.ClientConstants;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * アラームの登録・キャンセルを行うクラス
 */
public final class AlarmScheduler {

	/** アクションIDテーブル。(アクションIDは0から始まる) */
	private static final String[] actions = new String[] {
		"intent.action.notification",
		"intent.action.dialog" };
	
	/**
	 * Returns the app id that setAlarmBanner wrote under banner_alarm in the file named fname,
	 * read character by character. Returns null when the file cannot be opened or read.
	 */
	static String readGlobalAlarmId(String fname)
	{
	    String res = null;
	    
        try{
            File alarmdir = null;
            File alarmfile = null;
            
            String strPath = ClientConstants.baseDir + "banner_alarm/";
            alarmdir = new File(strPath);
            alarmfile = new File(alarmdir, fname);
            
            BufferedReader reader = null; 
            
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(alarmfile)));
                StringBuffer buf = new StringBuffer();
                int ch;
                while ((ch = reader.read()) != -1) {
                    buf.append((char)ch);
                }
                
                res = buf.toString();
            } finally {
                reader.close();
            }
        }catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("setGlobalAlarmId error", e);
        }
        
	    return res;
	}
	
	/**
	 * Rebuilds the alarm list after boot. For each listed id whose stored time is still in the
	 * future, ids of 30000 or more are set again from their saved parameters and kept, while lower
	 * ids are cancelled and dropped. Ids whose time has passed, or whose parameters are missing or
	 * unparsable, are left out. For example, the list 30005,7, with both times ahead becomes
	 * 30005,.
	 */
	public static void resetAlarms(Context context)
	{
        RuntimeLog.logDebug("resetAlarm");

        // アラームリストを分解して
        String list = getAlarmList(context);
        String[] idList = list.split(",");
        
        String reslist = "";

        for (String idListText : idList) {
            if (idListText.length() > 0) {
            
                HashMap<String, String> params = new HashMap<String, String>();
                int id = 0;
                
                try{
                    id = Integer.parseInt(idListText);

                    // パラメータを取得して時間が来ていないのであればリストをタイマーに登録
                    params = getAlarmParams(context, id);
                    // A missing time makes parseLong throw, and the catch below turns that into a
                    // skipped id.
                    long time = Long.parseLong(params.get("time"));
                    
                    if (time < System.currentTimeMillis()){
                        // 時間が来ていた場合は何もしない
                    }
                    else{
                        // Ids that come through setAlarm are at least 30000 whenever the caller
                        // passes a non-negative id.
                        if (id < 30000){
                            //一度きりのアラーム
                            removeAlarmImpl(context, id);
                            // 一度きりのアラームの場合は、listには不要なので何もしない
                        }
                        else{
                            // 再登録するアラーム
                            String msg = params.get("msg");
                            int atype = Integer.parseInt(params.get("atype"));
                            int ltype = Integer.parseInt(params.get("ltype"));
                            String appid = params.get("appid");
                            String title = params.get("title");
                            String banner = params.get("banner");

                            // setAlarmImpl also appends the id to alarm_list if it is absent. The
                            // list is still rewritten from reslist below, and that rewrite is what
                            // stays.
                            setAlarmImpl(context, time, id, atype, ltype, msg, appid, title, banner);
                            //タイマー登録したアラームはリストに再登録する
                            reslist += id + ",";
                            RuntimeLog.logDebug(
                                "resetAlarm " +
                                "id: " + id + " " +
                                "time: " + time + " " +
                                "msg: " + msg + " " +
                                "atype: " + atype + " " +
                                "ltype: " + ltype + " " +
                                "appid: " + appid
                                );
                        }
                    }
                }
                catch (Exception e)
                {
                    RuntimeLog.logDebug("resetAlarm error" +
                            " id: " + id + " " + 
                            "params: " + params + 
                            " e: " + e);
                }
            }
        }
        
        PrefsUtil.putString(context, "alarm_list", "", "lkjvaserma3chav3", "alarm");
        RuntimeLog.logDebug("clearAlarmList");

        PrefsUtil.putString(context, "alarm_list", reslist, "lkjvaserma3chav3", "alarm");
        RuntimeLog.logDebug("setAlarmList" + " " + "list: " + reslist);
	}

	/**
	 * アラームの予約を取り消す。 クライアント側から予約を取り消す場合こちらを使う。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param id
	 *            setAlarmで指定したアラームID
	 */
	public static void removeAlarm(Context context, int id) {
        RuntimeLog.logDebug("removeAlarm id: " + id);

		// クライアント側から予約を取り消す場合、実際のアラームIDは指定値に30000を加えたものとなる
		id += 30000;

		// For example, passing 5 cancels alarm 30005, the id that setAlarm registered for 5.
		removeAlarmImpl(context, id);
	}

	/**
	 * Stores params as one string under alarm_params_ plus id. For example, msg "Hi there" and
	 * atype 0 become msg:Hi%20there,atype:0, in hash-map order, which getAlarmParams splits back
	 * apart.
	 */
	private static void saveAlarmParams(Context context, int id, HashMap<String, String> params) {
        try
        {
            Iterator<String> it = params.keySet().iterator();
            String str = "";
            while (it.hasNext()) 
            {
                String key = it.next();
                // The format is "key:value," per entry, with the value URI-encoded so that a ':' or
                // ',' in it stays in its entry. A null value is stored as the text "null".
                str += key + ":" + Uri.encode(params.get(key)) + ",";
            }
            PrefsUtil.putString(context, "alarm_params_"+id, str, "lkjvaserma3chav3", "alarm");
        }
        catch(Exception e)
        {
            RuntimeLog.logDebug("setAlarmParams" + " error: " + e);
        }
	}
	
	/**
	 * アラームを指定の時間以降に設定する。指定の時間以降、アプリケーションが実行されていなくても 指定したメッセージをAndroidの通知領域に通知する。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param timeMillis
	 *            有効とするUTC時間をミリ秒の形式 (通常の
	 *            java.util.Calendar#getTimeInMillis()が返す値)
	 * @param id
	 *            端末のシステムに登録するアラームIDを指定する。
	 * @param atype
	 *            アラームの種類を指定する。actionsのインデックスを指定する
	 * @param ltype
	 *            起動種類を指定する。1の場合は直接プレイとなる
	 * @param msg
	 *            通知するメッセージ
	 */
	public static void setAlarm(Context context, long timeMillis, int id, int atype, int ltype, String msg) {
        // The current app id is stored with the alarm, so the service later treats it as this
        // app's own alarm.
        String appid = ServiceFacade.getInstance().getAppId();

        RuntimeLog.logDebug("setAlarm time: " + timeMillis + " id: " + id);
        RuntimeLog.logDebug("          now: " + System.currentTimeMillis());

        // クライアント側から予約する場合、実際のアラームIDは指定値に30000を加えたものとなる
        id += 30000;
        
        setAlarmImpl(context, timeMillis, id, atype, ltype, msg, appid, null, null);
	}
	
    /**
     * Shared by every setter. The broadcast pending intent uses id as its request code and
     * actions[atype] as its action. Setting the same id and action again therefore replaces the
     * earlier system alarm, and removeAlarmImpl must rebuild the same action to cancel it. atype
     * must be 0 or 1; otherwise actions[atype] throws and the error is only logged. RTC_WAKEUP
     * wakes the device at the given wall-clock time.
     */
    private static void setAlarmImpl(Context context, long timeMillis, int id, int atype, int ltype, String msg, String appid, String title, String banner) {
        try {
            Context appcontext = context.getApplicationContext();

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(actions[atype]);
            intent.putExtra("msg", msg);
            intent.putExtra("id", id);
            intent.putExtra("atype", atype);
            intent.putExtra("ltype", ltype);
            intent.putExtra("appid", appid);
            // The banner extras are added only as a pair. If either one is null, the alarm shows
            // as a plain notification.
            if (title != null && banner != null){
                intent.putExtra("title", title);
                intent.putExtra("banner", banner);
            }

            am.set(AlarmManager.RTC_WAKEUP, timeMillis, PendingIntent.getBroadcast(appcontext, id, intent, Intent.FLAG_ACTIVITY_NEW_TASK));

            if (ServiceFacade.getInstance().getServiceId() == 6
            || ServiceFacade.getInstance().getServiceId() == 12){
                // このサービスではパラメータを保存しない
            }
            else{
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("action", actions[atype]);
                params.put("time", String.valueOf(timeMillis));
                params.put("msg", msg);
                params.put("atype", String.valueOf(atype));
                params.put("ltype", String.valueOf(ltype));
                params.put("appid", appid);
                if (title != null && banner != null){
                    params.put("title", title);
                    params.put("banner", banner);
                }

                //  キーの存在チェック
                if (isInAlarmList(context, id)){
                    RuntimeLog.logDebug("clearAlarmList overwrite id: " + id);
                }
                else{
                    String list = getAlarmList(context);
                    if (list == null){
                        list = "";
                    }
                    list = list + id + ",";
                    PrefsUtil.putString(context, "alarm_list", list, "lkjvaserma3chav3", "alarm");
                    RuntimeLog.logDebug("setAlarmList" + " " + "id: " + id + " " + "list: " + list);
                }

                // パラメータを一度クリアしてから保存し直す
                clearAlarmParams(context, id);
                saveAlarmParams(context, id, params);             
            }

        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("setAlarmImpl error", e);
        }       
    }
    
	/**
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param timeMillis
	 *            有効とするUTC時間をミリ秒の形式 (通常の
	 *            java.util.Calendar#getTimeInMillis()が返す値)
	 * @param id
	 *            端末のシステムに登録するアラームIDを指定する。
	 */
	public static void setAlarmBanner(Context context, long timeMillis, int id, String appid, String msg, String title, String banner) {
        RuntimeLog.logDebug("setAlarmBanner time: " + timeMillis + " id: " + id);
        RuntimeLog.logDebug("title:" + title + " msg:" + msg + " banner:" + banner);

        // If AlarmReceiver is not declared in the package, nothing is written and no alarm is set.
        if (!PackageUtils.checkReceiver(context, "com.norratro.alarm.AlarmReceiver")){
            // 対象受信先コンポーネントが存在しない
            RuntimeLog.logDebug("set alarm: receiver class error");
            return;             
        }
	
        // ユニークなIDを作成 (appid * 10000 + id)
		id = Integer.parseInt(appid) * 10000 + id;
	    // For example, appid 12 and id 3 give 120003, which serves as the file name, the alarm id
	    // and the request code. appid must parse as an int; otherwise parseInt throws to the
	    // caller before anything is stored.
	    String fname = String.valueOf(id);
	    
		try
		{
	        File alarmdir = null;
	        File alarmfile = null;
	        
	        String strPath = ClientConstants.baseDir + "banner_alarm/";
	        alarmdir = new File(strPath);
	        if (!alarmdir.isDirectory()) alarmdir.mkdirs();
	     
	        alarmfile = new File(alarmdir, fname);
	        
	        OutputStream out = new FileOutputStream(alarmfile);
	        // The file holds the current app id, which isNotification later compares against to
	        // accept the banner.
	        String regAppId = ServiceFacade.getInstance().getAppId();
	        // appidの保存
	        out.write(regAppId.getBytes("UTF-8"));
	        out.close();
	    }
	    catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("setGlobalAlarmId error", e);
	    }		

		// Banner alarms always use the notification action and launch type 1, which means direct
		// play.
		setAlarmImpl(context, timeMillis, id, 0, 1, msg, appid, title, banner);
	}

	public static void removeAlarmBanner(Context context, String appid, int id)
	{
        RuntimeLog.logDebug("removeAlarmBanner" + " " + "appid:appid" + " " + "id: " + id);
        
        // ユニークなIDを作成 (appid * 10000 + id)
        id = Integer.parseInt(appid) * 10000 + id;

        // Uses the same appid times 10000 plus id mapping as setAlarmBanner, so the matching alarm
        // is cancelled. The banner_alarm file is left as it is.
        removeAlarmImpl(context, id);
	}
	
    private static String getAlarmList(Context context)
    {
        // The value is the raw id list with a comma after each id, for example 30005,120003,.
        String list = PrefsUtil.getString(context, "alarm_list", "lkjvaserma3chav3", "alarm");
        RuntimeLog.logDebug(
            "getAlarmList " +
            "list: " + list);
        return list;
    }

	/**
	 * Blanks the stored string instead of removing the key, so getAlarmParams afterwards yields an
	 * empty map.
	 */
	static void clearAlarmParams(Context context, int id){
	    PrefsUtil.putString(context, "alarm_params_"+id, "", "lkjvaserma3chav3", "alarm");
	    RuntimeLog.logDebug("clearAlarmParams id: " + id);
	}

	/**
	 * Rewrites alarm_list without the given id and without empty entries, keeping the order. For
	 * example, removing 30005 from 30005,120003, leaves 120003,.
	 */
	static void removeFromAlarmList(Context context, int id){
        String list = getAlarmList(context);
        String[] idList = list.split(",");
        String reslist = "";

        for (String idListText : idList) {
            if (!((idListText.length() == 0) || idListText.equals(String.valueOf(id)))){
                reslist += idListText + ",";
            }
        }

        PrefsUtil.putString(context, "alarm_list", reslist, "lkjvaserma3chav3", "alarm");
        RuntimeLog.logDebug("clearAlarmList" + " " + "id: " + id + " " + "list: " + reslist);
	}

    /**
     * Cancels the system alarm by rebuilding an intent that matches the one from setAlarmImpl: the
     * same receiver, the same request code id, and the action read from the stored parameters. The
     * action matters because PendingIntent matching compares the action but not the extras. It
     * then drops the stored list entry and parameters, except for service ids 6 and 12.
     */
    private static void removeAlarmImpl(Context context, int id){
        
        Context appcontext = context.getApplicationContext();
        
        try{

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);

            HashMap<String, String> params = new HashMap<String, String>();

            String action = getAlarmParams(context, id).get("action");
            if (action == null){
                // パラメータがnullの場合は、一度きりのアラームを指定するのが無難
                intent.setAction(actions[0]);
            }
            else{
                // 保存されたアクションを指定
                intent.setAction(action);
            }
            am.cancel(PendingIntent.getBroadcast(appcontext, id, intent, Intent.FLAG_ACTIVITY_NEW_TASK));

            if (ServiceFacade.getInstance().getServiceId() == 6
            || ServiceFacade.getInstance().getServiceId() == 12){
                // このサービスではパラメータを保存していない
            }
            else{
                // 自分の内部パラメータリストから削除する
                removeFromAlarmList(context, id);
                clearAlarmParams(context, id);
            }

        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("removeAlarmImpl error", e);
        }
    }
	
    private static HashMap<String, String> getAlarmParams(Context context, int id){
        HashMap<String, String> params = new HashMap<String, String>();
        String data = PrefsUtil.getString(context, "alarm_params_"+id, "lkjvaserma3chav3", "alarm");
        RuntimeLog.logDebug(
            "getAlarmParams " +
            "id: " + id + " " +
            "data: " + data
            );
        
        // Each entry must split on ':' into exactly two parts. An entry with an empty value yields
        // only one part and is skipped. The value is URI-decoded back.
        String[] datlist = data.split(",");
        for (String datText : datlist) {
            if (datText.length() > 0){
                String[] dtList = datText.split(":");
                if (dtList.length == 2){
                    params.put(dtList[0], Uri.decode(dtList[1]));
                }
            }
        }    
        return params;
    }
    
    /**
     * Matches whole entries only, so id 3 does not match 30003.
     */
    private static boolean isInAlarmList(Context context, int id)
    {
        String list = getAlarmList(context);
        String[] idList = list.split(",");

        for (String idListText : idList) {
            if (idListText.length() > 0){
                if (idListText.equals(String.valueOf(id))){
                    return true;
                }
            }
        }

        return false;
    }
    
}
