/*
 * Forms a chain of handlers for incoming push intents. putIntent asks the concrete isPossible
 * whether this handler accepts the intent and, if so, runs execute. Otherwise it forwards the same
 * intent to the next handler, and logs once when no handler is left. Subclasses share the context
 * and handler fields set at construction.
 */
package com.norratro.c2dm.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norratro.utils.android.RuntimeLog;

/*
 * メッセージハンドラ
 */
public abstract class MessageHandler {
   
    /**
     * Following handler in the chain; while it is null, a rejected intent stops here with a debug
     * log.
     */
    private MessageHandler next = null;
    protected Context context = null;
    protected Handler handler = null;
    
    /*
     * Constructor
     */
    public MessageHandler(final Context context, final Handler handler) {
        this.context = context;
        this.handler = handler;
    }
    
    /*
     * Intent に含まれる内容から、自身が処理出来るかをチェック
     * 
     * @param  intent 
     * @return true:処理可能 false:処理不可
     */
    protected abstract boolean isPossible(final Intent intent);

    /*
     * メッセージの処理開始
     * 
     * @param  intent
     */
    protected abstract void execute(Intent intent);
    
    /*
     * 一連の処理
     * 
     * @param  intent
     */
    public final void putIntent(final Intent intent) {
        // 自身が処理出来るかチェック
        if (this.isPossible(intent)) {
            // 処理開始
            this.execute(intent);
        } else {
            // 次のインスタンスがあれば、処理を渡す
            // 無ければ、すべてのチェックで処理不可なので、処理を中止
            if (this.next != null) {
                this.next.putIntent(intent);
            }
            else {
                RuntimeLog.logDebug("putIntent: impossible all.");
            }
        }
    }
    
}
