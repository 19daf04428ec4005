/*
 * Shows a Facebook SDK requests web dialog addressed to one user and turns its completion into a
 * success flag and an error code. show stores the callback, builds the dialog against the active
 * session and keeps it so dismiss can close it. The completion listener sets succeeded and
 * errorCode before it calls the callback, so getSucceeded and getErrorCode read those values from
 * inside or after the callback. Because it implements DialogController, LoadingController can show
 * it and wait on its result.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.norratro.utils.android.RuntimeLog;

/**
 * FacebookのRequest送信時、ハンドラ。
 * 要求を済し、ユーザーは完了したかどうかと、完了されるなら結果と停止したら理由を返す。
 */
public final class FacebookRequestHandler implements DialogController {

    private Activity activity;
    private Bundle params;
    /**
     * Passed to setTo, so the dialog opens already addressed to this user id.
     */
    private String toUserId;
    private AlertDialog dialog;
    /**
     * Set by show so that dismiss can close the web dialog later.
     */
    private WebDialog webDialog;

    /**
     * コンストラクタ
     */
    FacebookRequestHandler(Activity activity, Bundle params, String toUserId) {
        this.activity = activity;
        this.params = params;
        this.toUserId = toUserId;
    }

    /**
     * ダイアログを消す
     */
    @Override
    public final void dismiss() {
        // A reference is cleared only after a dialog that is still showing is dismissed, so a
        // dialog that has already closed keeps its reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (webDialog != null && webDialog.isShowing()) {
            webDialog.dismiss();
            webDialog = null;
        }
    }

    /**
     * ダイアログを表示
     */
    @Override
    public final void show(DialogCallback callback) {
        // Stored before the dialog is built because the completion listener reads this field, not
        // the parameter.
        listener = callback;
        WebDialog dialog = new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params)
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public final void onComplete(Bundle values, FacebookException error) {
                    RuntimeLog.logDebug("values:" + values);
                    RuntimeLog.logDebug("error:" + error);
                    // Success is assumed and then cleared if the bundle is null or empty or an
                    // error is present. For example, a non-empty bundle with no error stays true.
                    // A cancel exception gives false and -9, and any other exception gives false
                    // and -6. An empty bundle with no error is treated like a cancel and also
                    // gives -9.
                    succeeded = true;
                    if (values == null || values.isEmpty() || error != null) {
                        // リクエストを失敗
                        succeeded = false;
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                errorCode = -9;
                            } else {
                                errorCode = -6;
                            }
                        } else {
                            errorCode = -9;
                        }
                    }
                    // Always called once per completion, so the listener must not be null when
                    // show runs.
                    listener.onResult(succeeded);
                }
            }).setTo(toUserId)
            .build();

        webDialog = dialog;
        dialog.show();
    }

    /**
     * ユーザーがリクエストを完了したかどうかを返す。
     */
    public final boolean getSucceeded() {
        return succeeded;
    }

    /**
     * キャンセルの時、エラーコードを返す
     */
    public final int getErrorCode() {
        return errorCode;
    }

    ////

    /** ユーザーがリクエストを完了したかどうか */
    boolean succeeded = false;
    /** キャンセルの時、エラーコード */
    int errorCode = 0;
    /** ダイアログ完了コールバック */
    DialogCallback listener;
}
