/*
 * Negative button handler on the large-download dialog; it closes the activity instead of
 * downloading.
 */
package com.norratro.ticket.rpkdata;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener
{
    private final GameDataRPK owner;

    FinishClickListener(GameDataRPK g)
    {
        owner = g;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        owner.activity.finish();
    }
}
