/*
 * Turns a numeric runtime error code into a blocking alert dialog and the intents its buttons act
 * on. setCode picks a message builder by code. Each builder fills messageText, sets the
 * showRestartButton and inquiry flags, and prepares restartIntent and, through setMailIntent, a
 * support-mail inquiryIntent. show then posts the dialog build to the handler and parks the
 * calling thread on a LoginWaiter, which showDialog's failure path or stop releases.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.galsanix.vividruntime.launcher.IntentReceiverActivity;
import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.ByteEncoder;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;

public class MyErrorDialog extends AbstractMyExtension {
	/**
	 * inquiryIntent is set only by setMailIntent; restartIntent is set by the APK-update and
	 * inquiry builders.
	 */
	Intent inquiryIntent;
	Intent restartIntent;
	private AlertDialog dialog = null;
	private boolean inquiry = false;//はいいいえ ダイアログ
	private boolean showRestartButton = false;// 再起動ボタン
	private String message = "";// ランタイムに送られたメッセージ
	private String messageText;// ダイアログ表示のメッセージ
	/**
	 * Non-null only while show() waits; stop and showDialog's catch signal it to release that
	 * thread.
	 */
	LoginWaiter runtimeQuitter = null;
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so posted runnables run
	 * there.
	 */
	private final Handler handler = new Handler();

	public MyErrorDialog(ExtensionManager manager) {
		super(manager);
	}

	/**
	 * Lower-case hex padded to eight digits, e.g. 0x0e030500 gives "0e030500"; negative codes
	 * print their two's-complement form, so -1 gives "ffffffff".
	 */
	private String formatErrorCode(int code) {
		return String.format("%08x", code);
	}

	/**
	 * プラットフォーム提供のエラー:新規アプリケーションダウンロード要求
	 * @param code
	 */
	private void setApkUpdateMessage(int code) {
		showRestartButton = true;
		RuntimeLog.logDebug("setApkUpdateMessage");

		// Non-launcher builds send the user to the market search page for this package; the
		// launcher build opens the APK download URL in a new task instead.
		if (ServiceFacade.isNotVividLauncher(getContext())){
			messageText = getContext().getString(StringIds.market_update_message);
			messageText = messageText.replaceAll("%%market_name%%", GameInfo.getInstance().getMarketName());

			restartIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(ServiceFacade.getInstance().getMarketSearchBase()
							+ getContext().getPackageName()));
		} else {
			messageText = getContext().getString(StringIds.apk_update_message);
			messageText = messageText.replaceAll("%%application_name%%", getContext().getString(StringIds.app_name));
			String apkUrl = getContext().getString(StringIds.apk_download_url);
			RuntimeLog.logDebug("apk download url:" + apkUrl);
			restartIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(apkUrl));
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}

	/**
	 * プラットフォーム提供のエラー:チケット再取得
	 * @param code
	 */
	private void setInquiryMessage(int code) {
		showRestartButton = true;
		RuntimeLog.logDebug("setInquiryMessage");

		// Non-launcher builds restart through the TicketLoader activity in this package, named by
		// class string; the launcher build restarts IntentReceiverActivity.
		if (ServiceFacade.isNotVividLauncher(getContext())){
	        messageText = getContext().getString(StringIds.ticket_inquiry_message);
			restartIntent = new Intent(Intent.ACTION_MAIN);
			restartIntent.setClassName(getContext().getPackageName(),
					"com.galsanix.vividruntime.ticketloader.TicketLoader");
		} else {
	        messageText = getContext().getString(StringIds.inquiry_message);
	        messageText = messageText.replaceAll("%%application_name%%", getContext().getString(StringIds.app_name));
			restartIntent = new Intent(Intent.ACTION_MAIN,null,getContext(),IntentReceiverActivity.class);
		}
		// The code follows a blank line, e.g. "error code : 0x0e030700".
		messageText += "\n\n";
		messageText += "error code : 0x" + formatErrorCode(code);
		setMailIntent(code);
	}

	private void setMailIntent(int code) {
		setMailIntent(code,false);
	}

	private void setMailIntent(int code,boolean showMessage) {
		// Setting inquiry makes showDialog add both the inquiry and close buttons.
		inquiry = true;

		// Stays as this fallback text when the package lookup throws.
		String version = " Version undefined";
		try {
			PackageInfo paInfo;
			paInfo = getContext().getPackageManager().getPackageInfo(
					getContext().getPackageName(),
					PackageManager.GET_META_DATA);
			version = paInfo.versionName;
		} catch (Exception e) {
		}

		// メールの本文を生成
		String mailBody = "\n\n\n";
		mailBody += getContext().getString(StringIds.mail_header)+"\n";
		mailBody += "load error\n";
		mailBody += getContext().getString(StringIds.mail_error_code, formatErrorCode(code)) + "\n";
		mailBody += "Loader Version: " + version + "\n";
		mailBody += "Model: " + Build.MODEL + "\n";
		mailBody += "Android: " + Build.VERSION.RELEASE + "\n";

		// Only setUnexpectedMessage passes true, so the stored runtime message reaches the mail
		// only for unrecognised codes, and it goes through ByteEncoder rather than in raw form.
		if(showMessage){
			mailBody += "message: ";
			mailBody += new ByteEncoder().encode(message.getBytes());
			mailBody += "\n";
		}

		Uri uri = Uri.parse("mailto:" + RegionUrls.getInstance().getSupportEmailAddress());
		inquiryIntent = new Intent(Intent.ACTION_SENDTO, uri);
		if (GameInfo.getInstance().isMarketMode()) {
			inquiryIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(StringIds.app_name));
		} else {
			inquiryIntent.putExtra(Intent.EXTRA_SUBJECT, getAppID());
		}
		inquiryIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
		inquiryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Leaves showRestartButton untouched, so with its default false the dialog offers only the
	 * inquiry and close buttons.
	 */
	private void setUnexpectedMessage(int code) {
		RuntimeLog.logDebug("setUnexpectedMessage");
		messageText = getContext().getString(StringIds.unexpected_error_message);
		messageText+="\n";
		messageText += "load error\n";
		messageText += getContext().getString(StringIds.unexpected_error_code,formatErrorCode(code));

		setMailIntent(code,true);
	}

	private void show() {
		// When the app is already finishing, no dialog is built and the caller returns at once.
		if (GameInfo.getInstance().isFinishRequested()) {
			RuntimeLog.logDebug("Activity RuntimeQuit MODE_INQUIRY");
		} else {
			// The dialog is built on the handler's thread while this thread waits in await until
			// stop or a showDialog failure signals.
			handler.post(new ShowErrorDialogRunnable(this));
			runtimeQuitter = new LoginWaiter();
			runtimeQuitter.await();
			runtimeQuitter = null;
		}
	}

	final void showDialog() {
		try {
			RuntimeLog.logDebug("showDialog start mInquiry:"+inquiry);
			AlertDialog.Builder bl = new AlertDialog.Builder(getContext());
			ErrorDialogs.applyKeyBlock(bl);
			bl.setMessage(messageText);
			dialog = bl.create();
			// Not cancelable, so the dialog closes only through a button or stop().
			dialog.setCancelable(false);

			final DialogInterface.OnClickListener listener = new ErrorDialogClickListener(this);

			// 	はい いいえダイアログ処理
			if(showRestartButton){
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(StringIds.button_restart), listener);
			}
			if(inquiry){
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(StringIds.button_inquiry), listener);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(StringIds.button_close), listener);
			}
			dialog.show();
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("showDialog error:" + e.toString(),e);
			// A build or show failure releases the waiting thread with true, whereas stop signals
			// false.
			if ( runtimeQuitter != null )
				runtimeQuitter.signal(true);
		}
	}

	@Override
	public void focusChanged(boolean hasFocus) {
	}

	@Override
	public void stop() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if ( runtimeQuitter != null )
			runtimeQuitter.signal(false);
	}

	public void setCode(int code) {
		RuntimeLog.logDebug("setMessage:" + Integer.toHexString(code));
		// Zero is not an error: no message is built, no config is deleted and no dialog appears.
		if (code == 0)
			return;
		try {
			switch (code) {

			// ランタイムのバージョンが上がった場合
			case 0x0e030100:
				setApkUpdateMessage(code);
				break;

			// プラットフォームのエラーコードでチケット取得
			case 0x0e030500:
			case 0x0e030700:
			case 0x0e030800:
			case 0x0e030900:
			case 0x0e030a00:
			case 0x0e030b00:
			case 0x0e03fe00:
			case 0x0e03ff00:
				setInquiryMessage(code);
				break;

			case 0x0e030c00:
				messageText = getContext().getString(StringIds.load_error_message);
				showRestartButton = true;
				break;

			case 0x0e030d00:
			case 0x0e030e00:
				messageText = getContext().getString(StringIds.data_error_message);
				showRestartButton = true;
				break;

			// 不明なエラーの場合
			default:
				setUnexpectedMessage(code);
				break;

			}

		} catch (Exception e) {
			// Any exception while building a specific message falls back to the generic
			// unexpected-error text and mail.
			setUnexpectedMessage(code);
		}

		// With avatar data loaded, every shown error except 0x0e041000 removes
		// <rootDir><appId>/config.xml before the dialog appears.
		if (GameInfo.getInstance().isAvatarDataLoaded() && code != 0x0e041000) {
			RuntimeLog.logError("avatar platform config delete");
			String configFile = GameInfo.getInstance().getRootDir() + GameInfo.getInstance().getAppId() + "/config.xml";
			new File(configFile).delete();
		}

		show();
	}
	/**
	 * Only stores the text; setCode must come afterwards for it to reach an unexpected-error mail.
	 */
	public void setMessage(String msg){
		RuntimeLog.logDebug("setMessage:" + msg);
		message = msg;
	}
}
