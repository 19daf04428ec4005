/*
 * Runs a blocking popup for the runtime. A caller first sets message, title and type, or a
 * load-error report, through setPropertycv, then calls show() on its own thread. show() posts a
 * request to a Handler, which builds and shows the dialog on the thread that constructed this
 * object. show() then blocks on a LoginWaiter until a button signals true, or until cancelDialog
 * or init signals false. getText() then reads the result. The fields are shared between the
 * calling thread, the handler thread and the button listeners. The dialog and the waiter also
 * serve as busy markers that make a second show() return -8.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.galsanix.vividruntime.launcher.IntentReceiverActivity;
import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.RuntimeLog;

public class MyPopup extends AbstractMyExtension {
	/**
	 * Message what 0 builds and shows the dialog, and 1 dismisses it. Both run under lock on the
	 * looper of the thread that created this object.
	 */
	private final Handler handler;

	/**
	 * This is non-null while a popup is on screen. Button listeners and cancelDialog set it back
	 * to null.
	 */
	AlertDialog dialog;
	String message;
	/**
	 * rawMessage keeps the "&#44;" escapes so that the yes/no and radio code can split on real
	 * commas first.
	 */
	String rawMessage;
	private String title;
	/**
	 * -1 means unset. 0 is a message, 1 progress, 2 radio, 3 yes/no, 4 mail and 5 load error.
	 */
	private int type;
	/**
	 * Only button listeners set this to true, and getText returns null until they do.
	 */
	boolean done;
	String result;
	String[] items;
	Object lock;
	Intent intent;
	/**
	 * show() creates this before posting. A button signals true, while cancelDialog and init
	 * signal false, which turns show's return value into 1.
	 */
	LoginWaiter waiter;

	public MyPopup(ExtensionManager manager) {
		super(manager);

		dialog = null;
		lock = new Object();
		intent = null;

		this.waiter = null;

		this.handler = new Handler() {
			public final void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0: // show
					synchronized (MyPopup.this.lock) {
						MyPopup.this.showDialog();
					}
					break;
				case 1: // cancel
					synchronized (MyPopup.this.lock) {
						MyPopup.this.cancelDialog();
					}
					break;
				}
			}
		};

		this.init();
	}

	/**
	 * Dismisses the dialog and releases any blocked show() with false, so that show returns 1.
	 */
	final int cancelDialog() {
		RuntimeLog.logDebug("cancelDialog");
		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
		if (this.waiter != null) {
			this.waiter.signal(false);
		}

		return 0;
	}

	/**
	 * Signals any pending waiter before dropping the reference, so a show() blocked on it wakes
	 * instead of waiting forever. dialog is not touched here.
	 */
	private void init() {
		this.message = "";
		this.rawMessage = "";
		this.intent = null;
		this.title = "";
		this.result = "";
		this.type = -1;
		this.items = null;
		this.done = false;
		if (this.waiter != null) {
			this.waiter.signal(false);
		}
		this.waiter = null;
	}

	final int showDialog() {
		// No type has been set, so nothing is built.
		if (this.type == -1) {
			return 0;
		}

		switch (this.type) {
		case 0: // message
		case 5: // error
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this
					.getContext());
			ErrorDialogs.applyKeyBlock(builder);
			builder.setTitle(this.title);
			builder.setMessage(this.message);

			this.dialog = builder.create();
		}
			break;
		case 1: // progress
			this.dialog = new ProgressDialog(this.getContext()) {
				@Override
				public final boolean onSearchRequested() {
					return false;
				}
			};
			this.dialog.setTitle(this.title);
			this.dialog.setMessage(this.message);
			break;
		case 2: { // radio
			MyPopup$RadioDialog dialog = new MyPopup$RadioDialog(this,
					this.getContext());
			ErrorDialogs.applyKeyBlock(dialog);
			dialog.setTitle(this.title);
			dialog.setMessage(this.message);

			this.dialog = dialog.create();
			break;
		}
		case 4: { // mail
			MyPopup$MailDialog dialog = new MyPopup$MailDialog(this,
					this.getContext());
			ErrorDialogs.applyKeyBlock(dialog);
			dialog.setTitle(this.title);
			dialog.setMessage(this.message);

			this.dialog = dialog.create();
			break;
		}
		case 3: { // yes/no
			AlertDialog.Builder builder = new AlertDialog.Builder(this
					.getContext());
			ErrorDialogs.applyKeyBlock(builder);
			builder.setMessage(this.title);
			this.dialog = builder.create();
			break;
		}
		}

		// Every type except progress is made non-cancelable, so the back key cannot close a dialog
		// whose waiter still expects a button.
		if (this.type != 1) {
			this.dialog.setCancelable(false);
		}

		String[] s = null;

		if (this.type == 3) {
			// Message is "yes,no", split before "&#44;" is unescaped. Any other count, such as
			// "a,b,c", leaves the dialog without buttons, and show() never returns on its own.
			s = this.rawMessage.split(",");

			if (s.length == 2) {
				this.dialog.setButton(s[0].replace("&#44;", ","), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface arg0, int arg1) {
						// The first button reports "0" and the second reports "1".
						MyPopup.this.result = "0";
						MyPopup.this.done = true;
						// The dialog is cleared before signalling, so a show() issued right after
						// the waiting thread wakes is not refused as busy.
						MyPopup.this.dialog.dismiss();
						MyPopup.this.dialog = null;
						if (MyPopup.this.waiter != null) {
							MyPopup.this.waiter.signal(true);
						}
					}
				});

				this.dialog.setButton2(s[1].replace("&#44;", ","), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface arg0, int arg1) {
						MyPopup.this.result = "1";
						MyPopup.this.done = true;
						MyPopup.this.dialog.dismiss();
						MyPopup.this.dialog = null;
						if (MyPopup.this.waiter != null) {
							MyPopup.this.waiter.signal(true);
						}
					}
				});
			}
		} else if (this.type == 5) {
			// 否定ボタンでお問い合わせメールを起動する
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					// BUTTON2 is the contact button, which opens the support mail built by
					// setPropertycv mode 3. The close button only dismisses.
					if (which == DialogInterface.BUTTON2) {
						RuntimeLog.logDebug("mFinishIt:" + MyPopup.this.intent);
						try {
							MyPopup.this.getContext().startActivity(MyPopup.this.intent);
						} catch (Exception e) {
							//なにもしない
						}
					}

					MyPopup.this.done = true;
					MyPopup.this.dialog.dismiss();
					MyPopup.this.dialog = null;

					if (MyPopup.this.waiter != null) {
						MyPopup.this.waiter.signal(true);
					}
				}
			};

			this.dialog.setButton(DialogInterface.BUTTON1, this.getContext().getString(StringIds.closeButton), listener);
			this.dialog.setButton(DialogInterface.BUTTON2, this.getContext()
					.getString(StringIds.contactButton), listener);
		} else if (this.type != 1) {
			// Message, radio and mail types all resolve through this single OK button.
			this.dialog.setButton("OK", new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface arg0, int arg1) {
					RuntimeLog.logDebug("mFinishIt:" + MyPopup.this.intent);
					if (MyPopup.this.intent != null) {
						try {
							MyPopup.this.getContext().startActivity(MyPopup.this.intent);
						} catch (Exception e) {
							//なにもしない
						}
						// For the ACTION_MAIN intents set by "reinstall", the process is killed
						// right after the target activity is launched.
						if (MyPopup.this.intent.getAction()
								.equals(Intent.ACTION_MAIN)) {
							android.os.Process
									.killProcess(android.os.Process.myPid());
						}
					}

					MyPopup.this.done = true;
					MyPopup.this.dialog.dismiss();
					MyPopup.this.dialog = null;
					if (MyPopup.this.waiter != null) {
						MyPopup.this.waiter.signal(true);
					}
				}
			});
		}

		this.dialog.show();

		return 0;
	}

	/**
	 * 終了させるとき
	 * 
	 */
	public int destroy() {
		// init signals the waiter under the lock. The dialog itself is dismissed later on the
		// handler thread through message 1.
		synchronized (this.lock) {
			RuntimeLog.logDebug("destroy");
			this.init();
			if (this.dialog != null) {
				RuntimeLog.logDebug("POPUP_PARAM_CANCEL obtain");
				android.os.Message msg = this.handler.obtainMessage(
						1, 0, 0);
				this.handler.sendMessage(msg);
			}
		}
		return 0;
	}

	/**
	 * Returns "0" or "1" for yes/no, the chosen label for radio or mail, and "" otherwise after
	 * init. It returns null until a button is pressed.
	 */
	public String getText() {
		String ret;

		if (!this.done) {
			ret = null;
		} else {
			ret = this.result;
		}

		return ret;
	}

	@Override
	public void pause() {
		// The same dismissal that message 1 performs, but without going through the handler.
		this.cancelDialog();
	}

	/**
	 * Mode 0 is the message, 1 the title, 2 the type name and 3 a load-error detail string. The
	 * method always returns 0. An unrecognised type name leaves type unchanged.
	 */
	public int setPropertycv(int mode, String value) {
		RuntimeLog.logDebug("setPropertycv:" + mode + " value:" + value);
		switch (mode) {
		case 0: // message
			// "&#44;" is how callers embed a literal comma. The yes/no and radio labels are split
			// from rawMessage and unescaped one by one.
			this.rawMessage = value;
			this.message = value.replace("&#44;", ",");
			break;
		case 1: // title
			this.title = value.replace("&#44;", ",");
			break;
		case 2: // type
			if (value.equalsIgnoreCase("progress")) {
				this.type = 1;
			} else if (value.equalsIgnoreCase("message")) {
				this.type = 0;
			} else if (value.equalsIgnoreCase("radio")) {
				this.type = 2;
			} else if (value.equalsIgnoreCase("yesno")) {
				this.type = 3;
			} else if (value.equalsIgnoreCase("mail")) {
				this.type = 4;
			} else if (value.equalsIgnoreCase("versioncheck")) {
				// The preset names below all map to a plain message (type 0) with a fixed text.
				// Some of them also set an intent that the OK button launches.
				this.type = 0;

				if (ServiceFacade.isNotVividLauncher(this.getContext())) {
					this.message = this.getContext().getString(
							StringIds.marketUpdateMessage).replaceAll(
							"%%market_name%%",
							GameInfo.getInstance()
									.getMarketName());
					String url = ServiceFacade.getInstance()
							.getMarketSearchBase() + this.getContext().getPackageName();
					this.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				} else {
					String apkUrl = this.getContext().getString(
							StringIds.apkDownloadUrl);
					this.message = this.getContext().getString(
							StringIds.updateMessage)
							.replaceAll(
									"%%application_name%%",
									this.getContext().getString(StringIds.appName));

					RuntimeLog.logDebug("apk download url:" + apkUrl);
					this.intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(apkUrl));
					this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			} else if (value.equalsIgnoreCase("uidcheck")) {
				this.type = 0;
				this.message = this.getContext().getString(
						StringIds.uidCheckMessage);
			} else if (value.equalsIgnoreCase("expired")) {
				this.type = 0;
				this.message = this.getContext().getString(
						StringIds.expiredMessage);
			} else if (value.equalsIgnoreCase("reinstall")) {
				this.type = 0;
				if (ServiceFacade.isNotVividLauncher(this.getContext())) {
					this.message = this.getContext().getString(
							StringIds.marketReinstallMessage);
					this.intent = new Intent(Intent.ACTION_MAIN);
					this.intent.setClassName(this.getContext().getPackageName(),
							"com.galsanix.vividruntime.ticketloader.TicketLoader");
				} else {
					this.message = this.getContext().getString(
							StringIds.reinstallMessage)
							.replaceAll("%%application_name%%",
									this.getContext().getString(StringIds.appName));
					this.intent = new Intent(Intent.ACTION_MAIN, null,
							this.getContext(), IntentReceiverActivity.class);
				}
			}
			break;
		case 3: { // load error
			// This text is kept when the package lookup throws.
			String versionName = " Version undefined";
			try {
				versionName = this.getContext().getPackageManager()
						.getPackageInfo(this.getContext().getPackageName(),
								PackageManager.GET_META_DATA).versionName;
			} catch (Exception e) {
				//なにもしない
			}

			// Type 5 shows the error text to the user. The contact button later sends the body
			// below to the support address returned by RegionUrls, with device details appended.
			this.type = 5;
			this.message = this.getContext().getString(
					StringIds.loadErrorMessage) + "\n";
			this.message += "load error\n";
			this.message += this.getContext().getString(
					StringIds.loadErrorDetail, value);

			String body = "\n\n\n" + this.getContext().getString(
					StringIds.mailBodyHeader)
					+ "\n";
			body += "load error\n";
			body += this.getContext().getString(
					StringIds.mailBodyDetail, value)
					+ "\n";
			body += "Loader Version: " + versionName + "\n";
			body += "Model: " + android.os.Build.MODEL + "\n";
			body += "Android: " + android.os.Build.VERSION.RELEASE + "\n";

			String mail = "mailto:"
					+ RegionUrls.getInstance().getSupportEmailAddress();

			this.intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mail));
			if (GameInfo.getInstance().isMarketMode()) {
				this.intent.putExtra(Intent.EXTRA_SUBJECT, this.getContext().getString(
						StringIds.appName));
			} else {
				this.intent.putExtra(Intent.EXTRA_SUBJECT, getAppID());
			}

			this.intent.putExtra(Intent.EXTRA_TEXT, body);
			this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		}
		}

		return 0;
	}

	/**
	 * Returns -8 when busy, meaning a dialog is still up after a 100 ms grace period or another
	 * show() is waiting. It also returns -8 for a load-error popup once finish was requested.
	 * Otherwise it returns 0 after a button or 1 after a cancel. Progress popups return 0 at once
	 * without waiting.
	 */
	public int show() {
		if (this.dialog != null) {
			//停止処理中
			try {
				// This gives a dismissal queued on the handler thread a chance to clear dialog
				// before show gives up.
				Thread.yield();

				Thread.sleep(100);
			} catch (Exception e) {
				//なにもしない
			}

			if (this.dialog != null) {
				RuntimeLog.logDebug("mDlg != null");
				return -8;
			}
		}

		if (this.waiter != null) {
			RuntimeLog.logDebug("mArg != null");
			return -8;
		}

		try {
			if (GameInfo.getInstance().isFinishRequested()
					&& this.type == 5) {
				RuntimeLog.logDebug("Activity RuntimeQuit MODE_INQUIRY");
				return -8;
			}
		} catch (Exception e) {
			//なにもしない
		}

		// The waiter must exist before the show message is posted, because the button listeners
		// created in showDialog signal it.
		this.waiter = new LoginWaiter();
		RuntimeLog.logDebug("show obtain");
		android.os.Message msg = this.handler.obtainMessage(0, 0, 0);
		this.handler.sendMessage(msg);

		boolean stat = false;

		if (this.type != 1) {
			// ダイアログの結果が出るまで待つ
			RuntimeLog.logDebug("waitResult");
			stat = this.waiter.await();
		} else {
			stat = true;
		}
		RuntimeLog.logDebug("show end");
		// Clearing the waiter here allows the next show() to be accepted.
		this.waiter = null;

		return stat ? 0 : 1;
	}
}
