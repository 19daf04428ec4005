/*
 * Spinner dialog for code 1 in MessageHandler; returning false from onSearchRequested keeps the
 * search key from starting a search.
 */
package com.norratro.ticket.rpkdata;

import android.app.ProgressDialog;
import android.content.Context;

final class WaitProgressDialog extends ProgressDialog
{
    private final MessageHandler owner;

    WaitProgressDialog(MessageHandler messagehandler, Context context)
    {
        super(context);
        owner = messagehandler;
    }

    @Override
    public final boolean onSearchRequested()
    {
        return false;
    }
}
