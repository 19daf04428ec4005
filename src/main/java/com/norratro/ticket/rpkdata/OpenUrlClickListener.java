/*
 * Dialog button handler that opens a stored URL with an ACTION_VIEW intent; tryAutoUpdate gives it
 * the APK update URL. A failure to start the activity, such as no app for the URL, is ignored.
 */
package com.norratro.ticket.rpkdata;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlClickListener implements DialogInterface.OnClickListener
{
    private final GameDataRPK owner;
    private final String url;

    OpenUrlClickListener(GameDataRPK g, String s)
    {
        owner = g;
        url = s;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        try
        {
            owner.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            return;
        }
        catch(Exception exception)
        {
        }
    }
}
