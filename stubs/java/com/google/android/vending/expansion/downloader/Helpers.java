package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Google Play expansion-file downloader library: a() gives the path where an
 * expansion file of the app is kept (the shared storage's Android/obb/&lt;package&gt;).
 */
public class Helpers {
	public static String a(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
	}
}
