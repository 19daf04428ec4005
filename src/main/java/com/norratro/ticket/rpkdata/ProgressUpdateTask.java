/*
 * Posted to the UI handler by DownloadTask with the downloaded amount in KB. It sets the bar's
 * progress and logs any error, such as the dialog already being cleared.
 */
package com.norratro.ticket.rpkdata;

import com.norratro.utils.android.RuntimeLog;

final class ProgressUpdateTask implements Runnable
{
    private final int progress;
    private final DownloadTask owner;

    ProgressUpdateTask(DownloadTask downloadtask, int i)
    {
        owner = downloadtask;
        progress = i;
    }

    @Override
    public final void run()
    {
        try
        {
            owner.owner.progressDialog.setProgress(progress);
            return;
        }
        catch(Exception exception)
        {
            RuntimeLog.logErrorWithThrowable("setProgress error", exception);
            return;
        }
    }
}
