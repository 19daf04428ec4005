/*
 * Runs one package operation in doInBackground and reports its outcome in onPostExecute. Type 0
 * installs, type 1 removes, type 3 does a read-only install, and any other type does nothing and
 * counts as success. doInBackground turns every exception into a false result. onPostExecute then
 * deletes the package file, shows a toast, and writes state and resultCode on the shared
 * RpkPackage controller. Install and remove also touch the app store, home shortcuts, a server
 * status endpoint and an optional delivered APK, and apkRemoved carries across the two phases to
 * suppress the success toast.
 */
package com.galsanix.vividruntime.launcher;

import static com.norratro.utils.android.RuntimeLog.logDebug;
import static com.norratro.utils.android.RuntimeLog.logErrorWithThrowable;
import static com.norratro.utils.android.RuntimeLog.logException;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.StatFs;
import android.widget.Toast;

import com.galsanix.vividruntime.app.AppInstallIntents;
import com.galsanix.vividruntime.app.LibraryInstaller;
import com.galsanix.vividruntime.app.ShortcutUtil;
import com.galsanix.vividruntime.launcher.extension.MyHttp;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.BackgroundTask;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.PrefsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

final class PackageTask extends BackgroundTask
{
	private Context context;
	private int taskType;
	private String title;
	private String developer;
	private String bootstrapPath;
	private String apkPath;
	private String rootDirectory;
	private String appId;
	private String packagePath;
	private String versionCode;
	private String inputData;
	private String installType;
	private String serverUrl;
	private String option;
	/**
	 * Set once an APK install or uninstall intent has been launched; onPostExecute then skips its
	 * success toast.
	 */
	private boolean apkRemoved = false;
	final RpkPackage controller;

	public PackageTask(
		final RpkPackage controller,
		final Context context,
		final int type,
		final String title,
		final String developer,
		final String bootstrapPath,
		final String apkPath,
		final String rootDirectory,
		final String id,
		final String versionCode,
		final String path,
		final String inputData,
		final String install_type,
		final String serverUrl,
		final String option)
	{
		this.controller = controller;
		this.context = context;
		this.taskType = type;
		this.title = title;
		this.developer = developer;
		this.bootstrapPath = bootstrapPath;
		this.apkPath = apkPath;
		this.rootDirectory = rootDirectory;
		this.appId = id;
		this.packagePath = path;
		this.versionCode = versionCode;
		this.inputData = inputData;
		this.installType = install_type;
		this.serverUrl = serverUrl;
		this.option = option;
		logDebug("PackageTask:" + type);
		logDebug("mType:" + taskType);
		logDebug("mTitle:" + title);
		logDebug("mDeveloper:" + developer);
		logDebug("mBootstrapPath:" + bootstrapPath);
		logDebug("mAPKPath:" + apkPath);
		logDebug("mRootdirectory:" + rootDirectory);
		logDebug("mId:" + id);
		logDebug("mPath:" + path);
		logDebug("mInstallType:" + installType);
		logDebug("mOption:" + option);
	}

	@Override
	protected final void onPreExecute()
	{
	}

	@Override
	protected final Object doInBackground(final Object[] arg0)
	{
		try {
			switch (this.taskType)
			{
			case 0:// install
				logDebug("install start");
				if (this.installType.equals("install") ||
					this.installType.equals("update"))
				{
					// This report uses the appId given to the constructor, because Runtime.install
					// below replaces appId with the id it returns.
					reportStatus("application.downloaded");
				}
				//Be sure to delete the old manager file.
				File ChkFile = new File(
					this.rootDirectory + "/" + this.appId + "/" + ".manager");
				if (ChkFile.isFile())
				{
					ChkFile.delete();
				}

				// The returned id replaces appId for every later step; a null or empty id becomes
				// a failure through the throw below.
				this.appId = Runtime.install(
					this.bootstrapPath,
					this.apkPath,
					this.rootDirectory,
					this.packagePath,
					this.inputData,
					this.option);
				logDebug("mId:" + this.appId);
				if (this.appId == null || this.appId.length() == 0)
				{
					throw new Exception();
				}

				boolean isPublic = true;
				LibraryInstaller.installLibraries(
					this.rootDirectory,
					this.bootstrapPath,
					this.apkPath,
					this.appId,
					isPublic);
				logDebug("input database");
				//update data
				if (this.inputData.length() != 0)
				{
					// Deleting first keeps a single store record per id on reinstall or update;
					// registration and the shortcut happen only when inputData is nonempty.
					AppStore.deleteApp(this.context, this.appId);
					AppStore.registerApp(
						this.context,
						this.rootDirectory,
						this.appId,
						this.title,
						this.developer,
						this.versionCode);

					if (this.installType.equals("install"))
					{
						// A shortcut is made unless the stored value is exactly "false", and a
						// read error also falls back to making one; for example "true" gives 1,
						// "false" gives 0.
						int shortcutPermission = 1;
						try {
							String shortcutPerm =
								PrefsUtil.readString(this.context, "market_shortcut_status",
									"nvme0oda4tyu3gjs");
							if (!shortcutPerm.equals("false"))
							{
								shortcutPermission = 1;
							}
							else
							{
								shortcutPermission = 0;
							}
						}
						catch (Exception ex)
						{
							logException(ex);
							shortcutPermission = 1;
						}
						if (shortcutPermission == 1)
						{
							logDebug("make shortcut");
							// Reads back the record just registered, so the shortcut uses the
							// stored title and icon path.
							AppInfo app =
								AppStore.getAppById(this.context, this.appId);
							ShortcutUtil.installShortcut(
								this.context,
								app.appId,
								app.title,
								app.iconPath);
						}
					}
				}
				logDebug("input database end");

				if (this.installType.equals("install"))
				{
					reportStatus("application.installed");
				}
				else if (this.installType.equals("update"))
				{
					reportStatus("application.updated");
				}

				//Install the APK delivered with the package, if there is one.
				if (ServiceFacade.getInstance().isApkOverspread())
				{
					// This local apkPath shadows the field; the field passed to Runtime.install is
					// not changed.
					String apkPath = APKOverspreadReceiver.getApkPath(
						this.rootDirectory,
						this.appId);
					File ChkFile1 = new File(apkPath);
					logDebug("apkOverspreadCheck path:" + apkPath);
					if (ChkFile1.isFile())
					{
						// Set before the install intent is launched, so onPostExecute will not
						// show its own success toast.
						this.apkRemoved = true;
						logDebug("installAPKIntent :" + ChkFile1);
						AppInstallIntents.installApk(this.context, apkPath);
					}
				}
				break;

			case 1:// delete
				//Check and remove APK file.
				if (ServiceFacade.getInstance().isApkOverspread())
				{
					removeOverspreadApk();
				}

				try {
					//If shortcut exists, remove it.
					AppInfo app = AppStore.getAppById(this.context, this.appId);
					if (app != null)
					{
						ShortcutUtil.removeShortcut(
							this.context,
							this.appId,
							app.title);
					}
				}
				catch (Exception ex)
				{
					logException(ex);
				}

				logDebug("delete database");
				AppStore.deleteApp(this.context, this.appId);
				logDebug("delete database end");
				logDebug("uninstall start");
				// A nonzero result becomes a failure, even though the store record has already
				// been deleted by this point.
				final int uninstall_result = Runtime.remove(
					this.bootstrapPath,
					this.apkPath,
					this.rootDirectory,
					this.appId,
					this.option);
				logDebug("uninstall end result:" + uninstall_result);
				if (uninstall_result != 0)
				{
					throw new Exception();
				}
				break;

			case 3:// ro-install
				logDebug("ro install start");
				// Its outcome is not checked here, so only an exception makes this type fail;
				// onPostExecute has no case for type 3.
				Runtime.roinstall(
					this.bootstrapPath,
					this.apkPath,
					this.appId,
					this.inputData,
					this.option);
				break;
			}
		}
		catch (Exception ex)
		{
			logErrorWithThrowable("doInBackground error:" + ex.toString(), ex);
			// Any exception from any step, including the bare ones thrown above, ends the task
			// with false.
			return false;
		}
		return true;
	}

	@Override
	protected final void onPostExecute(final Object objResult)
	{
		final Boolean result = (Boolean)objResult;
		// State 1 is set on every run; install and delete failures below overwrite it with 2 and a
		// failure code.
		controller.state = 1;

		logDebug("onPostExecute result:" + result + " mType:" + this.taskType);

		switch (this.taskType)
		{
		case 0:// install
			// Unless the loader type is 1, the package file is deleted whether or not the install
			// succeeded.
			if (PackageUtils.getLoaderType(this.context) != 1)
			{
				final File f = new File(this.packagePath);
				f.delete();
			}

			if (result)
			{
				if (!this.apkRemoved)
				{
					Toast.makeText(
							  this.context,
							  this.context.getString(StringIds.installSucceeded, this.title),
							  Toast.LENGTH_SHORT)
						.show();
				}
			}
			else
			{
				final String sDir =
					android.os.Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				final StatFs stat = new StatFs(sDir);
				// With 10 or fewer free blocks on external storage, the failure is reported as
				// lack of space; with 11 or more, the generic failure message is shown.
				if (stat.getAvailableBlocks() <= 10)
				{
					Toast
						.makeText(
							this.context,
							this.context.getString(StringIds.installFailedNoSpace, this.title),
							Toast.LENGTH_SHORT)
						.show();
				}
				else
				{
					Toast
						.makeText(
							this.context,
							this.context.getString(StringIds.installFailed, this.title),
							Toast.LENGTH_SHORT)
						.show();
				}
				controller.state = 2;
				controller.resultCode = 4194304;
			}
			break;
		case 1:// delete
			logDebug("PACKAGE_MANAGER_TYPE_UNINSTALL start");
			if (result)
			{
				if (!this.apkRemoved)
				{
					Toast
						.makeText(
							this.context,
							(this.context.getString(StringIds.uninstallSucceeded, this.title)),
							Toast.LENGTH_SHORT)
						.show();
				}
			}
			else
			{
				Toast
					.makeText(
						this.context,
						this.context.getString(StringIds.uninstallFailed, this.title),
						Toast.LENGTH_SHORT)
					.show();
				controller.state = 2;
				controller.resultCode = 6291456;
			}
			break;
		}
	}

	private void reportStatus(final String path)
	{
		// Nothing is sent when serverUrl is null; otherwise path is appended directly, e.g.
		// serverUrl followed by "application.installed". The body posts applicationId and
		// versionCode as key and value pairs, in that order.
		if (this.serverUrl != null)
		{
			final String MAINURL = this.serverUrl + path;
			final MyHttp myHttp = new MyHttp(0);
			myHttp.setUserPtr(-1);
			myHttp.setContext(this.context);
			myHttp.init(MAINURL, 0, 2, 0);
			myHttp.SetPostKey("applicationId");
			myHttp.SetPostValue(this.appId);
			myHttp.SetPostKey("versionCode");
			myHttp.SetPostValue(this.versionCode);
			myHttp.connectRun();
			myHttp.destroy();
		}
	}

	/**
	 * APK削除処理を行う
	 * inf file check.
	 */
	private void removeOverspreadApk()
	{
		try {
			//Delete data from the file path read.
			String infPath =
				APKOverspreadReceiver.getInfPath(
					this.rootDirectory,
					this.appId);
			File ChkFile = new File(infPath);
			// Without an inf file, no APK is uninstalled.
			if (ChkFile.isFile())
			{
				FileInputStream fis = new FileInputStream(infPath);
				byte[] b = new byte[fis.available()];
				fis.read(b);
				fis.close();
				String readString =
					new String(b, "UTF-8"); //Load inf file in UTF-8 format.
				logDebug("readString:" + readString);
				// The package name is the text before the first slash; for example
				// "com.example.game/1" gives "com.example.game".
				String infPackageName = readString.split("/")[0];
				logDebug("inf packagename:" + infPackageName);
				List<ApplicationInfo> list =
					this.context.getPackageManager()
						.getInstalledApplications(0);
				for (ApplicationInfo info : list)
				{
					// Matching ignores case, and the uninstall intent is launched for the first
					// installed match only.
					if (infPackageName.equalsIgnoreCase(info.packageName))
					{
						this.apkRemoved = true;
						AppInstallIntents.uninstallApk(
							this.context,
							infPackageName);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the delete path still goes on to shortcut and
			// store removal.
			logErrorWithThrowable("apk delete error e:" + e.toString(), e);
		}
	}
}
