/*
 * A purchase-screen WebView that exposes a JavaScript object named vividruntime and turns each
 * page call into a message on the Handler given to set, which the purchase activity then handles.
 * set must run before any page script calls the bridge, because the handler field is filled only
 * there. purchaseStart sends one start message and then ignores further calls until a delayed task
 * clears its lock two seconds later.
 */
package com.norratro.purchase;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;

import com.norratro.config.RegionUrls;
import com.norratro.sns.JacketView;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

/**
 * 購入画面を描画するWebView
 */
public class SocialPurchaseWebView extends JacketView {
    /**
     * Stored by set and used by all four bridge methods to send messages; it is null until set has
     * run.
     */
    Handler handler;
    final static String baseUrl = RegionUrls.getInstance().getJacketUrl(1);
    final static String baseUrlAlt = RegionUrls.getInstance().getJacketUrl(2);
    
    /**
     * ビューを作成します。
     * @param context コンテキスト
     */
    public SocialPurchaseWebView(Context context) {
        super(context);
    }

    @Override
    public void set(Handler h, String viewId, String orientation, String serverAddress, ProgressBar progressBar) {
        super.set(h, viewId, orientation, serverAddress, progressBar);
        handler = h;
        // The purchase client and the bridge are attached after the parent's setup; page scripts
        // reach SocialPurchaseJI through the name vividruntime.
        setWebViewClient(new PurchaseWebViewClient(this, getContext()));
        addJavascriptInterface(new SocialPurchaseJI(), "vividruntime");
    }
    
    public class SocialPurchaseJI extends JacketView.JI implements noProguardInterface {
        /**
         * True while a start request is locked; purchaseStart drops any call made while it is set.
         */
        boolean lockPurchaseStart = false;
        
        /**
         * 画面を閉じる。
         */
        public void close() {
            RuntimeLog.logDebug("SocialPurchaseJI close()");
            SocialPurchaseWebView.this.handler.sendMessage(SocialPurchaseWebView.this.handler.obtainMessage(SocialWebPurchaseActivity.HANDLER_TYPE_CLOSE));
        }

        /**
         * 購入手続きを中断する
         * @param url 遷移先URL
         */
        public void closePurchaseView(String url) {
            RuntimeLog.logDebug("SocialPurchaseJI closePurchaseView() url:" + url);
            // The url travels in msg.obj; the activity hands it back to its caller as the
            // returnUrl extra with RESULT_OK.
            SocialPurchaseWebView.this.handler.sendMessage(SocialPurchaseWebView.this.handler.obtainMessage(SocialWebPurchaseActivity.HANDLER_TYPE_PURCHASE_CLOSE, url));
        }

        /**
         * 画面を閉じる。
         * @param name ビュー名
         */
        @Override
        public void jacket_viewRemove(String name) {
            RuntimeLog.logDebug("jacket_viewRemove() name:" + name);
            // The name is only logged; this sends the same close message as close().
            SocialPurchaseWebView.this.handler.sendMessage(SocialPurchaseWebView.this.handler.obtainMessage(SocialWebPurchaseActivity.HANDLER_TYPE_CLOSE));
        }

        /**
         * 購入処理を開始する
         * @param coinid 購入するコインのID
         */
        public void purchaseStart(final int coinid) {
            RuntimeLog.logDebug("SocialPurchaseJI purchaseStart() coinId:" + coinid + " lockPurchaseStart:" + lockPurchaseStart);
            if(!lockPurchaseStart) {
                lockPurchaseStart = true;
                // coinid travels in arg1 and the activity reads it as the coin to buy; arg2 is
                // fixed at -1.
                SocialPurchaseWebView.this.handler.sendMessage(SocialPurchaseWebView.this.handler.obtainMessage(SocialWebPurchaseActivity.HANDLER_TYPE_PURCHASE_START, coinid, -1));
                // 2秒後にロックを解除する
                new Thread(new Runnable(){
                    public final void run(){
                        // postDelayed queues the unlock on the handler's looper, so the flag is
                        // cleared on that thread 2000 ms later and not on this short worker
                        // thread; a second tap 1.5 s after the first is dropped, one at 2.5 s goes
                        // through.
                        SocialPurchaseWebView.this.handler.postDelayed(new Runnable(){
                            public final void run(){
                                lockPurchaseStart = false;
                            }
                        }, 2000);
                    }
                }).start();
            }
        }

    }

}
