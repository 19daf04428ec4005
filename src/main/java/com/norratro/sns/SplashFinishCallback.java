/*
 * Clears the controller's splashRunning flag when the splash reports it has finished, so
 * isSplashAnimating then returns false.
 */
package com.norratro.sns;

final class SplashFinishCallback implements GameMenuCallback {
    final SNSMenuController outer;

    SplashFinishCallback(SNSMenuController SNSMenuController) {
        outer = SNSMenuController;
    }

    @Override
    public final void onTrigger() {
        outer.splashRunning = false;
    }
}
