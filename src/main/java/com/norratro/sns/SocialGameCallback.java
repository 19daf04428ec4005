/*
 * Callbacks through which SocialGameBridgeTask delivers reply scripts and token, trial and error
 * events.
 */
package com.norratro.sns;

interface SocialGameCallback {

    public void onResult(String result);


    public void onTokenChecked();

    public void onTrialUnsupported();

    public void onError();
}
