/*
 * Builds modal alert dialogs for load errors and free-form messages, and posts uninstall dialogs
 * onto a given Handler. showErrorDialog puts together a hex error code and a support report, and
 * offers either to close the activity or to open a mail app with the report already filled in.
 * Both dialogs here are made non-cancelable and pass through applyKeyBlock, which swallows the
 * search key. The two post methods only queue creation of the uninstall dialog classes on the
 * handler's thread and log any exception they throw.
 */
package com.norratro.utils.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;

/** エラーダイアログ表示用ユーティリティクラス. */
public final class ErrorDialogs {
    /**
     * エラーダイアログの表示.
     * @param errorCode エラーコード
     */
    public static void showErrorDialog(final Activity activity, final Context context, final int errorCode) {
        // Used as the version line of the report when the package lookup below throws; such
        // exceptions are silently ignored.
        String loaderVersion = " Version undefined";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            loaderVersion = pi.versionName;
        } catch (Exception e) { }

        String message = context.getString(StringIds.loadErrorMessage) + "\n\n";
        // %08x gives eight lowercase hex digits, zero-padded; for example, 255 becomes 000000ff
        // and -1 becomes ffffffff.
        message += "error code : 0x" + String.format("%08x", errorCode);

        String report = "\n\n\n";
        report += context.getString(StringIds.reportHeader) + "\n";
        report += "load error" + "\n";
        report += context.getString(StringIds.reportErrorCode, String.format("%08x", errorCode)) + "\n";
        report += "Loader Version: " + loaderVersion + "\n";
        report += "Model: " + Build.MODEL + "\n";
        report += "Android: " + Build.VERSION.RELEASE + "\n";

        // メール送信アプリ起動準備.
        Uri uri = Uri.parse("mailto:" + RegionUrls.getInstance().getSupportEmailAddress());
        // ACTION_SENDTO with a mailto: URI targets apps that handle email; the app id goes in as
        // the subject and the report as the body.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, ServiceFacade.getInstance().getAppId());
        intent.putExtra(Intent.EXTRA_TEXT, report);
        // NEW_TASK lets the intent be started even though it is built from a plain Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // ダイアログの表示.
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        applyKeyBlock(ad);

        ad.setMessage(message);

        DialogInterface.OnClickListener listener;
        // The same listener serves both buttons and tells them apart by the which value.
        listener = new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog, final int which) {
                try {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        activity.finish();
                    }
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // Exceptions from starting the mail app, such as when no app handles it,
                        // are caught and ignored.
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        };
        ad.setPositiveButton(context.getString(StringIds.closeLabel), listener);
        ad.setNegativeButton(context.getString(StringIds.sendMailLabel), listener);

        AlertDialog alert = ad.create();
        // With cancel turned off, the back key does not close the dialog, so only the two buttons
        // dismiss it.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * 任意の文字列をダイアログ表示するメソッド。
     * @param messageText 表示する文字列
     * @param isFinish 表示後にActivityをfinishするかどうか。
     * @param intent ダイアログを表示後の遷移先Intent.nullの場合は遷移しない
     */
    public static void showMessageDialog(final Activity activity, final Context context, final String messageText, final boolean isFinish, final Intent intent) {
        // ダイアログの表示.
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        applyKeyBlock(ad);

        ad.setMessage(messageText);

        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog, final int which) {
                // The target activity is started before the current one is finished, and a failure
                // to start it still lets the finish happen.
                if (intent != null) {
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                if (isFinish) {
                    activity.finish();
                }
            }
        };
        // The button reads "OK" when the activity stays open, and uses the close label when
        // pressing it will finish the activity.
        ad.setPositiveButton(!isFinish ? "OK" : context.getString(StringIds.closeLabel), listener);

        AlertDialog alert = ad.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     *
     * AlertDialogに検索キー入力無効を適用します。
     * @param alertDialogBuilder AlertDialog.Builder
     */
    public static void applyKeyBlock(final AlertDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Returning true consumes the search key so the dialog ignores it; false passes
                // every other key to the default handling, including back.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * アンインストールを促すダイアログを表示します。
     * @param handler ダイアログの表示先のViewのHandler
     * @param context コンテキスト
     * @param messageId エラーコード
     * @param deleteListener 未使用
     */
    public static void postUninstallDialog(
            final Handler handler,
            final Context context,
            final int messageId,
            final DialogInterface.OnClickListener deleteListener) {
        // Posting to the handler runs the dialog creation on that handler's thread rather than on
        // the caller's thread.
        handler.post(new Runnable() {
            public final void run() {
                try {
                    // A null listener is passed to the dialog; deleteListener is never used.
                    new UninstallDialog(context, messageId, null).show();
                } catch(Exception e) {
                    // Failures are logged only as a message, without the stack trace.
                    RuntimeLog.logError("uninstall error:" + e.toString());
                }
            }
        });
    }

    /**
     * アンインストール確認ダイアログを表示します。
     * @param handler ダイアログの表示先のViewのHandler
     * @param context コンテキスト
     * @param messageId ダイアログに渡す値
     * @param okListener ダイアログに渡すリスナ
     * @param cancelListener 未使用
     */
    public static void postUninstallConfirm(
            final Handler handler,
            final Context context,
            final int messageId,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener) {
        // Like postUninstallDialog, this only queues the work; the dialog appears once the
        // handler's looper runs the Runnable.
        handler.post(new Runnable() {
            public final void run() {
                try {
                    // cancelListener is not passed on; null is given instead.
                    new UninstallConfirmDialog(context, messageId, okListener, null).show();
                } catch(Exception e) {
                    // Failures are logged only as a message, without the stack trace.
                    RuntimeLog.logError("uninstall error:" + e.toString());
                }
            }
        });
    }

}
