/*
 * Progress dialog for the install step that returns false from onSearchRequested, so the search
 * key starts no search.
 */
package com.norratro.ticket.rpkdata;

import android.app.ProgressDialog;
import android.content.Context;

final class InstallProgressDialog extends ProgressDialog
{
    private final InstallDialogTask owner;

    InstallProgressDialog(InstallDialogTask installdialogtask, Context context)
    {
        super(context);
        owner = installdialogtask;
    }

    @Override
    public final boolean onSearchRequested()
    {
        return false;
    }
}
