/*
 * Runs a bound service that works through one queue of downloads, installs and uninstalls,
 * handling only the item at index 0 on each tick. A Handler message with what 4096 drives the
 * ticks and reposts itself, usually every 500 ms, while the queue is non-empty. Binder calls
 * append items and send a tick when the add leaves exactly one item queued. A finished download is
 * replaced at the head by an RpkPackage install item, so its install runs before anything queued
 * behind it. fileDownloads mirrors the download tasks in queue order, and the ongoing
 * notification, wake lock and lastErrorCode are shared between the handler and the binder. onBind
 * sets the directories and notification manager that queued items and the handler use.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.galsanix.vividruntime.launcher.extension.ExtensionManager;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * ダウンロードサービスクラス
 */
public class DownloadService extends Service {

	/**
	 * タスクキュー
	 */
	List taskQueue = new ArrayList();

	/**
	 * ファイルダウンロードタスクリスト
	 */
	List fileDownloads = new ArrayList();

	/**
	 * Set in onBind, and in onCreate when external storage is not mounted; every handler use is
	 * wrapped in try so a failed notify or cancel does not stop the queue.
	 */
	NotificationManager notificationManager;

	/**
	 * One Notification object is rebuilt when a download starts (status -1) or an install starts
	 * (state 0); pause and resume only change its icon and text.
	 */
	Notification notification;
	
	/**
	 * 進捗表示に使う通知ID
	 */
	static final int notificationId= StringIds.installTicker;

	/**
	 * Tap action for the notification, built next to it: a servicecheck broadcast in the
	 * in-package build, otherwise a TicketLoader activity launch.
	 */
	PendingIntent contentIntent;

	/**
	 * Created once, on the first bind.
	 */
	private ExtensionManager extensionManager = null;

	/**
	 * Taken from the bind intent's "rootdirectory" extra, or external storage plus "/RuntimeApps";
	 * it is overwritten on every bind.
	 */
	String rootDirectory  = null;
	
	/**
	 * Set once on the first bind to the app data directory plus "/runtime/".
	 */
	String runtimeDirectory = null;

	/**
	 * Path of this app's own installed package, set once on the first bind.
	 */
	String apkPath = null;

	/**
	 * Set by every add and verify binder call; once the queue drains, the in-package build stops
	 * the service and kills the process.
	 */
	boolean shutdownRequested = false;

	/**
	 * Toggled only through pauseService and resumeService, and only checked when a download task
	 * is at the head.
	 */
	boolean	paused = false;

	/**
	 * Copied from the head download task on each tick and reset to true on each new download
	 * request; getNetworkState reports it as 0 for true and 1 for false.
	 */
	boolean networkAvailable = true;

	/**
	 * Reset to 0 when a download starts, and set from a task error code (status 4) or a failed
	 * package result (state 2); getLastErrorCode returns it.
	 */
	int lastErrorCode = 0;
	
	/**
	 * Partial wake lock; it is non-null only while held.
	 */
	PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Handlerクラス
	 * <br>
	 * タスクキューからタスクを取り出し実行する
	 *  */
	@SuppressWarnings("unchecked")
	protected Handler handler = new Handler() {
		// Any message other than 4096, or an empty queue, falls to the final else, which releases
		// the wake lock and may end the process.
		@Override
		public final void handleMessage(Message msg) {
			// アプリIDキューにタスクが存在するなら
			if (msg.what == 4096 && taskQueue.size() != 0)
			{
				// A value of 2 marks an RoDownloadTask; the other values seen here (0 install, 1
				// uninstall, 3 for an RO completion) are RpkPackage items.
				final int type = ((ValueHolder)taskQueue.get(0)).getValue();
				// ダウンロードタスクの場合
				if (type == 2) {
					final RoDownloadTask task = (RoDownloadTask)taskQueue.get(0);
					// Mirrored on each tick so getNetworkState can answer from the binder without
					// touching the task.
					networkAvailable = task.isNetworkAvailable();

					// サービス中断中
					if (paused) {
						// While paused, a task in status 0 is paused and the notification shows
						// the paused text; the tick then reposts every 500 ms without entering the
						// switch, unless the task is complete (2), cancelled (3) or in error (4),
						// so those still drain from the queue.
						if (task.getStatus() == 0) {
							task.pause();
							try {
								notification.icon = android.R.drawable.stat_sys_download_done;
								notification.setLatestEventInfo(getApplicationContext(), task.getTitle(), getString( StringIds.pausedText), contentIntent);
								notificationManager.notify(notificationId, notification);
							} catch (Exception e) {
							}
						}
						// 完了・キャンセル・エラー以外は待機する
						final int status = task.getStatus();
						if (status != 3 && status != 2 && status != 4) {
							handler.sendMessageDelayed( handler.obtainMessage(4096), 500);
							return;
						}
					}

					// Statuses handled: -1 not started, 1 pause, 2 complete, 3 cancelled, 4 error,
					// 5 resume, 10 needs a key, 13 RO complete; any other, including status 0,
					// reaches default and just waits for the next tick.
					switch (task.getStatus()) {
					// ダウンロード開始
					case -1:
						// Acquiring is a no-op if the lock is already held, so consecutive
						// downloads share one lock until the queue empties.
						acquireWakeLock();
						lastErrorCode = 0;
						final String startMesage =
							"Download.START:"+task.getBodyFileName();
						// The notification and contentIntent are built after start. Later cases
						// (pause, resume) reuse this same notification object, so they rely on
						// this case having run first for the task.
						task.start();
						RuntimeLog.logDebug("initNotification id:"+task.getAppId() + " title:"+task.getTitle()+" progress:true");
						notification = 
							new Notification(
									android.R.drawable.stat_notify_sync_noanim, 
									getString( StringIds.downloadTicker, task.getTitle()), 
									System.currentTimeMillis());
						notification.icon = android.R.drawable.stat_sys_download;

						notification.flags |= Notification.FLAG_ONGOING_EVENT;
						// RoDownloadTask is used without an import, so it shares this package, and
						// this test matches the DownloadService.class checks elsewhere; a true
						// result picks the broadcast intent that carries appid, title and the
						// notification id.
						if(RoDownloadTask.class.getName().startsWith(
								getApplicationContext().getPackageName()))
						{
							// businessなら

							// ペンディングインテントの作成
							Intent intent = new Intent(
									"android.intent.action.vividruntime.servicecheck");
							intent.putExtra("appid", task.getAppId());
							intent.putExtra("title", task.getTitle());
							intent.putExtra("install_notification_id", notificationId);
							contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
						}
						else
						{
							// ライブなら
							
							final Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setClassName(
									getApplicationContext().getPackageName(),
									"com.galsanix.vividruntime.ticketloader.TicketLoader");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							// Request code 0 is reused for every notification, so each new
							// download replaces the previous pending intent slot.
							contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						}
						
						try {
							notification.setLatestEventInfo(
									getApplicationContext(), 
									task.getTitle(),
									getString( StringIds.downloadingText), 
									contentIntent);
							notificationManager.notify(notificationId, notification);
						} catch (Exception e) {
							RuntimeLog.logErrorWithThrowable( "initNotification notify error", e);
						}
						break;

					// 一時停止
					case 1:
						// Explicit pause request from the task: it pauses, then switches the
						// notification to the paused icon and text.
						task.pause();
						try {
							notification.icon = android.R.drawable.stat_sys_download_done;
							notification.setLatestEventInfo(getApplicationContext(), task.getTitle(), getString( StringIds.pausedText), contentIntent);
							notificationManager.notify(notificationId, notification);
						} catch (Exception e) {
						}
						break;

					// ダウンロード完了
					case 2:
						final String downloaded =
							"Download.COMPLETE:"+task.getBodyFileName();
						RuntimeLog.logDebug("mNotificationManager");
						try {
							notificationManager.cancel( notificationId);
						} catch (Exception e) {
						}
						// The download leaves the queue and an install item is put back at index
						// 0, so it runs on the next tick; for example [download A, uninstall B]
						// becomes [install A, uninstall B].
						taskQueue.remove(0);
						Toast.makeText( getApplicationContext(), getString( StringIds.downloadCompleteMessage), Toast.LENGTH_SHORT).show();
						// Its fileDownloads entry stays so the install finish can match it by app
						// id, and the install's failure can be recorded against it.
						final RpkPackage rpkPackage = new RpkPackage(0);
						rpkPackage.setData( getApplicationContext(),
								0, task.getTitle(), task.getDeveloper(),
								runtimeDirectory, apkPath, rootDirectory, task.getAppId(), 
								task.getBuildNumber(), task.getLocalPath(), task.getBodyContent(), 
								task.getRequestType(),
								task.getUrlPath(), 
								"");
						taskQueue.add(0, rpkPackage);
						break;

					// キャンセル
					case 3:
						final String str2 =
							"Download.CANCELLED:"+task.getBodyFileName();
						RuntimeLog.logDebug("mNotificationManager");
						try {
							notificationManager.cancel( notificationId);
						} catch (Exception e) {
						}
						taskQueue.remove(0);
						// Assumes the head of fileDownloads is the same task as the head of
						// taskQueue, which holds as long as both lists are appended together and
						// trimmed together.
						fileDownloads.remove(0);
						sendBroadcast(new Intent("android.intent.action.vividruntime.installerror"));
						break;

					// エラー
					case 4:
						final String str1 =
							"Download.ERROR:"+task.getBodyFileName();
						// Stored before the lists are trimmed so getLastErrorCode can still report
						// it after the task is gone.
						lastErrorCode = task.getErrorCode();
						RuntimeLog.logDebug("mNotificationManager");
						try {
							notificationManager.cancel( notificationId);
						} catch (Exception e) {
						}
						taskQueue.remove(0);
						fileDownloads.remove(0);

						// The in-package build records the failure with the size in KB by integer
						// division (2,500,000 bytes gives 2441), shows a toast, broadcasts
						// installerror and waits 4000 ms instead of 500 before the next tick.
						if(DownloadService.class.getName().startsWith(
								getApplicationContext().getPackageName()))
						{
							// businessなら
							AppStore.insertFailedDownload(
									getApplicationContext(), task.getAppId(),
									task.getTitle(), task.getDeveloper(),
									task.getBuildNumber(),
									task.getBodySize() / 1024,
									task.getRequestType());
							Toast.makeText(getApplicationContext(), getString( StringIds.downloadErrorMessage), Toast.LENGTH_LONG).show();
							sendBroadcast(new Intent("android.intent.action.vividruntime.installerror"));
							
							// タイマーセット
							handler.sendMessageDelayed(
								handler.obtainMessage(
									4096), 4000);
							return;
						}
						break;

					// 再開
					case 5:
						// Without network the task stays in status 5 and this check repeats on
						// each 500 ms tick until the network returns.
						if(task.isNetworkAvailable()) {
							try {
								notification.icon = android.R.drawable.stat_sys_download;
								notification.setLatestEventInfo(getApplicationContext(), task.getTitle(), getString( StringIds.downloadingText), contentIntent);
								notificationManager.notify(notificationId, notification);
							} catch (Exception e) {
							}
							task.start();
						}
						break;

					// 暗号鍵の取得が必要な場合
					case 10:
						// The runtime key request runs on a separate thread so the handler thread
						// keeps ticking; the task is marked waiting before the thread starts and
						// cleared only after the key is set.
						task.markWaiting();
						new Thread(new Runnable() {
							public void run() {
								// On failure the key is "" or the literal "signature error", as
								// produced by requestFromRuntime.
								final String key = requestFromRuntime(task);
								task.setEncryptKey(key);
								task.clearWait();
							}
						}).start();
						break;

					// RO完了
					case 13:
						RuntimeLog.logDebug("Download.RO_COMPLETE");
						RuntimeLog.logDebug("mNotificationManager");
						try {
							notificationManager.cancel( notificationId);
						} catch (Exception e) {
						}
						taskQueue.remove(0);
						Toast.makeText( getApplicationContext(), getString( StringIds.downloadCompleteMessage), Toast.LENGTH_SHORT).show();
						// Same head replacement as a normal completion, but with type 3, which
						// runs without a notification because only type 0 creates one.
						final RpkPackage roPackage = new RpkPackage(3);
						roPackage.setData( getApplicationContext(),
								3, task.getTitle(), task.getDeveloper(),
								runtimeDirectory, apkPath, rootDirectory, task.getAppId(), 
								task.getBuildNumber(), task.getLocalPath(), task.getBodyContent(), 
								task.getRequestType(),
								task.getUrlPath(), 
								"");
						taskQueue.add(0, roPackage);
						break;

					default:
						break;
					}
				}

				// インストール/アンインストールの場合
				else {
					// Any type other than 2 is treated as an RpkPackage, whose state selects the
					// step.
					final RpkPackage rpkPackage = 
						(RpkPackage) taskQueue.get(0);
					
					// State 0 starts the package; 1 and 2 are its two finishes, and 2 is treated
					// as failure since its result code becomes lastErrorCode.
					switch (rpkPackage.getState()) {
					
					// 開始
					case 0:
						{
							acquireWakeLock();
							RuntimeLog.logDebug("RPKPackage.START type:" + type);
							rpkPackage.start();
							// インストールの場合
							if(type == 0){
								RuntimeLog.logDebug("initNotification id:"+rpkPackage.getAppId() + " title:"+rpkPackage.getTitle()+" progress:true");
								notification = new Notification(android.R.drawable.stat_notify_sync_noanim, getString( StringIds.installTicker, rpkPackage.getTitle()), System.currentTimeMillis());
								notification.icon = android.R.drawable.stat_sys_download;
								notification.flags |= Notification.FLAG_ONGOING_EVENT;
								
								// businessなら
								if(RoDownloadTask.class.getName().startsWith(getApplicationContext().getPackageName())) {
									
									// ペンディングインテントの作成
									Intent intent = new Intent("android.intent.action.vividruntime.servicecheck");
									intent.putExtra("appid", rpkPackage.getAppId());
									intent.putExtra("title", rpkPackage.getTitle());
									intent.putExtra("install_notification_id", notificationId);
									contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
								}
								// ライブなら
								else {
									Intent intent = new Intent(Intent.ACTION_MAIN);
									intent.setClassName(getApplicationContext().getPackageName(), "com.galsanix.vividruntime.ticketloader.TicketLoader");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									
									contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								}
								
								try {
									notification.setLatestEventInfo(getApplicationContext(), rpkPackage.getTitle(), getString( StringIds.installingText), contentIntent);
									notificationManager.notify(notificationId, notification);
								} catch (Exception e) {
									RuntimeLog.logErrorWithThrowable( "initNotification notify error", e);
								}
							}
						}
						break;

					// 完了
					case 1:
					case 2:
						{
							if(rpkPackage.getState() == 2) {
								lastErrorCode = rpkPackage.getResultCode();
							}
							RuntimeLog.logDebug("RPKPackage.COMPLETE type:" + type);

							// インストール失敗を記録する
							if(fileDownloads.size() != 0 && type == 0 && rpkPackage.getState() == 2
								&& ( (RoDownloadTask)fileDownloads.get(0)).getAppId().equals( rpkPackage.getAppId())) {
								final RoDownloadTask task = (RoDownloadTask)fileDownloads.get(0);
								AppStore.insertFailedDownload(
										getApplicationContext(), task.getAppId(),
										task.getTitle(), task.getDeveloper(),
										task.getBuildNumber(),
										task.getBodySize() / 1024,
										task.getRequestType());
							}
								
							if( type == 0){
								RuntimeLog.logDebug("mNotificationManager");
								try {
									notificationManager.cancel( notificationId);
								} catch (Exception e) {
								}
							}
					
							// タスクキューの先頭を削除
							if( fileDownloads.size() != 0
								&& ( (RoDownloadTask)fileDownloads.get(0)).getAppId().equals( rpkPackage.getAppId()))
							{
								fileDownloads.remove(0);
							}
							taskQueue.remove(0);

							// ブロードキャストの送信
							final String package_name1 = "DownloadService getName:" + DownloadService.class.getName();
							final String package_name2 = "getPackageName  getName:" + getApplicationContext().getPackageName();
							// installed is sent for a successful type 0 and installerror for a
							// failed type 0; every other type, including 3, sends uninstalled
							// whatever its state.
							if( DownloadService.class.getName().startsWith(getApplicationContext().getPackageName()))
							{
								if( type == 0 && rpkPackage.getState() == 1)
								{
									RuntimeLog.logDebug("sendBroadcast installed");
									sendBroadcast(new Intent("android.intent.action.vividruntime.installed"));
								}
								else if(type == 0 && rpkPackage.getState() == 2) 
								{
									// error
									RuntimeLog.logDebug("sendBroadcast install error");
									sendBroadcast(new Intent("android.intent.action.vividruntime.installerror"));
								}
								else
								{
									RuntimeLog.logDebug("sendBroadcast uninstalled");
									sendBroadcast(new Intent("android.intent.action.vividruntime.uninstalled"));
								}
							}

							// The in-package build waits 3000 ms before the next tick instead of
							// 500.
							if( DownloadService.class.getName().startsWith( getApplicationContext().getPackageName())){
								handler.sendMessageDelayed( handler.obtainMessage(4096), 3000);
								return;
							}
						}
						break;

					default:
						break;
					}
				}

				// Reached by every download status except an in-package error and by every package
				// state except an in-package finish, so the loop keeps polling the head.
				handler.sendMessageDelayed( handler.obtainMessage(4096), 500);
			}
			else
			{
				// The lock is released on every idle tick; stopSelf followed by killProcess runs
				// only after some add or verify call has set shutdownRequested.
				releaseWakeLock();
				if( shutdownRequested && DownloadService.class.getName().startsWith( getApplicationContext().getPackageName()))
				{
					RuntimeLog.logDebug("kill process");
					stopSelf();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	};

	/**
	 * バインダークラス
	 * <br>
	 * データバインド時のインターフェースを実装している
	 *  */
	private final DownloadBinderBase binder = new DownloadBinderBase() {
		
		/** サービスの中断状態を返す */
		@Override
		public int getServiceState(){ return (!paused) ? 0 : 1; }

		/** ネットワークの接続のON/OFF */
		@Override
		public int getNetworkState(){ return (networkAvailable) ? 0 : 1; }

		/** サービスを中断する */
		@Override
		public void pauseService(){ paused = true; }
		
		/** サービスを再開する */
		@Override
		public void resumeService(){ paused = false; }

		/** ダウンロードの状態を返す */
		@Override
		public int getDownloadStatus(int pos) {
			// pos indexes fileDownloads, not taskQueue; a pos outside it throws.
			final int type = ((RoDownloadTask)fileDownloads.get(pos)).getStatus();
			RuntimeLog.logDebug("getDownloadlistSize pos:"+pos +" status:"+type);
			return type;
		}

		/** ダウンロードのキャンセルを行う */
		@Override
		public void cancelDownload(String appid) {
			RuntimeLog.logDebug("cancelDownload appid:"+appid);
			try {
				// The get throws when the queue is empty, and the catch below makes that a silent
				// no-op. When the head is an RpkPackage, the queued downloads behind it are searched.
				RoDownloadTask task = ((ValueHolder) taskQueue.get(0)).getValue() == 2 ? (RoDownloadTask) taskQueue.get(0) : null;
				RuntimeLog.logDebug("getid : "+(task != null ? task.getAppId() : ""));

				// A head match only asks the task to cancel; the handler removes it from both
				// lists on a later tick when it reaches status 3.
				if (task != null && task.getAppId().equals(appid)) {
					RuntimeLog.logDebug("type:"
							+ ((ValueHolder) taskQueue.get(0)).getValue());
					if (((ValueHolder) taskQueue.get(0)).getValue() != 2) {
						RuntimeLog.logDebug("not downloading");
					} else {
						RuntimeLog.logDebug("status:"+task.getStatus());
						RuntimeLog.logDebug("download.cancel");
						task.cancel();
					}
					return;
				} else {
					// A queued download that has not started is removed from both lists at once,
					// and installerror is broadcast so listeners see it end.
					for (int i = 1; i < taskQueue.size(); i++) {
						if (((ValueHolder) taskQueue.get(i)).getValue() == 2) {
							task = (RoDownloadTask) taskQueue.get(i);
							if (task.getAppId().equals(appid)) {
								taskQueue.remove(i);
								for (int j = 0;j < fileDownloads.size(); j++) {
									if (((RoDownloadTask) fileDownloads.get(j)).getAppId().equals(appid)) {
										fileDownloads.remove(j);
										break;
									}
								}
								sendBroadcast(new Intent("android.intent.action.vividruntime.installerror"));
								return;
							}
						}
					}
					return;
				}
			} catch (Exception e) {
				return;
			}
		}

		/** アンインストールタスクを追加する */
		@Override
		public void addUninstallList(String title, String executable) {
			RuntimeLog.logDebug("addUninstallList title:"+ title+ " appid:"+ executable);
			// The item has type 1 with the executable as its app id and the "from_manager" marker;
			// it joins the back of the queue.
			shutdownRequested = true;
			final RpkPackage rpkPackage = new RpkPackage(1);
			rpkPackage.setData( getApplicationContext(),
					1,
					title, "", runtimeDirectory, apkPath, rootDirectory,
					executable, "", "", "", "", null, "from_manager");
			taskQueue.add(rpkPackage);

			// Only a queue that was empty needs a tick sent, because a non-empty queue already has
			// the loop reposting.
			if (taskQueue.size() == 1) {
				handler.sendMessage(handler	.obtainMessage(4096));
			}
		}

		/** ファイルダウンロードタスクを追加する */
		@Override
		public void addFileDownloadList(String url, String appid,
						String buildNo,
						String title,
						String developer,
						String arg1) {
			try {
				RuntimeLog.logDebug("addFileDownloadlist:"+ url);
				shutdownRequested = true;
				// Reset so the binder reports a connection until the new task's own state is
				// copied on a tick.
				networkAvailable = true;
				int i;
				final int len = fileDownloads.size();
				// A repeated app id is ignored; entries stay in fileDownloads until their install
				// finishes, so a re-request during that install is also dropped.
				for (i = 0; i < len; i++) {
					if (appid.equals(((RoDownloadTask) fileDownloads.get(i)).getAppId())) {
						RuntimeLog.logDebug("addFileDownloadlist id Repetition");
						return;
					}
				}

				// A malformed url throws here, before anything is queued, and the catch below only
				// logs it.
				RoDownloadTask task = new RoDownloadTask(getApplicationContext(), 
						new URL(url), 
						appid, buildNo, title,
						developer, "", arg1);
				// Any earlier failure record for this app id is dropped before it is queued again.
				AppStore.deleteFailedDownload(getApplicationContext(), appid);
				taskQueue.add(task);
				fileDownloads.add(task);
				if (taskQueue.size() == 1) {
					handler.sendMessage( handler.obtainMessage( 4096));
				}
			} catch (Exception e) {
				RuntimeLog.logErrorWithThrowable( e.getMessage(), e);
			}
		}

		/** インストールタスクを追加する */
		@Override
		public void addInstallList(String driver, String title, String appid, String developer,
				String installSizeKb) {
			RuntimeLog.logDebug("addInstallList:" + driver);
			shutdownRequested = true;
			// Type 0 install queued directly, marked "from_manager", with no fileDownloads entry.
			final RpkPackage rpkPackage = new RpkPackage(0);
			rpkPackage.setData( getApplicationContext(),
					0,
					driver, title, runtimeDirectory, apkPath,
					rootDirectory, appid, developer, installSizeKb,
					"", "", null, "from_manager");
			taskQueue.add(rpkPackage);
			RuntimeLog.logDebug("package size:" + taskQueue.size());
			// Logging only: lists each queue index as an install or not.
			for (int i = 0; i < taskQueue.size(); i++) {
				if (((ValueHolder) taskQueue.get(i)).getValue() == 0) {
					RuntimeLog.logDebug("i:"+ i + "title : "+ ((RpkPackage) taskQueue.get(i)).getTitle());
				} else {
					RuntimeLog.logDebug("not install i:" + i);
				}
			}
			if (taskQueue.size() == 1) {
				handler.sendMessage(handler.obtainMessage( 4096));
			}
		}

		@Override
		public void finishProcess() {
			// キューが空なら終了
			if(taskQueue.size()==0){
				RuntimeLog.logDebug("finishProcess");
				stopSelf();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		@Override
		public void logoutProcess() {
			RuntimeLog.logDebug("logoutProcess");
			RuntimeLog.logDebug("mNotificationManager");
			// Unlike finishProcess, this clears the notification and ends the process even with
			// items still queued.
			try {
				notificationManager.cancel( notificationId);
			} catch (Exception e) {
			}
			stopSelf();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		@Override
		public int getDownloadListSize() {
		// pendingdownloadlistの個数を返す
		return fileDownloads.size();
		}

		@Override
		public int getDownloadProgress(int pos) {
		// ファイルのダウンロード進行状況を返す
		return (int) ((RoDownloadTask) fileDownloads.get(pos)).getProgress();
		}

		@Override
		public int getDownloadedSize(int pos) {
		// ダウンロード済みのサイズを返す
		return ((RoDownloadTask) fileDownloads.get(pos)).getDownloadedBytes();
		}

		@Override
		public int getDownloadSize(int pos) {
		// ダウンロードサイズの総容量を返す
		return ((RoDownloadTask) fileDownloads.get(pos)).getBodySize();
		}

		@Override
		public String getDownloadFilename(int pos) {
		// 保存するファイルネームを返す
		final RoDownloadTask task = (RoDownloadTask) fileDownloads.get(pos);
		RuntimeLog.logDebug("getDownloadFilename pos:"+ pos + " filename:" + task.getBodyFileName() );
		return task.getBodyFileName();
		}

		@Override
		public String getDownloadTitle(int pos) {
		// 表示するタイトルを返す
		final RoDownloadTask task = (RoDownloadTask) fileDownloads.get(pos);
		RuntimeLog.logDebug("getDownloadTitle pos:"+ pos + " title:" + task.getTitle() );
		return task.getTitle();
		}

		@Override
		public String getDownloadDeveloper(int pos) {
		// 表示するデベロッパを返す
		final RoDownloadTask task = (RoDownloadTask) fileDownloads.get(pos);
		RuntimeLog.logDebug("getDownloadDeveloper pos:"+ pos + " Developer:" + task.getDeveloper());
		return task.getDeveloper();
		}

		@Override
		public String getDownloadArg1(int pos) {
		// arg1を返す
		final RoDownloadTask task = (RoDownloadTask) fileDownloads.get(pos);
		RuntimeLog.logDebug("getDownloadArg1 pos:"+ pos + " arg1:" + task.getRequestType());
		return task.getRequestType();
		}

		@Override
		public String getDownloadId(int pos) {
		// idの一致をチェックするのに必要
		return ((RoDownloadTask) fileDownloads.get(pos)).getAppId();
		}

		@Override
		public String getUninstallId(int pos) {
		// pos番目のアンインストールタスクのアプリIDを返す
		int count = 0;
		RpkPackage pkg = null;
		for (int i = 0; i < taskQueue.size(); i++) {
			if (((ValueHolder) taskQueue.get(i)).getValue() == 1) {
				if (count == pos) {
					pkg = (RpkPackage) taskQueue.get(i);
					return pkg.getAppId();
				}
				count++;
			}
		}
		return "";
		}

		@Override
		public int getUninstallCount() {
		// アンインストールタスクの個数を返す
		int count = 0;
		for (int i = 0; i < taskQueue.size(); i++) {
			if (((ValueHolder) taskQueue.get(i)).getValue() == 1) {
				count++;
			}
		}
		return count;
		}

		@Override
		public int getLastErrorCode() {
		return lastErrorCode;
		}

		@Override
		public void addFileUninstallList(String title, String executable) {
			RuntimeLog.logDebug("addFileUninstallList title:"+ title+ " appid:"+ executable);
			shutdownRequested = true;
			final RpkPackage rpkPackage = new RpkPackage(1);
			rpkPackage.setData( getApplicationContext(),
					1,
					title, "", runtimeDirectory, apkPath, rootDirectory,
					executable, "", "", "", "", null, "");
			taskQueue.add(rpkPackage);
			if (taskQueue.size() == 1) {
				handler.sendMessage(handler.obtainMessage(4096));
			}
		}

		@Override
		public int addVerify(String executable) {
			// -1 is returned when the runtime verify call throws.
			int ret = -1;
			try {
				RuntimeLog.logDebug("addVerify:" + executable);
				shutdownRequested = true;
				ret = Runtime.verify(
						runtimeDirectory, apkPath, rootDirectory,
						executable, "from_manager");
			} catch (Exception e) {
			}
			return ret;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		RuntimeLog.logDebug("onBind it:" + intent);
		// Runs before any binder call is possible, so fields that queued items need are set here.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Directories are kept across binds, apart from rootDirectory, which is read again from
		// each bind intent.
		if( runtimeDirectory == null)
			runtimeDirectory = getApplicationInfo().dataDir + "/runtime/";

		// The failure records read and written by the queue live in this database.
		AppStore.createDatabase(this);

		rootDirectory = intent
				.getStringExtra("rootdirectory");
		if (rootDirectory == null)
			rootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RuntimeApps";

		if (apkPath == null) {
			apkPath = getApplicationContext().getApplicationInfo().sourceDir;
		}
		
		TrackingParams.initQuery(getApplicationContext());
		
		if(extensionManager == null){
			extensionManager = new ExtensionManager(null, getApplicationContext(), null, false);
		}
		return binder;
	}

	/** サービス生成時に呼ばれる */
	@Override
	public void onCreate() {
		RuntimeLog.logDebug("DownloadService: onCreate");
		
		try {
			// Without mounted external storage, all of this app's notifications are cleared and
			// the in-package build broadcasts installerror; the service itself still starts.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				RuntimeLog.logDebug("CancelAll clear");
				// ブロードキャストの送信
				if (DownloadService.class.getName().startsWith(getApplicationContext().getPackageName())) {
					RuntimeLog.logDebug("sendBroadcast install error");
					sendBroadcast(new Intent("android.intent.action.vividruntime.installerror"));
				}
			}
			
		} catch(Exception e) {}
	}

	/** サービス終了時に呼ばれる */
	@Override
	public void onDestroy() {
		RuntimeLog.logDebug("DownloadService: onDestroy");
		releaseWakeLock();
		// The other build ends the whole process when the service is destroyed.
		if (!DownloadService.class.getName().startsWith(getApplicationContext().getPackageName())) {
			RuntimeLog.logDebug("killProcess");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/** ローメモリの場合に呼ばれる */
	@Override
	public void onLowMemory() {
		releaseWakeLock();
		RuntimeLog.logDebug("DownloadService: onLowMemory");
	}

	@Override
	public void onRebind(Intent intent) {
		RuntimeLog.logDebug("DownloadService: onRebind " + intent);
	}

	/** サービス開始時に呼ばれる */
	@Override
	public void onStart(Intent intent, int startId) {
		RuntimeLog.logDebug("DownloadService: onStart intent:"+intent+" id:"+startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		releaseWakeLock();
		RuntimeLog.logDebug("DownloadService: onUnbind "+intent);
		// Returning false tells Android not to call onRebind on later binds.
		return false;
	}

	final String requestFromRuntime(final RoDownloadTask task) {
		String r = "";
		try {
			// The key is read from preferences with the given default, and an empty value is
			// replaced by "session".
			final String key = PrefsUtil.getString( getApplicationContext(), "local_lsik", "nvme0oda4tyu3gjs");
			// 未設定なら"session"を使う
			final String session = key.length() == 0 ? "session" : key;
			r = Runtime.rorequest(
					runtimeDirectory, apkPath,
					task.getAppId(),
					task.getBuildNumber(), 
						session,
							"");
		} catch (Exception e) {
			// Only a "signature error" message is passed back; any other failure gives "".
			if("signature error".equals( e.getMessage()))
				r = "signature error";
		}
		return r;
	}

	final void releaseWakeLock() {
		RuntimeLog.logDebug("releaseWakeLock start");
		// With no lock held this returns at once; a failed release leaves the field set, so a
		// later call tries again.
		if(wakeLock==null) {
			RuntimeLog.logDebug("releaseWakeLock available retrun");
		}
		else 
			if( PackageUtils.checkPermission(this, "android.permission.WAKE_LOCK")) {
				try {
					wakeLock.release();
					wakeLock = null;
					RuntimeLog.logDebug("releaseWakeLock ok");
				}
				catch(Exception e) {
					RuntimeLog.logError("releaseWakeLock error:"+e.toString());
				}
			}
	}

	private void acquireWakeLock() {
		RuntimeLog.logDebug("acquireWakeLock start");
		// Calling this while a lock is held does nothing; without the WAKE_LOCK permission no lock
		// is taken and the field stays null.
		if(wakeLock!=null) {
			RuntimeLog.logDebug("acquireWakeLock available return");
		}
		else 
			if( PackageUtils.checkPermission(this, "android.permission.WAKE_LOCK")) {
				try {
					wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GameDownload");
					wakeLock.acquire();
					RuntimeLog.logDebug("acquireWakeLock ok");
				}
				catch(Exception e) {
					RuntimeLog.logError("acquireWakeLock error:"+e.toString());
				}
			}
	}
}
