/*
 * Sets up a log file path and offers logging entry points that never write output. Each entry
 * point only calls isLoggable, which queries Log.isLoggable for the VIVIDRuntime tag, ignores the
 * answer and returns false. The IfEnabled variants and logVerbose first test static flags that
 * start true, and logDebugIfEnabled routes to logVerboseAlways. initLogFile computes sFile only on
 * its first call.
 */
package com.norratro.purchase.billing;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class Log2 {

	//日付書式(ファイル名で使用)
	private final static SimpleDateFormat sfDateTime = new SimpleDateFormat("yyyyMMdd");
	//時刻書式
	private final static SimpleDateFormat sfTime = new SimpleDateFormat("HH:mm:ss.SSS ");
	private static File sFile = null;
	/**
	 * Both flags are private and never reassigned in this class, so the checks that use them
	 * always pass.
	 */
	private static boolean sbDebugLogging = true;
	private static boolean sbInfoLogging = true;
	/**
	 * ログファイルのパスを決定し、フォルダを作成する
	 *
	 * @param [in] context コンテキスト
	 */
	public static void initLogFile(final Context context) {
		// ログファイル名
		if (sFile == null) {
			//ログ保存先を決定
			final String file = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data/"
					+ context.getPackageName()
					+ "/files/log";
			// The date is taken once, so the file is named yyyyMMdd.txt for the day of the first
			// call; calls on later days keep that file because sFile is already set.
			final Date now = new Date();
			
			//フォルダが無い場合、生成する
			try {
				final File mkdir = new File(file);
				// A failure to create the folder is only logged; sFile is still set afterwards, to
				// a path inside a folder that may not exist.
				if(!mkdir.exists()) {
					if (!mkdir.mkdirs()) {
						throw new IOException("File.mkdirs() failed.");
					}
				} else if (!mkdir.isDirectory()) {
				    throw new IOException("Cannot create path. " + mkdir.toString() + " already exists and is not a directory.");
				}
			} catch (final IOException e) {
				//フォルダ作成エラー
				RuntimeLog.logErrorWithThrowable("mkdir Error:" + file, e);
			}
			
			//ファイルの生成
			sFile = new File(file
					+ File.separator
					+ sfDateTime.format(now)
					+ ".txt");
		}
	}
	
	/**
	 * エラーログ用（出力処理なし）
	 */
	public static void logError(final String txt) {
		isLoggable(Log.ERROR);
	}
	
	/**
	 * ワーニングログ用（出力処理なし）
	 */
	public static void logWarning(final String txt) {
		isLoggable(Log.WARN);
	}
	
	/**
	 * インフォログ用（出力処理なし）
	 */
	public static void logVerboseAlways(final String str) {
		isLoggable(Log.VERBOSE);
	}
	
	/**
	 * インフォログ用（インフォログ表示フラグがtrueの場合のみ、出力処理なし）
	 * @param params パラメーター
	 */
	public static void logVerbose(
			final String tag, final Object ...params) {
		if(sbInfoLogging) {
			isLoggable(Log.VERBOSE);
		}
	}
	
	/**
	 * インフォログ用（インフォログ表示フラグがtrueの場合のみ）
	 */
	public static void logVerboseIfEnabled(final String str) {
		if(sbInfoLogging) {
			logVerboseAlways(str);
		}
	}
	
	/**
	 * デバッグログ用（出力処理なし）
	 */
	public static void logDebug(final String txt) {
		isLoggable(Log.DEBUG);
	}
	/**
	 * デバッグログ用（デバッグログ表示フラグがtrueの場合のみ）
	 */
	public static void logDebugIfEnabled(final String txt) {
		if(sbDebugLogging) {
			logVerboseAlways(txt);
		}
	}
	
	/**
	 * エラーログ用（出力処理なし）
	 */
	public static void logErrorException(final String desc, final Throwable t) {
		isLoggable(Log.ERROR);
	}
	
	/**
	 * デバッグログ用（出力処理なし）
	 */
	public static void logDebugException(final String desc, final Throwable t) {
		isLoggable(Log.DEBUG);
	}
	
	/** <p>指定ログレベルを確認する。</p>
	 * 
	 * @param level ログレベル
	 * @return 常に false */
	private static final boolean isLoggable(final int level){
		// The result of the level check is discarded, so every caller gets false whatever the
		// level.
		Log.isLoggable("VIVIDRuntime", level);
		return false;
	}
}
