/*
 * Dialog click handler that ignores which button and dialog fired it and asks LocaleUrlResolver to
 * add a home-screen shortcut using the stored context.
 */
package com.norratro.ticket.support;

import android.content.Context;
import android.content.DialogInterface;

final class ShortcutClickListener implements DialogInterface.OnClickListener {
    
    final Context context;
    
    ShortcutClickListener(Context prm_context) {
        context = prm_context;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        LocaleUrlResolver.makeShortcut(context);
    }
    
}
