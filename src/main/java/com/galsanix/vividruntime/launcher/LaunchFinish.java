/*
 * Handles a broadcast by ending runtime processes. It reads process ids one per line from
 * "runtime/gdbpid" in the app's data directory and kills each nonzero one. Then it deletes the
 * file and kills its own process.
 */
package com.galsanix.vividruntime.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** pidからプロセスを終了させます。ついでにファイルも削除です。 */
public class LaunchFinish extends BroadcastReceiver {
	/**
	 * プロセスを終了させる
	 * @param fullPath
	 */
	private static void killProcessesFromFile(String fullPath) {
		FileReader fr = null;
		try {
			fr = new FileReader(fullPath);
			BufferedReader br = new BufferedReader(fr);
			String line;

			while((line = br.readLine()) != null) {
				// Each line must be one decimal number; a line that won't parse ends the loop via
				// the generic catch, with earlier pids already killed.
				int pid = Integer.parseInt(line);
				if (pid != 0) {
				RuntimeLog.logDebug("killProcess:" + pid);
					android.os.Process.killProcess(pid);
				}
			}

		} catch (IOException e) {
			RuntimeLog.logDebug("e:" + e.toString());

		} catch (Exception e) {
			RuntimeLog.logDebug("e:" + e.toString());

		} finally {
			try {
				fr.close();
				new java.io.File(fullPath).delete();
			} catch (Exception e) {
			}
			// In its own try, so logging and deletion are still tried when closing the reader
			// throws.
			try {
				RuntimeLog.logDebug("delete file:" + fullPath);
				new java.io.File(fullPath).delete();
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		RuntimeLog.logDebug("onReceive:" + intent.toString());

		String dir = context.getApplicationInfo().dataDir + "/runtime";

		// gdbpidからプロセスを終了させる
		killProcessesFromFile(dir + "/gdbpid");

		// 自分を終了させる
		int pid = android.os.Process.myPid();
		// Runs last, after the listed processes are killed and the file removed.
		android.os.Process.killProcess(pid);
	}

}
