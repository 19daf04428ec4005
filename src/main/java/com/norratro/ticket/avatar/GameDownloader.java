/*
 * Installs or updates the avatar app package. updateInfoFile saves the server's app info JSON to a
 * local file, skipping the fetch if the file is under a minute old. startDownload then compares
 * the info file's versionCode with the build attribute in the installed config.xml. Equal builds
 * launch at once through InstallCallback. Otherwise a progress dialog appears and a worker thread
 * sends device details to a settlement API, waits for the download service, requests the download
 * and polls it every 500 ms. After polling ends, config.xml is reread to choose launchAvatar or
 * onError.
 */
package com.norratro.ticket.avatar;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.norratro.config.AvatarInfoPath;
import com.norratro.config.RegionUrls;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.ticket.rpkdata.DownloadServiceUtil;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONObject;

/**
 * ゲームのダウンローダ.
 * 
 */
public final class GameDownloader {
	/** Service定義 */
	DownloadServiceUtil downloadService;

	/**
	 * Created with the object, so it posts to the constructing thread's looper. The worker thread
	 * routes its dialog changes through it.
	 */
	Handler handler = new Handler();

	ProgressDialog progressDialog;

	Context context;
	
	/**
	 * The expected size from the info file, compared with downloaded bytes divided by 1024, so it
	 * is in KB. Stays -1 if the info file gives no size.
	 */
	int downloadSize = -1;
	
	/**
	 * Static, so it is built once from the server address when the class is initialized.
	 */
	static final String downloadUrl = ServiceFacade.getInstance().getServerAddress() + "api/ticket/application.download.ro";
	
	String latestBuild;
	
	/**
	 * Null or empty means nothing is installed yet. That selects the download message and the
	 * "install" command. Any other value selects the update message and the "update" command.
	 */
	String installedBuild;
	
	InstallCallback callback;

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param callback
	 *            コールバック
	 */
	GameDownloader(Context context, InstallCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * 決済APIへ端末情報を送信する.
	 */
	private void postSettlement() {
		// Keys and values are set in pairs: applicationId, imei, then imsi. The response body is
		// only logged. Any failure logs or returns, and nothing reaches the caller.
		String infoUrl = ServiceFacade.getInstance().getServerAddress() + "api/ticket/application.settlement";
		HttpConnection settlementHttpConnection = new HttpConnection(this.context);
		settlementHttpConnection.connect(infoUrl, 2, 0);
		settlementHttpConnection.setPostKey("applicationId");
		settlementHttpConnection.setPostValue(RegionUrls.getInstance().getAvatarPlatformAppId());
		settlementHttpConnection.setPostKey("imei");
		settlementHttpConnection.setPostValue(DeviceId.getDeviceId(this.context));
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		settlementHttpConnection.setPostKey("imsi");
		settlementHttpConnection.setPostValue(DeviceId.getImsi(tm));
		settlementHttpConnection.execute();
		// Integer division tests for 2xx: 404 / 100 = 4, so it only logs.
		if ((settlementHttpConnection.getResponseCode() / 100) != 2) {
			RuntimeLog.logError("HTTP request error");
		} else {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Appends the current chunk while getReadSize is positive. readChunk then moves to the
			// next chunk.
			while (settlementHttpConnection.getReadSize() > 0) {
				try {
					buffer.write(settlementHttpConnection.getBody());
				} catch (IOException e) {
					return;
				}
				settlementHttpConnection.readChunk();
			}
			String writeStr;
			try {
				writeStr = new String(buffer.toByteArray(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
			RuntimeLog.logDebug("info:" + writeStr);
		}
	}

	/**
	 * ゲームのダウンロードを開始する.
	 */
	public final void startDownload() {
		try {
			RuntimeLog.logDebug("startDownloadGame");
			String config = GameInfo.getInstance().getRootDir()
					+ GameInfo.getInstance().getAppId() + "/config.xml";
			// The installed version is the build attribute of the application element.
			this.installedBuild = FileUtils.readXmlAttribute(config,
					"application", "build");
			// Reset to "0" so a missing or bad info file still leaves a value to compare. For
			// example, with installed build "5", "0" differs and the download proceeds.
			this.latestBuild = "0";
			try {
				String filename = AvatarInfoPath.getInfoPath();
				FileInputStream fin;
				fin = new FileInputStream(new File(filename));
				byte[] buffer = new byte[fin.available()];
				fin.read(buffer);
				String jsonStr = new String(buffer);
				JSONObject jsonObject = new JSONObject(jsonStr);
				// If versionCode reads but size is missing, latestBuild keeps the new value while
				// downloadSize keeps its old one.
				this.latestBuild = jsonObject.getJSONObject("application")
						.getString("versionCode");
				this.downloadSize = jsonObject.getJSONObject("application")
						.getInt("size");
			} catch (Exception e) {
				RuntimeLog.logError("info file error e:" + e.toString());
			}

			// String comparison: "12" and "12" launch without downloading. A null installedBuild
			// never matches.
			if (this.latestBuild.equals(this.installedBuild)) {
				this.callback.launchAvatar();
			} else {
				// onSearchRequested returns false, so the search key does not interrupt the
				// dialog.
				this.progressDialog = new ProgressDialog(this.context) {
					@Override
					public boolean onSearchRequested() {
						return false;
					}
				};
				this.progressDialog
						.setTitle(GameInfo.getInstance().getTitle());
				if (installedBuild == null || installedBuild.length() == 0) {
					this.progressDialog.setMessage(context
							.getString(ResourceLookup.getInstance()
									.getResourceId("string",
											"ggee_avatar_platform_download")));
				} else {
					this.progressDialog.setMessage(context
							.getString(ResourceLookup.getInstance().getResourceId(
									"string",
									"ggee_avatar_platform_update")));
				}
				this.progressDialog.setIndeterminate(false);
				this.progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The bar's maximum is in the same KB unit as dlSize below.
				this.progressDialog.setMax(downloadSize);
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();
				
				downloadService = new DownloadServiceUtil(this.context, GameInfo.getInstance().getRootDir(), ServiceFacade.getInstance().getServerAddress());

				new Thread(new Runnable() {
					public void run() {
						try {
							postSettlement();
							// Waits at most 10 × 500 ms = 5 s for isServiceInterface, then
							// requests the download whether or not it became true.
							for (int i = 0; i < 10; i++) {
								try {
									Thread.sleep(500);
								} catch (Exception e) {
								}
								if (downloadService.isServiceInterface()) {
									break;
								}
							}
							String cmdtype = "install";
							if (installedBuild != null && installedBuild.length() != 0) {
								cmdtype = "update";
							}
							downloadService.applicationDownload(downloadUrl, GameInfo.getInstance().getAppId(), latestBuild, GameInfo.getInstance().getTitle(), GameInfo.getInstance().getAppId(), 0, cmdtype);

							int tmpSize = 0;
							while (true) {
								try {
									Thread.sleep(500);
								} catch (Exception e) {
								}
								// The returned value drives the loop. -1 stops polling, 100
								// switches to a spinner, and lower values with dlSize below the
								// maximum update the bar.
								int dlApplicationNo = downloadService
										.getDownloadApplicationInfoFromId(GameInfo.getInstance()
												.getAppId());

								int dlSize = downloadService
										.getDownloadedSizeApplicationInfoFromId(GameInfo.getInstance().getAppId()) / 1024;

								// Clamped to 0..downloadSize. For example, 1,048,576 bytes gives
								// 1024 KB, and with downloadSize 1000 that is shown as 1000.
								if (dlSize < 0)
									dlSize = 0;
								if (dlSize > downloadSize)
									dlSize = downloadSize;

								if (dlApplicationNo == -1)
									break;

								if (dlApplicationNo < 100 && dlSize < downloadSize) {
									// Copied into a final local so the posted runnable reads this
									// poll's value.
									final int progress = dlSize;
									handler.post(new Runnable() {
										public void run() {
											progressDialog.setProgress(progress);
										}
									});
								}
								if (dlApplicationNo == 100) {
									// tmpSize acts as a once-flag, so the spinner replaces the bar
									// only once. If the activity is paused at that poll, the flag
									// stays unset and a later poll at 100 retries.
									if (tmpSize != 100) {
										if (!callback.isPaused()) {
											handler.post(new Runnable() {
												public void run() {
													progressDialog.dismiss();
													progressDialog = new ProgressDialog(context) {
														@Override
														public boolean onSearchRequested() {
															return false;
														}
													};
													progressDialog.setTitle(GameInfo.getInstance().getTitle());
													progressDialog.setMessage(context
															.getString(ResourceLookup.getInstance()
																	.getResourceId("string", "ggee_main_wait_message")));
													progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
													progressDialog.setCancelable(false);
													RuntimeLog.logDebug("mProgress show");
													progressDialog.show();
												}
											});
											tmpSize = 100;
										}
									}
								}
							}
						} catch (Exception e) {
							RuntimeLog.logError("download error :" + e.toString());
						}

						try {
							// The error code is read before the service is unbound.
							final int errorCode = downloadService
									.getDownloadApplicationGetLastErrorCode();
							// service stop
							downloadService.unBindDLService();

							try {
								NotificationManager notificationmanager = (NotificationManager) context
										.getSystemService(Context.NOTIFICATION_SERVICE);
								// Clears every notification of this app. Failures are ignored.
								notificationmanager.cancelAll();
							} catch (Exception e) {
							}

							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							String config = GameInfo.getInstance()
									.getRootDir()
									+ GameInfo.getInstance().getAppId()
									+ "/config.xml";
							// Reread after the download; a build that now equals latestBuild
							// counts as success.
							installedBuild = FileUtils.readXmlAttribute(config,
									"application", "build");
							// onError is posted to the handler, while launchAvatar runs directly
							// on this worker thread.
							if (!latestBuild.equals(installedBuild)) {
								handler.post(new Runnable() {
									public void run() {
										callback.onError(errorCode);
									}
								});
							} else {
								callback.launchAvatar();
							}
						} catch (Exception e) {
							// Any exception during this cleanup kills the process.
							android.os.Process.killProcess(android.os.Process
									.myPid());
						}
					}
				}

				).start();
			}
		} catch (Exception e) {
			RuntimeLog.logError("startDownloadGame error e:" + e.toString());
		}
	}

	/**
	 * インフォファイルをアップデートする.
	 * 
	 * @param filepath
	 *            インフォファイルのパス
	 * @throws IOException
	 *             アップデートの際に問題があった場合
	 */
	public final void updateInfoFile(String filepath) throws IOException {
		// Throws IOException on a non-2xx response, a read failure or a decode failure.
		// InstallActivity turns that into result -1.
		RuntimeLog.logDebug("infoFileUpdate filepath:" + filepath);
		File updateFile = new File(filepath);
		if (updateFile.isFile()) {
			Date idate = new Date(updateFile.lastModified());
			Date ndate = new Date();
			RuntimeLog.logDebug("filedate :" + idate.toLocaleString());
			RuntimeLog.logDebug("localtime:" + ndate.toLocaleString());
			RuntimeLog.logDebug("difftime:" + (ndate.getTime() - idate.getTime()));
			// 1分以内なら更新しない
			if (Math.abs(ndate.getTime() - idate.getTime()) <= 60 * 1000) {
				RuntimeLog.logDebug("no update file");
				return;
			}
		}
		
		RuntimeLog.logDebug("getBuildNo start");
		String infoUrl = ServiceFacade.getInstance().getServerAddress() + "api/application.getInfo";
		HttpConnection httpConnection = new HttpConnection(this.context);
		httpConnection.connect(infoUrl, 2, 0);
		httpConnection.setPostKey("applicationId");
		httpConnection.setPostValue(RegionUrls.getInstance().getAvatarPlatformAppId());
		httpConnection.setPostKey("deviceCheck");
		httpConnection.setPostValue("1");
		httpConnection.execute();
		if ((httpConnection.getResponseCode() / 100) != 2) {
			RuntimeLog.logError("HTTP request error");
			throw new IOException("network error");
		} else {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			while (httpConnection.getReadSize() > 0) {
				try {
					buffer.write(httpConnection.getBody());
				} catch (IOException e) {
					RuntimeLog.logError("netowrk read error");
					throw new IOException("network error");
				}
				httpConnection.readChunk();
			}
			String writeStr;
			try {
				writeStr = new String(buffer.toByteArray(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				RuntimeLog.logError("netowrk read error");
				throw new IOException("network error");
			}

			RuntimeLog.logDebug("info:" + writeStr);

			File inifile = new File(filepath);
			inifile.getParentFile().mkdirs(); // 親ディレクトリがなかったら作る
			// The old file is deleted first. The UTF-8 decoded body is then written back with
			// getBytes in the platform default charset.
			if (inifile.isFile()) {
				inifile.delete();
			}
			FileOutputStream outputStream = new FileOutputStream(inifile);
			outputStream.write(writeStr.getBytes());
			outputStream.close();
		}
	}
}
