package com.galsanix.vividruntime.launcher;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Holds the details of one package and starts a PackageTask for it; state and resultCode stay
 * package-visible so other launcher classes can update them.
 */
public final class RpkPackage extends ValueHolder {
	int state;

	int resultCode;

	private Context context;
	private int type;
	private String directory;
	private String appId;
	private String title;
	private String developer;
	private String versionCode;
	private String executable;
	private String versionName;
	private String iconPath;
	private String orientation;
	private String fixedSize;
	private String aspect;
	private String buildNumber;

	private PackageTask task;

	/**
	 * resultCode starts at 0; state keeps the int default of 0 until setData or start changes it.
	 */
	RpkPackage(final int value) {
		resultCode = 0;
		setValue(value);
	}

	public final int getState() {
		return state;
	}

	/**
	 * Must be called before start, because start hands these stored values to the task. Also
	 * resets state and resultCode to 0.
	 */
	public final void setData(final Context c, final int type, final String dir,
			final String id, final String name, final String developer, final String versionCode, final String executable, final String versionName, final String iconPath,
			final String orientation, final String fixedSize, final String aspect, final String buildNumber) {
		RuntimeLog.logDebug("RPKPackage setData type:" + type);

		this.context = c;
		this.type = type;
		this.directory = dir;
		this.appId = id;
		this.title = name;
		this.developer = developer;
		this.versionCode = versionCode;
		this.executable = executable;
		this.versionName = versionName;
		this.iconPath = iconPath;
		this.orientation = orientation;
		this.fixedSize = fixedSize;
		this.aspect = aspect;
		this.buildNumber = buildNumber;

		state = 0;
		resultCode = 0;
	}

	public final int getResultCode() {
		return resultCode;
	}

	public final void start() {
		RuntimeLog.logDebug("RPKPackage start");

		// state is set to 3 before the task is created and run, so a caller polling getState sees
		// it as soon as start begins. Each call creates and runs a new task.
		state = 3;
		this.task = new PackageTask(this, this.context, this.type, this.directory, this.appId, this.title,
				this.developer,
				this.versionCode,
				this.executable,
				this.versionName,
				this.iconPath,
				this.orientation,
				this.fixedSize,
				this.aspect,
				this.buildNumber);
		task.execute(new Void[0]);
	}

	public final String getExecutable() {
		return this.executable;
	}

	public final String getDirectory() {
		return this.directory;
	}
}
