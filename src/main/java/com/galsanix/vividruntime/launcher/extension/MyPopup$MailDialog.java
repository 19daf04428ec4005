/*
 * Fills the owning MyPopup's items with the names of the device's "com.google" accounts and shows
 * them as a single-choice list. setMessage is overridden so that its argument picks which account
 * is preselected. The preselected name goes into the popup's result, and each later tap replaces
 * it.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norratro.utils.android.RuntimeLog;

/**
 * メール選択のためのダイアログビルダー
 * 
 */
public class MyPopup$MailDialog extends AlertDialog.Builder {
	final MyPopup popup;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public MyPopup$MailDialog(MyPopup popup, Context context) {
		super(context);
		this.popup = popup;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		try {
			int defIndex = 0;

			// If AccountManager throws before the array is replaced, this one-entry placeholder
			// stays and is shown preselected.
			this.popup.items = new String[1];
			this.popup.items[0] = "error";

			try {
				AccountManager mAccountManager = AccountManager
						.get(this.popup.getContext());
				Account[] accounts = mAccountManager
						.getAccountsByType("com.google");

				this.popup.items = new String[accounts.length];

				for (int i = 0; i < accounts.length; i++) {
					this.popup.items[i] = accounts[i].name;
					// message must not be null. When several names match, the last one wins. With
					// no match, the first entry stays preselected.
					if (message.equals(accounts[i].name)) {
						defIndex = i;
					}
				}
			} catch (Exception e) {
				//なにもしない
			}

			if (this.popup.items != null) {
				// With zero accounts the array is empty, so this index throws, the outer catch
				// logs it, and no list is set.
				this.popup.result = this.popup.items[defIndex];

				this.setSingleChoiceItems(this.popup.items, defIndex, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						MyPopup$MailDialog.this.popup.result = MyPopup$MailDialog.this.popup.items[which];
					}
				});
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("error:" + e.toString(), e);
		}
		return this;
	}
}
