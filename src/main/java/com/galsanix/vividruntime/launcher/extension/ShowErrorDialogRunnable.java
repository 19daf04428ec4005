/*
 * Wraps a call to MyErrorDialog.showDialog in a Runnable so a handler can run it on its own
 * thread.
 */
package com.galsanix.vividruntime.launcher.extension;

/**
 * ダイアログ表示をハンドラ上で実行する
 */
final class ShowErrorDialogRunnable implements Runnable {

	/**
	 * Keeps the owning dialog so run can call back into it.
	 */
	ShowErrorDialogRunnable(MyErrorDialog dlg) {
		super();
		dialog = dlg;
	}
	final MyErrorDialog dialog;
	/**
	 * Posted to the handler by show.
	 */
	public final void run() {
		dialog.showDialog();
	}
}
