/*
 * Background job that removes the package copy at apps dir + "/" + appId + "/". isInstalled starts
 * it on its own thread when the resolved root equals the app root and that old folder still
 * exists.
 */
package com.norratro.ticket.rpkdata;

import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.FileUtils;

import java.io.File;

final class DeleteCacheTask implements Runnable
{
    private final GameDataRPK owner;

    DeleteCacheTask(GameDataRPK gamedatarpk)
    {
        owner = gamedatarpk;
    }

    @Override
    public final void run()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append(LocaleUrlResolver.getAppsDir());
        stringbuilder.append("/");
        stringbuilder.append(owner.appId);
        stringbuilder.append("/");
        String s = stringbuilder.toString();
        File file = new File(s);
        FileUtils.deleteRecursively(file);
    }
}
