/*
 * Holds one process-wide FacebookApi implementation in an eagerly created singleton. Callers
 * register it with setCallback and fetch it with getCallback, which returns null until one is set.
 */
package com.norratro.facebook;

import com.norratro.utils.android.RuntimeLog;

/*
 * FacebookManager
 * 
 */
public final class FacebookManager {

    private static FacebookManager sInstance = new FacebookManager();

    /**
     * 外部から直接 new させたくないので、privateする
     */
    private FacebookManager() {
    }

    /**
     * インスタンス取得メソッド
     * 
     * @return FacebookManager
     */
    public static FacebookManager getInstance() {
        return FacebookManager.sInstance;
    }
    
    private FacebookApi callback = null;
    
    public final void setCallback(final FacebookApi callback) {
        this.callback = callback;
        // callback must be non-null, because the log calls getClass on it.
        RuntimeLog.logDebug("FacebookManager setInstance:" + this.callback.getClass().getName());
    }

    public final FacebookApi getCallback() {
        return this.callback;
    }
}
