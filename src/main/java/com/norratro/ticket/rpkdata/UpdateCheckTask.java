/*
 * Worker run by updateCheck. It shows the wait dialog and asks checkForUpdate; a positive answer
 * switches installMode to "update" and starts VersionCheckTask, which leads to the download. A
 * negative answer has already posted 42 or 43, which closes the dialog.
 */
package com.norratro.ticket.rpkdata;

import android.os.Message;

import com.norratro.utils.android.RuntimeLog;

final class UpdateCheckTask implements Runnable
{
    private final GameDataRPK owner;

    UpdateCheckTask(GameDataRPK gamedatarpk)
    {
        owner = gamedatarpk;
    }

    @Override
    public final void run()
    {
        try
        {
            Message message = owner.handler.obtainMessage(1, null);
            owner.handler.sendMessage(message);

            boolean flag = owner.checkForUpdate();
            if(!flag)
            {
                return;
            }

            String s = "update";
            owner.installMode = s;
            owner.startVersionCheck();
            return;
        }
        catch(Exception exception)
        {
            RuntimeLog.logError((new StringBuilder("updatecheck error e:")).append(exception.toString()).toString());
        }
    }
}
