/*
 * Static helpers for the ticket runtime: URL localisation, external-storage checks that show error
 * dialogs, a session-cookie login check, and resolution of the app's data directories. It also
 * offers a one-time prompt to add a home-screen shortcut and builds the shortcut broadcast. State
 * lives in two static fields, a cached root directory and an enabled flag, shared by every caller
 * in the process.
 */
package com.norratro.ticket.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookies;
import com.norratro.utils.service.TrackingParams;

import java.util.List;

public final class LocaleUrlResolver {
    
    /**
     * Changed only by enable and disable and read through isEnabled.
     */
    private static boolean enabled = false;
    /**
     * Filled lazily by resolveRootDir or replaced by setRootDir; null means it is computed again
     * on the next resolveRootDir call.
     */
    private static String rootDir = null;
    
    public static String localize(Context context, String targetUrl) {
        targetUrl = TrackingParams.replaceLocale(context, targetUrl);
        return targetUrl;
    }
    
    /**
     * 端末のステータスがSocialTicket実行に適しているかをチェックする.
     * 
     * @param activity Activity
     * @param context Context
     * @return True=実行可能、False=実行不可
     */
    public static boolean checkSdCardStatus(Activity activity, Context context) {
    	try {
    		boolean result = true;
    		String status = Environment.getExternalStorageState();
    		// Any state other than mounted, read-only mounts included, fails the check.
    		if (!status.equals(Environment.MEDIA_MOUNTED)) {
    			result = false;
    			// With a null activity no dialog is shown and the method just returns false.
    			if (activity != null) {
    				String msg;
    				// マウントされていない場合
    				if (status.equals(Environment.MEDIA_SHARED)) {
    					// USBメモリ使用中の場合
    					msg = context.getString(
    							ResourceLookup.getInstance().getResourceId("string", "ggee_Main_sdcard_busy_dlg_msg"));
    				} else {
    					// SDカードが無い場合
    					msg = context.getString(
    							ResourceLookup.getInstance().getResourceId("string", "ggee_Main_no_sdcard_dlg_msg"));
    				}
    				ErrorDialogs.showMessageDialog(activity, context, msg, true, null);
    			}
    			
    		}
    		// Runs only when storage is mounted; if getExternalFilesDir returns null, getPath
    		// throws and the catch treats it like busy storage.
    		if (result == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    			// Android2.2(API Level8)以上では内部ディレクトリをチェック
    			try {
    				context.getExternalFilesDir(null).getPath();
    			} catch (Exception e) {
    				result = false;
    				String msg = context.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_Main_sdcard_busy_dlg_msg"));
    				ErrorDialogs.showMessageDialog(activity, context, msg, true, null);
    			}
    		}
    		return result;
    	} catch (Exception e) {
    		RuntimeLog.logErrorWithThrowable("isSDCardStatus error", e);
    		// An unexpected failure returns true, so the check does not block startup.
    		return true;
    	}
    }
    
    /**
     * 指定URLに対しGDMセッション確認を行う
     * @param url url
     * @return true(ログイン済)/false(未ログイン)
     */
    public static boolean isLogin(Context context, String url) {
    	boolean result = false;
        try {
        	RuntimeLog.logDebug("isLogin");
        	try {
        		// Logged in means the session key for the URL is non-empty; an exception here
        		// leaves result false.
        		if (SessionCookies.getKey(context, url, true, true).length() > 0) {
        			result = true;
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        } catch (Exception e) {
            RuntimeLog.logError("isLogin error:" + e.toString());
        }
        return result;
    }
    
    public static String getAppRootDir(Context context) {
    	try {
    		// Level 8 is the same FROYO threshold used in checkSdCardStatus.
    		if (android.os.Build.VERSION.SDK_INT >= 8) {
    			// Android2.2(API Level8)以上の場合にはゲームの内部ディレクトリにインストールする  
    			return context.getExternalFilesDir(null).getPath();
    		}
    	} catch (Exception e) {
    		RuntimeLog.logErrorWithThrowable("error getAppRootDir", e);
    	}
    	// それ以外の場合にはSDカードにインストールする
    	return (Environment.getExternalStorageDirectory()).getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/";
    }
    
    public static String getAppsDir() {
        // For example a data directory "game" gives storage root + "/RuntimeApps/game".
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/RuntimeApps/" + ServiceFacade.getInstance().getTicketDataDirectory();
    }
    
    public static String resolveRootDir(Context context) {
    	// Only the first call uses the context; later calls return the cached value until
    	// setRootDir changes it.
    	if(rootDir==null){
    		rootDir = getAppRootDir(context);
    	}
    	return rootDir;
    }
    
    public static void setRootDir(String dir) {
        RuntimeLog.logDebug("setRootDir:" + dir);
        rootDir = dir;
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    public static void enable() {
        enabled = true;
    }
    
    public static void disable() {
        enabled = false;
    }
    
    public static void checkShortcutDialog(Context act, Handler handler) {
        //SharedPreferencesからショートカット作成確認ダイアログ表示済かどうかを取得
        String key = "make_shortcut";
        String sEnckey = "YOUR_PREF_KEY_16";
        String value = PrefsUtil.getPref(act, key, sEnckey);
        
        // An empty value means the prompt has not been shown yet; storing "1" before posting the
        // dialog means it is offered only once, even if dismissed.
        if (value.length() == 0) {
            RuntimeLog.logDebug("makeShortcutCheck dialog");
            //表示済みに
            PrefsUtil.setPref(act, key, "1", sEnckey);
            
            DialogInterface.OnClickListener listener = new ShortcutClickListener(act);
            // A positive answer goes through ShortcutClickListener to makeShortcut.
            ErrorDialogs.postUninstallConfirm(handler, act, ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_rpk_shortcut_confirm"), listener, null);
        }
    }
    
    public static void makeShortcut(Context context) {
        try {
            RuntimeLog.logDebug("makeShortcut");
            
            String appName = context.getString(ResourceLookup.getInstance()
                    .getResourceId("string", "ggee_application_game_name"));
            int iconId = ResourceLookup.getInstance().getResourceId("drawable", "ggee_icon");
            
            Intent main_Intent = new Intent(Intent.ACTION_MAIN, null);
            main_Intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = context.getPackageManager()
                    .queryIntentActivities(main_Intent, 0);
            
            String startname = null;
            // Takes the first launcher activity of this package; when that activity has no label
            // or icon (0), the application's own is used instead.
            for (int i = 0; i < apps.size(); i++) {
                ResolveInfo each = apps.get(i);
                if (each.activityInfo.packageName.equals(context.getPackageName())) {
                    startname = each.activityInfo.name;
                    
                    int id = each.activityInfo.labelRes;
                    if (id == 0) {
                        id = context.getApplicationInfo().labelRes;
                    }
                    appName = context.getString(id);
                    
                    iconId = each.activityInfo.icon;
                    if (iconId == 0) {
                        iconId = context.getApplicationInfo().icon;
                    }
                    
                    break;
                }
            }
            
            RuntimeLog.logDebug("startname:" + startname);
            RuntimeLog.logDebug("iconId:" + iconId);
            
            // Without a launcher activity of this package, no shortcut is sent.
            if (startname == null) {
                return;
            }
            
            Intent runtimeIntent = new Intent(Intent.ACTION_MAIN);
            runtimeIntent.setClassName(context.getPackageName(), startname);
            // The shortcut starts the activity from the home screen, so it needs a new task;
            // RESET_TASK_IF_NEEDED brings an existing task to its root state.
            runtimeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            runtimeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            runtimeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            Intent.ShortcutIconResource shortcutIcon = Intent.ShortcutIconResource.fromContext(
                    context, iconId);
            
            // Launchers that handle this action add the icon; any exception in this method ends it
            // with no broadcast and no log.
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, runtimeIntent);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcon);
            context.sendBroadcast(shortcut);
            
        } catch (Exception e) {
        }
    }
    
}
