/*
 * Four callbacks passed to the web view factories so the view can report back to its host.
 */
package com.norratro.sns;

public interface GameHostCallback {
    void onFinish();
    void onExternalLink();
    void onOpenPurchaseView(String paymentId, String appId, String price);
    void onStopRequested();

}
