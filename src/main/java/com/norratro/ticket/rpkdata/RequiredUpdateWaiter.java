/*
 * Background wait started by canStartGame. It checks requiredUpdatePending every 500 ms and, once
 * it is false, posts 71 so the handler dismisses the wait dialog and loads page 0. An interrupt
 * ends it without posting.
 */
package com.norratro.ticket.rpkdata;

import android.os.Message;

import com.norratro.utils.android.RuntimeLog;

final class RequiredUpdateWaiter implements Runnable {
    private final GameDataRPK owner;

    RequiredUpdateWaiter(GameDataRPK gamedatarpk) {
        super();
        owner = gamedatarpk;
    }

    @Override
    public final void run() {
        try {

            do {
                Thread.sleep(500L);
                if (!owner.requiredUpdatePending) {
                    break;
                }
            } while(true);

            Message msg = owner.handler.obtainMessage(71, null);
            owner.handler.sendMessage(msg);
        } catch (Exception exception) {
            RuntimeLog.logErrorWithThrowable((new StringBuilder("start error e:"))
                            .append(exception.toString()).toString(),
                    exception);
            return;
        }
    }
}
