/*
 * Runs on the UI thread once DownloadTask sees status 100. It swaps the download bar for a
 * non-cancelable spinner with the install message. It replaces GameDataRPK.progressDialog, so the
 * next handler message dismisses this spinner; any failure, including a null current dialog, is
 * ignored.
 */
package com.norratro.ticket.rpkdata;

import android.app.ProgressDialog;

import com.norratro.config.ResourceLookup;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

final class InstallDialogTask implements Runnable
{
    private final DownloadTask owner;

    InstallDialogTask(DownloadTask downloadtask)
    {
        owner = downloadtask;
    }

    @Override
    public final void run()
    {
        try
        {
            // Dismissed first so only one dialog stays on screen.
            owner.owner.progressDialog.dismiss();
            owner.owner.progressDialog = new InstallProgressDialog(this, owner.owner.activity);
            owner.owner.progressDialog.setTitle(ResourceLookup.getInstance().getResourceId("string", "ggee_application_game_name"));
            String s = owner.owner.activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_rpk_install_message"));
            owner.owner.progressDialog.setMessage(s);
            owner.owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            owner.owner.progressDialog.setCancelable(false);
            RuntimeLog.logDebug("mProgress show");
            TrackerFacade.trackPageView("install");
            owner.owner.progressDialog.show();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }
}
