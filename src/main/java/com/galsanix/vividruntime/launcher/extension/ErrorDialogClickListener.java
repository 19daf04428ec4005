/*
 * Handles a MyErrorDialog button. The positive button starts the restart intent, the neutral
 * button starts the inquiry intent, and afterwards any button signals the dialog's runtimeQuitter
 * with true.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.DialogInterface;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * ダイアログの終了時アクション 
 */
final class ErrorDialogClickListener implements DialogInterface.OnClickListener {

	ErrorDialogClickListener(MyErrorDialog dlg) {
		super();
		dialog = dlg;
	}

	final MyErrorDialog dialog;

	public final void onClick(DialogInterface dialogInterface, int which) {
		try {
			// The restart intent is only used for the positive button and only when one was set.
			if (which == DialogInterface.BUTTON_POSITIVE && dialog.restartIntent != null) {
				RuntimeLog.logDebug("mRestartIntent:" + dialog.restartIntent);

				dialog.getContext().startActivity(dialog.restartIntent);

				// 再起動指定された場合にプロセスを終了
				if (dialog.restartIntent.getAction().equals(Intent.ACTION_MAIN)) {
					// For ACTION_MAIN the process ends here and the quitter signal below is never
					// reached; other actions fall through to it.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			} else if (which == DialogInterface.BUTTON_NEUTRAL && dialog.inquiryIntent != null) {
				RuntimeLog.logDebug("mInquiryIntent:" + dialog.inquiryIntent);

				dialog.getContext().startActivity(dialog.inquiryIntent);
			}
			// ランタイムの終了処理 ここで動きを止める
			if (dialog.runtimeQuitter != null)
				dialog.runtimeQuitter.signal(true);
		} catch (Exception e) {
			// Any exception, including a failed startActivity, is only logged, and the quitter
			// signal is then skipped.
			RuntimeLog.logError("onClick e:" + e.toString());
		}
	}
}
