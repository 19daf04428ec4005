/*
 * Shows the launcher's modal AlertDialogs and passes the button choices on to a JacketCallback.
 * showConfirmDialog asks before handing off to another activity, and showFinishDialog asks whether
 * to end the game. Both keep the shown dialog in the dialog field, and every button handler clears
 * that field, so isShowing reports whether a dialog opened here is still up. Dialog titles come
 * from the shared GameInfo instance.
 */
package com.galsanix.vividruntime.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;

public final class LauncherDialog
{
    private static final int dialogStyle;
    JacketCallback callback;
    Context context;
    AlertDialog dialog;
    /**
     * Added to the button codes checked in showFinishDialog's listener; each call to
     * showFinishDialog resets it to 0.
     */
    int buttonOffset;
    
    static
    {
        dialogStyle = LayoutIds.dialogStyle;
    }
    public LauncherDialog(final Context context, final JacketCallback callback) {
        this.dialog = null;
        this.buttonOffset = 0;
        this.context = context;
        this.callback = callback;
    }
    
    /**
     * Confirming clears the dialog, lets the callback prepare to exit, starts the intent and then
     * kills this process. The kill comes after the catch, so it happens even when startActivity
     * fails. The dialog is not cancelable, so one of the buttons has to be chosen.
     */
    public final void showConfirmDialog(final Intent intent, final String s) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        ErrorDialogs.applyKeyBlock(builder);
        builder.setTitle(GameInfo.getInstance().getTitle());
        builder.setMessage(this.context.getString(StringIds.confirmMessage, s));
        builder.setPositiveButton(this.context.getString(StringIds.confirmPositive), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                LauncherDialog.this.dialog = null;
                LauncherDialog.this.callback.prepareExit();
                try {
                    LauncherDialog.this.context.startActivity(intent);
                }
                catch (Exception ex) {
                    RuntimeLog.logException(ex);
                }
                Process.killProcess(Process.myPid());
            }
        });
        builder.setNegativeButton(this.context.getString(StringIds.confirmNegative), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                LauncherDialog.this.dialog = null;
            }
        });
        builder.setCancelable(false);
        this.dialog = builder.show();
        RuntimeLog.logDebug("Popup show");
    }
    
    public final void showFinishDialog(final boolean force) {
        try {
            this.buttonOffset = 0;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            ErrorDialogs.applyKeyBlock(builder);
            String extraLabel = "";
            builder.setCancelable(false);
            // The finish target string is put into the finish message format.
            final String message = this.context.getString(StringIds.finishMessage, extraLabel = this.context.getString(StringIds.finishTarget));
            final String positiveLabel = this.context.getString(StringIds.finishPositive);
            final String negativeLabel = this.context.getString(StringIds.finishNegative);
            final String neutralLabel = this.context.getString(StringIds.finishNeutral);
            extraLabel = "";
            // If both conditions hold, the resource settings label replaces the MyPage label.
            if (ServiceFacade.isNotVividLauncher(this.context)) {
                extraLabel = this.context.getString(StringIds.myPageButton);
            }
            if (GameInfo.getInstance().isResCheck()) {
                extraLabel = this.context.getString(StringIds.resourceSettingsButton);
            }
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    try {
                        RuntimeLog.logDebug("onClick:" + which);
                        LauncherDialog.this.dialog = null;
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. With
                        // buttonOffset 0, codes -1 and 1 end the game, -2 and 2 only close the
                        // dialog, 0 restarts in the market with no app, and any other code goes to
                        // the branch chosen below.
                        if (which == -1 || which == LauncherDialog.this.buttonOffset + 1) {
                            LauncherDialog.this.callback.finishGame();
                        }
                        // the negative button only closes the dialog
                        else if (which != -2 && which != LauncherDialog.this.buttonOffset + 2) {
                            if (which != LauncherDialog.this.buttonOffset + 0) {
                                // The branch is picked in order: MyPage through the jacket view
                                // when not running as the Vivid launcher, then the resource
                                // settings dialog when resource checking is on, and otherwise a
                                // market restart for the current app.
                                if (ServiceFacade.isNotVividLauncher(LauncherDialog.this.context)) {
                                    try {
                                        final JacketView2 jacketView = (JacketView2)GameViewManager.getInstance().getView(8);
                                        // A failed cast or lookup of the view is caught and
                                        // logged, so the click still returns normally.
                                        jacketView.setJacketAddPost("targetPageCode=MYPAGE");
                                        jacketView.goSocial(GameInfo.getInstance().getAppId());
                                    }
                                    catch (Exception ex) {
                                        RuntimeLog.logException(ex);
                                    }
                                }
                                else if (GameInfo.getInstance().isResCheck()) {
                                    try {
                                        ((ResourceCheckLayout)GameViewManager.getInstance().getView(12)).showSettingsDialog();
                                    }
                                    catch (Exception ex2) {
                                        RuntimeLog.logException(ex2);
                                    }
                                }
                                else {
                                    LauncherDialog.this.callback.restartInMarket(GameInfo.getInstance().getAppId());
                                }
                            }
                            else {
                                LauncherDialog.this.callback.restartInMarket(null);
                            }
                        }
                    }
                    catch (Exception ex3) {
                        RuntimeLog.logErrorWithThrowable("onClick error " + ex3.toString(), ex3);
                    }
                }
            };
            if (GameInfo.getInstance().isMarketMode()) {}
            final String title = GameInfo.getInstance().getTitle();
            RuntimeLog.logDebug("mTitle:" + title);
            // An empty title, or market mode, falls back to the generic finish title.
            if (title.length() > 0 && !GameInfo.getInstance().isMarketMode()) {
                builder.setTitle(title);
            }
            else {
                builder.setTitle(this.context.getString(StringIds.finishTitle));
            }
            builder.setMessage(message);
            builder.setPositiveButton(positiveLabel, listener);
            builder.setNegativeButton(negativeLabel, listener);
            this.dialog = builder.show();
        }
        catch (Exception ex) {
            RuntimeLog.logErrorWithThrowable("finishDialog error e:" + ex.toString(), ex);
        }
    }
    
    public final boolean isShowing() {
        // Reflects the field, which the button handlers and dismissDialog clear.
        return this.dialog != null;
    }
    
    public final void dismissDialog() {
        try {
            if (this.dialog != null) {
                // The field is cleared after dismissing so that isShowing turns false; with no
                // dialog up, nothing happens.
                this.dialog.dismiss();
                this.dialog = null;
            }
        }
        catch (Exception ex) {
            RuntimeLog.logErrorWithThrowable("dismissDialog e:" + ex.toString(), ex);
        }
    }
}
