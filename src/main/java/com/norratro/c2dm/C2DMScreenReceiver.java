/*
 * Listens for screen-on broadcasts on behalf of C2DMScreenService and runs a ScreenOnTask on a new
 * thread, which may redeliver the last message and then stops the service.
 */
package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class C2DMScreenReceiver extends BroadcastReceiver {

	final C2DMScreenService service;
	C2DMScreenReceiver(final C2DMScreenService service) {
		this.service = service;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// スクリーンONによる一度限りのGCM配信
		new Thread(new ScreenOnTask(this)).start();
	}
}
