/*
 * First step of every download. It shows the wait dialog, fetches the server build info and
 * decides what follows. A fetch failure dismisses the dialog and loads page 2; no required update
 * dismisses it and loads page 0. Otherwise, when the license-check permission is granted,
 * LicenseChecker gets the handler with 50 and 41; without it, 50 is posted directly for the size
 * check.
 */
package com.norratro.ticket.rpkdata;

import android.os.Message;

import com.norratro.license.LicenseChecker;
import com.norratro.utils.android.RuntimeLog;

final class VersionCheckTask implements Runnable
{
    private final GameDataRPK owner;

    VersionCheckTask(GameDataRPK g)
    {
        owner = g;
    }

    @Override
    public final void run()
    {
        try
        {
            Message waitdialog = owner.handler.obtainMessage(1, null);
            owner.handler.sendMessage(waitdialog);
            boolean fetchBuildInfo = owner.fetchBuildInfo();
            if(!fetchBuildInfo)
            {
                Message dismissdialog = owner.handler.obtainMessage(0, null);
                owner.handler.sendMessage(dismissdialog);
                owner.loadListener.onLoadType(2);
                return;
            }

            boolean isRequiredUpdate = owner.isRequiredUpdate();
            if (!isRequiredUpdate)
            {
                // Cleared so canStartGame no longer blocks Play.
                owner.requiredUpdate = false;
                Message dismissdialog = owner.handler.obtainMessage(0, null);
                owner.handler.sendMessage(dismissdialog);
                owner.loadListener.onLoadType(0);
                return;
            }

            // 0 is PackageManager.PERMISSION_GRANTED.
            if (owner.activity.checkCallingOrSelfPermission("com.android.vending.CHECK_LICENSE") == 0)
            {
                LicenseChecker licensechecker = new LicenseChecker(owner.activity, owner.handler, 50, 41);
                licensechecker.verifyLicense();
                return;
            }

            Message replyDefaultMessage = owner.handler.obtainMessage(50, null);
            owner.handler.sendMessage(replyDefaultMessage);

        } catch (Exception exception) {
            RuntimeLog.logError((new StringBuilder("install error e:"))
                    .append(exception.toString()).toString());
            return;
        }
    }
}
