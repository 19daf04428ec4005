/*
 * Holds the arguments for one package operation and runs them on a PackageTask. setData stores
 * every argument and resets state and resultCode to 0. start then sets state to 3 and passes the
 * stored fields to a new PackageTask that it executes, so fields not set by setData reach the task
 * as null. state and resultCode are package-private, so other classes in this package can update
 * them.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public final class RpkPackage extends ValueHolder {
	int state;

	int resultCode;

	private Context context;
	private int type;
	private String title;
	private String developer;
	private String bootstrapPath;
	private String apkPath;
	private String rootDirectory;
	private String appId;
	private String versionCode;
	private String packagePath;
	private String inputData;
	private String installType;
	private String serverUrl;
	private String option;

	private PackageTask task;

	RpkPackage(final int value) {
		resultCode = 0;
		setValue(value);
	}

	public final int getState() {
		return state;
	}

	public final void setData(final Context c, final int type, final String title,
			final String developer, final String bootstrapPath, final String apkPath, final String rootDirectory, final String appId, final String versionCode, final String packagePath,
			final String inputData, final String installType, final String serverUrl, final String option) {
		RuntimeLog.logDebug("RPKPackage setData type:" + type);

		this.context = c;
		this.type = type;
		this.title = title;
		this.developer = developer;
		this.bootstrapPath = bootstrapPath;
		this.apkPath = apkPath;
		this.rootDirectory = rootDirectory;
		this.appId = appId;
		this.versionCode = versionCode;
		this.packagePath = packagePath;
		this.inputData = inputData;
		this.installType = installType;
		this.serverUrl = serverUrl;
		this.option = option;

		state = 0;
		resultCode = 0;
	}

	public final int getResultCode() {
		return resultCode;
	}

	/**
	 * Each call builds and executes a new task and replaces the stored reference to the previous
	 * one.
	 */
	public final void start() {
		RuntimeLog.logDebug("RPKPackage start");

		state = 3;
		this.task = new PackageTask(this, this.context, this.type, this.title, this.developer, this.bootstrapPath,
				this.apkPath,
				this.rootDirectory,
				this.appId,
				this.versionCode,
				this.packagePath,
				this.inputData,
				this.installType,
				this.serverUrl,
				this.option);
		task.execute(new Void[0]);
	}

	public final String getAppId() {
		return this.appId;
	}

	public final String getTitle() {
		return this.title;
	}
}
