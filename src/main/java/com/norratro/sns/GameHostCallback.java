package com.norratro.sns;

/**
 * Events the game web view reports back to its host.
 */
public interface GameHostCallback {
    void onFinish();
    void onExternalLink();
    void onLaunchPackage(String packageName, String start_parameter,String continueUrl);
    void onStopRequested();

}
