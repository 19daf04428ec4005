/*
 * Download progress dialog that returns false from onSearchRequested, so the search key starts no
 * search.
 */
package com.norratro.ticket.rpkdata;

import android.app.ProgressDialog;
import android.content.Context;

final class NoSearchProgressDialog extends ProgressDialog
{
    private final GameDataRPK owner;

    NoSearchProgressDialog(GameDataRPK g, Context context)
    {
        super(context);
        owner = g;
    }

    @Override
    public final boolean onSearchRequested()
    {
        return false;
    }
}
