/*
 * Shows version strings in a simple cancelable alert dialog with a single cancel button.
 * showVersion and showVersions only format the labelled text and hand it to showMessage, which
 * builds the dialog and blocks the search key through ErrorDialogs.applyKeyBlock.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galsanix.vividruntime.launcher.StringIds;

/**
 * バージョン情報を表示するためのユーティリティ
 */
public final class VersionDialog {
    /** Application Context. */
    private Context context;
    
    /**
     * The context is stored and used later to build each dialog.
     */
    public VersionDialog(Context appContext) {
        context = appContext;
    }
    
    /**
     * 文字列をAlertDialogに表示する.
     * @param str 表示する文字列
     */
    private void showMessage(String str) {
        // Concatenating with an empty string turns a null argument into the text "null" instead of
        // throwing.
        String showStr = "" + str;
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        // Shares ErrorDialogs' key listener, so the search key is consumed while the dialog is
        // open.
        ErrorDialogs.applyKeyBlock(ad);

        ad.setMessage(showStr);
        ad.setNegativeButton(context.getString(StringIds.cancelLabel), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // キャンセルボタンクリック時は終了.
                dialog.cancel();
            }
        });
        // Besides the cancel button, back and a tap outside also dismiss the dialog.
        ad.setCancelable(true);
        ad.show();
    }
    
    /**
     * Game VersionをAlertDialog形式でVersionラベルを付けて表示する.
     * @param gameVer 表示するGame Version
     */
    public final void showVersion(String gameVer) {
        showMessage("Game Version : " + gameVer);
    }
    
    /**
     * Platform Version/Game VersionをAlertDialog形式でVersionラベルを付けて表示する。
     * @param gameVer 表示するGame Version
     * @param genuineVer 表示するPlatform Version
     */
    public final void showVersions(String gameVer, String genuineVer) {        
        // Game and platform versions go on separate lines, each with its own label.
        showMessage("Game Version : " + gameVer + "\n" + 
                    "Platform Version : " + genuineVer);
    }
}
