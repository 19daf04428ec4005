/*
 * Cancel button handler for the download progress dialog: it flags the owner as cancelled, then
 * stops the service download for this app.
 */
package com.norratro.ticket.rpkdata;

import android.content.DialogInterface;

final class CancelDownloadListener implements DialogInterface.OnClickListener
{
    private final GameDataRPK owner;

    CancelDownloadListener(GameDataRPK g)
    {
        owner = g;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        owner.cancelled = true;
        owner.downloader.applicationDownloadCancel(owner.appId);
    }
}
