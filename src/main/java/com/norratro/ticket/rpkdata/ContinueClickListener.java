/*
 * Continue button handler for the large-download confirmation. It posts message 56, and the
 * handler then builds the download dialog and starts DownloadTask.
 */
package com.norratro.ticket.rpkdata;

import android.content.DialogInterface;
import android.os.Message;

final class ContinueClickListener implements DialogInterface.OnClickListener
{
    private final GameDataRPK owner;

    ContinueClickListener(GameDataRPK g)
    {
        owner = g;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        Message message = owner.handler.obtainMessage(56, null);
        owner.handler.sendMessage(message);
    }
}
