/*
 * A plain holder with public, mutable fields and no checks. versionCode, fixedSize and aspect are
 * strings, like the apps table's text columns, and only playtime is a number.
 */
package com.galsanix.vividruntime.launcher;

/**
 * One installed game as AppStore reads it from the apps table.
 */
public final class AppInfo {
	public String appId;
	public String title;
	public String developer;
	public String versionCode;
	public String versionName;
	public String iconPath;
	public int playtime;
	public String executable;
	public String orientation;
	public String fixedSize;
	public String aspect;
}
