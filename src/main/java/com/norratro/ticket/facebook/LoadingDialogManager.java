/*
 * Shows a progress dialog with a wait message that cannot be cancelled and closes it on dismiss.
 * It acts as a DialogController that never reports a result.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.norratro.config.ResourceLookup;

/**
 * ダイアログをmanage。
 */
public final class LoadingDialogManager implements DialogController {

    private AlertDialog dialog;
    private Activity activity;

    /**
     * コンストラクタ
     */
    LoadingDialogManager(Activity activity) {
        this.activity = activity;
    }

// DialogControllerの実装 -- Start

    /**
     * ダイアログを消す
     */
    @Override
    public final void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public final void show(DialogCallback callback) {
        // The callback is ignored, so a caller waiting on it gets no result from this dialog.
        dialog = new ProgressDialog(activity) {
            // ローディング中に検索キーを無効にする
            @Override
            public final boolean onSearchRequested() {
                return false;
            }
        };
        // The message is looked up by resource name at run time rather than by a generated id, and
        // the dialog ignores back presses because it is not cancelable.
        dialog.setMessage(activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_main_wait_message")));
        dialog.setCancelable(false);
        dialog.show();
    }
    
// DialogControllerの実装 -- End
    
}
