/*
 * Builds the system's view and delete intents from an APK file path and a package name. Both carry
 * FLAG_ACTIVITY_NEW_TASK, so any Context, not only an Activity, can start them.
 */
package com.galsanix.vividruntime.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands an APK delivered with a game package to the system installer, and a package to the
 * system uninstaller.
 */
public final class AppInstallIntents {

	private AppInstallIntents() {
	}

	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void uninstallApk(Context context, String packageName) {
		// The data is a package: URI, e.g. package:com.example.game, through which the uninstaller
		// finds the app.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
