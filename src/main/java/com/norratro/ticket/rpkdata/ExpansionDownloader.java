/*
 * Checks that the packaged data version matches the required build number, then starts the
 * expansion-file download service and reports status, progress, file path and errors to a
 * DownloadCallback. startDownload compares the versions and, when they match, schedules a delayed
 * start of ExpansionFileService. If nothing needs downloading it goes straight to
 * onInstallComplete; otherwise results arrive through the IDownloaderClient callbacks.
 * startDownload sets the context and indicator fields that the later callbacks read. The service
 * proxy exists only after onServiceConnected.
 */
package com.norratro.ticket.rpkdata;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import com.galsanix.vividruntime.launcher.DownloadCallback;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

/**
 * OBB拡張ファイル管理クラス。
 */
public final class ExpansionDownloader implements IDownloaderClient {

    /**
     * Created in the constructor around this object, and its messenger is handed to the service in
     * onServiceConnected.
     */
    private IStub clientStub;
    /**
     * Stays null until onServiceConnected builds a proxy from the service's messenger.
     */
    private IDownloaderService service;

    /** ダウンロード状態の通知先 */
    DownloadCallback indicator;
    /** コンテキスト */
    Context context;

    // 遅延実行用ハンドラ
    private Handler handler = new Handler();

    /**
     * コンストラクタ
     */
    ExpansionDownloader() {
        // 拡張ファイルダウンローダーstubオブジェクトを作成
        clientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileService.class);
    }

    /**
     * 拡張ファイルダウンロード処理
     */
    final void startDownload(Context context, DownloadCallback ind) {
        // Kept in fields because the delayed runnable and the download callbacks run after this
        // method returns.
        this.context = context;
        this.indicator = ind;
        boolean isStart = false;
        try {
            RuntimeLog.logDebug("downloadBody start");
            // バージョンを取得
            int rpkBodyVersion = PackageUtils.getMetaDataInt(context, "ggee_expansion_file_version");
            // A meta-data value of 0 is treated as missing and reported as error 2101504, and
            // nothing is started.
            if (rpkBodyVersion == 0) {
                RuntimeLog.logError("downloadBody meta error");
                indicator.setError(2101504);
            } else {
                // 要求バージョンと比較
                int reqVers = indicator.getBuildNumber();
                RuntimeLog.logDebug("requiresVersion:" + reqVers);
                RuntimeLog.logDebug("rpkBodyVersion:" + rpkBodyVersion);

                // 0 means the two versions are equal, 1 means the required build number is larger,
                // and 2 means it is smaller. For example, build number 12 with meta-data 10 gives
                // 1 and the indicator receives 2102784. 10 with 12 gives 2, and 10 with 10 starts
                // the download.
                int checkVesion = 0;
                if (reqVers > rpkBodyVersion) {
                    checkVesion = 1;
                } else if (reqVers < rpkBodyVersion) {
                    checkVesion = 2;
                }

                if (checkVesion == 1) {
                    RuntimeLog.logDebug("APK Download");
                    indicator.setError(2102784); // APK再ダウンロード要求
                } else if (checkVesion == 2) {
                    RuntimeLog.logError("RPK Version error");
                    indicator.setError(2103040); // RPKバージョンエラー
                } else {
                    clientStub.a(context);
                    isStart = true;
                }

                if (isStart) {
                    // ダウンロードを開始
                    RuntimeLog.logDebug("downloadReserve start");
                    // This try only covers scheduling. The runnable runs later on the handler's
                    // thread, so it has its own catch.
                    try {
                        // 少し遅らせて実行
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RuntimeLog.logDebug("download");
                                try {
                                    // 拡張ファイルダウンローダサービス
                                    Intent launchIntent = ServiceFacade.getInstance().getLaunchIntent(ServiceFacade.getInstance().getAppId());
                                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching
                                    // pending intent and replaces its extras with those of this
                                    // launch intent.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(ExpansionDownloader.this.context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // OBBファイルをチェックして、必要であればDLを開始する。
                                    int startResult = DownloaderService.a(ExpansionDownloader.this.context, pendingIntent, ExpansionFileService.class);
                                    RuntimeLog.logDebug("startResult:" + startResult);

                                    // Any other result is only logged, and progress and completion
                                    // then arrive through the client callbacks below.
                                    if (startResult == 0) {
                                        // ダウンロード不要（すべてのファイルが利用可能）
                                        onInstallComplete();
                                    } else {
                                        RuntimeLog.logDebug("! DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED");
                                    }

                                } catch (Exception e) {
                                    RuntimeLog.logErrorWithThrowable("DownloaderClientMarshaller.startDownloadServiceIfRequired error", e);
                                    indicator.setError(2101248);
                                }
                            }
                        }, 500);

                    } catch (Exception e) {
                        RuntimeLog.logDebugWithThrowable("downloadReserve error", e);
                        indicator.setError(2101248);
                    }
                }
            }

        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("downloadBody error", e);
            indicator.setError(2101248);
        }
    }

    /**
     * A failed disconnect, including the case where no service proxy has been set, is only logged,
     * so the error code still reaches the indicator.
     */
    private void handleError(int errorCode) {
        RuntimeLog.logDebug("downloadError code:" + errorCode);
        try {
            service.b_();
            clientStub.b(context);
        } catch (Exception e) {
            RuntimeLog.logDebug("mDownloaderClientStub disconnect error");
        }
        indicator.setError(errorCode);
    }

    final void onInstallComplete() {

        RuntimeLog.logDebug("obb install complete");
        try {

            DownloadsDB db = DownloadsDB.getDB(context);
            DownloadInfo[] downloads =  db.a();

            // OBBファイル名作成
            int mFileVersion = 0;
            DownloadInfo detailDownload = null;
            for(DownloadInfo download : downloads) {
                RuntimeLog.logDebug("info.mFileName:" + download.c);
                String[] strs = download.c.split("\\.");
                if(mFileVersion < Integer.parseInt(strs[1])){
                    mFileVersion = Integer.parseInt(strs[1]);
                    detailDownload = download;
                }
            }
            String obbfileName = Helpers.a(this.context, detailDownload.c);
            RuntimeLog.logDebug("fileName:" + obbfileName);

            // The path and the two sizes are set before the status becomes 2, so a reader of the
            // status finds them filled in.
            this.indicator.setFilePath(obbfileName);
            this.indicator.setDownloaded((int)detailDownload.e);
            this.indicator.setSize((int)detailDownload.e);
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("get file name error", e);
            // Returns here so that status 2 is never set after a failure.
            handleError(2102528);
            return;
        }

        try {
            // クライアントスタブを切断
            clientStub.b(context);
        } catch (Exception e) {
            RuntimeLog.logDebug("mDownloaderClientStub disconnect error");
        }

        this.indicator.setStatus(2); // ダウンロード完了
    }

    @Override
    public final void onDownloadStateChanged(int newState) {
        RuntimeLog.logDebug("newState:" + newState);
        // States 1 to 4, 8, 9 and 16 are ignored. State 5 runs the same completion path as a start
        // that needs no download, and state 7 disconnects and reports status 3. States 15, 18 and
        // 19 become errors, and any other state pauses unless the indicator status is 12.
        switch (newState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 16:
                break;
            case 5:
                onInstallComplete();
                break;
            case 7:
                RuntimeLog.logDebug("downloadCancel");
                try {
                    // クライアントスタブを切断
                    this.clientStub.b(this.context);
                } catch (Exception e) {
                    RuntimeLog.logDebug("mDownloaderClientStub disconnect error");
                }
                this.indicator.setStatus(3); // キャンセル
                break;
            case 15:
            case 18:
            case 19:
                // 状態値をエラーコードに加算して通知する
                this.handleError(2102272 + newState);
                break;
            default:
                // While the indicator status is 12, the status is left unchanged and b_ is called
                // on the service instead.
                if (this.indicator.getStatus() == 12) {
                    this.service.b_();
                    break;
                }
                RuntimeLog.logDebug("downloadPause");
                this.indicator.setStatus(1); // 一時停止
                break;
        }
    }

    @Override
    public final void onServiceConnected(Messenger m) {
        RuntimeLog.logDebug("onServiceConnected m:" + m);
        this.service = DownloaderServiceMarshaller.CreateProxy(m);
        // Hands the stub's messenger to the service so that state and progress updates come back
        // to this object.
        this.service.onClientUpdated(this.clientStub.getMessenger());
        this.service.setDownloadFlags(1);
    }

    @Override
    public final void onDownloadProgress(DownloadProgressInfo progress) {
        try {
            // Same status-12 check as the default state branch, so no progress is written while it
            // holds.
            if (this.indicator.getStatus() == 12) {
                this.service.b_();
            } else {
                this.indicator.setDownloaded((int)progress.b);
                this.indicator.setSize((int)progress.a);
            }
        } catch (Exception e) {
            RuntimeLog.logDebugWithThrowable("onDownloadProgress error", e);
        }
    }

}
