/*
 * Background job that reports one invite code to the service. It builds the endpoint URL from the
 * region base URL plus the code, gets the session key for that URL, runs the request and checks
 * the status.
 */
package com.norratro.ticket.support;

import android.content.Context;

import com.norratro.config.RegionUrls;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;
import com.norratro.utils.service.SessionCookies;

final class InviteRequestTask implements Runnable {
    
    final String inviteCode;
    final Context context;
    
    InviteRequestTask(String param_inviteCode, Context param_context) {
        inviteCode = param_inviteCode;
        context = param_context;
    }
    
    @Override
    public final void run() {
        try {
            String service_url = RegionUrls.getInstance().getJacketUrl(2);
            service_url += String.format("jacket/1.0.0/rest/extinvitenotice/%s", inviteCode);
            SessionCookies.getKey(context,service_url,true,true);
            HttpConnection conn = new HttpConnection(0);
            conn.setTag(-1);
            conn.setContext(context);
            conn.connect(service_url, 2, 0);
            conn.execute();
            int responseCode = conn.getResponseCode();
            // Integer division keeps the hundreds digit, so for example 204 / 100 = 2 counts as
            // success while 302 / 100 = 3 is logged as an error.
            if (responseCode / 100 != 2) {// HTTP200番台だけ成功とする
                RuntimeLog.logError("checkInvite HTTP request error");
            }else {
                RuntimeLog.logError("checkInvite HTTP request success");
                // Clearing the code only on success makes InviteChecker's empty check skip later
                // sends, while failed sends keep the code and are retried on the next check.
                PrefsUtil.setPref(context, "iv_code", "", "YOUR_PREF_KEY_16");
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("checkInvite HTTP Exception", e);
        }
    }
    
}
