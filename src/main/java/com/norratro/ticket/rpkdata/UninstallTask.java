/*
 * Deletes the folder root + "/" + appId under the root resolved at run time, on a worker thread.
 * It then posts 53 so the handler replaces uninstall's wait dialog with the completion notice. If
 * anything throws, only a log entry is written and 53 is not posted.
 */
package com.norratro.ticket.rpkdata;

import android.os.Message;

import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;

final class UninstallTask implements Runnable
{
    private final GameDataRPK owner;

    UninstallTask(GameDataRPK gamedatarpk)
    {
        owner = gamedatarpk;
    }

    @Override
    public final void run()
    {
        try
        {
            String s2;
            File file;
            s2 = LocaleUrlResolver.resolveRootDir(owner.activity);

            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append(s2);
            stringbuilder.append("/");
            stringbuilder.append(owner.appId);
            s2 = stringbuilder.toString();
            file = new File(s2);

            FileUtils.deleteRecursively(file);

            Message message  = owner.handler.obtainMessage(53, null);
            owner.handler.sendMessage(message);
            return;
        }
        catch(Exception exception)
        {
            RuntimeLog.logError((new StringBuilder("uninstall error e:")).append(exception.toString()).toString());
        }
    }
}
