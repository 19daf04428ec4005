/*
 * Builds the single-choice list for the radio popup, ignoring setMessage's argument and reading
 * the owning MyPopup's message instead. The labels are written into the popup's items, and the
 * chosen label into its result. A message with exactly three dash-separated parts becomes a
 * numeric range with a default. Otherwise it becomes comma-separated labels with the first one
 * preselected.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norratro.utils.android.RuntimeLog;

public class MyPopup$RadioDialog extends AlertDialog.Builder {
	final MyPopup popup;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public MyPopup$RadioDialog(MyPopup popup, Context context) {
		super(context);
		this.popup = popup;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		try {
			int defIndex = 0;
			// "開始-終了-初期値" の形式なら数値の範囲、そうでなければカンマ区切りの選択肢
			String[] p = this.popup.message.split("-");
			// For example, "1-5-3" gives start 1 and cnt 5, so the labels are "1" to "5" and
			// defIndex is 2. Non-numeric parts throw, and the outer catch logs the error.
			if (p.length == 3) {
				int start = Integer.parseInt(p[0]);
				int cnt = Integer.parseInt(p[1]) - Integer.parseInt(p[0]) + 1;
				int def = Integer.parseInt(p[2]);

				this.popup.items = new String[cnt];

				for (int i = 0; i < cnt; i++) {
					this.popup.items[i] = Integer.toString(start + i);

					if ((start + i) == def) {
						defIndex = i;
					}
				}
			} else {
				// This splits rawMessage before unescaping so an escaped comma stays inside one
				// label: "A&#44;B,C" gives "A,B" and "C".
				this.popup.items = this.popup.rawMessage.split(",");
				for (int i = 0; i < this.popup.items.length; i++) {
					this.popup.items[i] = this.popup.items[i].replace("&#44;", ",");
				}
			}

			if (this.popup.items != null) {
				this.popup.result = this.popup.items[defIndex];

				this.setSingleChoiceItems(this.popup.items, defIndex, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Each tap overwrites result with the tapped label. MyPopup only marks the
						// popup done when OK is pressed.
						MyPopup$RadioDialog.this.popup.result = MyPopup$RadioDialog.this.popup.items[which];
					}
				});
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("error:" + e.toString(), e);
		}
		return this;
	}
}
