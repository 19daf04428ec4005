/*
 * Reacts to a package broadcast by deleting a staged APK copy that belongs to the package named in
 * the intent, and separately launches another app's activity from a "package/class" string. When
 * ServiceFacade reports the feature on, each registered app's inf file is read, and the text
 * before its first slash is taken as a package name. If that name matches the broadcast package,
 * ignoring case, the sibling apk file is deleted and the search stops at that first match.
 */
package com.galsanix.vividruntime.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileInputStream;

//
// APK配信のBroadCast受信用レシーバー
//
public class APKOverspreadReceiver extends BroadcastReceiver
{
	// INFファイルのパス名をつくる
	public static String getInfPath(String baseDir, String appId)
	{
		return baseDir + "/" + appId + "/res/ggee_app.inf";
	}
	public static String getApkPath(String baseDir, String appId)
	{
		return baseDir + "/" + appId + "/res/ggee_app.apk";
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		RuntimeLog.logDebug("onReceive:" + intent.toString());
		if (ServiceFacade.getInstance().isApkOverspread())
		{
			deleteOverspreadApk(context, intent);
		}
	}
	
	/* private functions */
	private static void deleteOverspreadApk(Context context, Intent intent)
	{
		try
		{
			// For a data URI such as "package:com.example.game" this yields "com.example.game".
			String pkgName = intent.getData().getEncodedSchemeSpecificPart();
			RuntimeLog.logDebug("install p:" + pkgName);
			String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RuntimeApps";
			int appNum = AppStore.countApps(context);
			for (int i = 0; i < appNum; ++i)
			{
				// Each app gets its own try block, so a failing entry is logged and the loop moves
				// on to the next index.
				try
				{
					AppInfo appInfo = AppStore.getAppByIndex(context, i);
					String infPath = getInfPath(baseDir, appInfo.appId);
					String apkPath = getApkPath(baseDir, appInfo.appId);
					File infFile = new File(infPath);
					File apkFile = new File(apkPath);
					// Both files must exist, so an apk with no inf beside it is never deleted.
					if (infFile.isFile() && apkFile.isFile())
					{
						// read file
						FileInputStream fis = new FileInputStream(infFile);
						int fsize = fis.available();
						byte[] value = new byte[fsize];
						fis.read(value);
						fis.close();
						String readString = new String(value, "UTF-8");
						RuntimeLog.logDebug("readString:" + readString);
						// For example, inf text "com.example.game/.Main" gives pName
						// "com.example.game".
						String[] split = readString.split("/");
						String pName = split[0];
						RuntimeLog.logDebug("inf packagename:" + pName);
						if (pName.equalsIgnoreCase(pkgName))
						{
							RuntimeLog.logDebug("apk delete complete");
							apkFile.delete();
							break;
						}
					}
				}
				catch (Exception e)
				{
					RuntimeLog.logErrorWithThrowable("apk delete error e:" + e.toString(), e);
				}
			}
		}
		catch (Exception e)
		{
			RuntimeLog.logErrorWithThrowable("APKOverspreadReceiver error e:" + e.toString(), e);
		}
	}
	// 外部パッケージのインテント起動
	public static boolean startGame(Context context, String name)
	{
		boolean ret = true;
		try
		{
			// A name with no slash throws on taskName[1], which is caught, logged and reported as
			// false.
			String taskName[] = name.split("/");
			String className = taskName[1];
			// "com.ex/Main" becomes "com.ex.Main" and "com.ex/.Main" becomes "com.ex.Main", while
			// "com.ex/com.ex.Main" is left as it is; after the first branch the name never starts
			// with a dot, so at most one branch applies.
			if (className.indexOf(".") == -1)
			{
				className = taskName[0] + "." + className;
			}
			if (className.startsWith("."))
			{
				className = taskName[0] + className;
			}
			Intent task = new Intent(Intent.ACTION_MAIN);
			task.setClassName(taskName[0], className);
			// NEW_TASK is required when context is not an Activity.
			task.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			task.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(task);
		}
		catch(Exception e)
		{
			RuntimeLog.logErrorWithThrowable("startNewGame name:" + name + " e:" + e.toString(), e);
			ret = false;
		}
		return ret;
	}
}
