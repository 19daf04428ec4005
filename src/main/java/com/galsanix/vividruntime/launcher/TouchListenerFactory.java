/*
 * Returns a new MultiTouchHandler typed as the base NoopTouchListener.
 */
package com.galsanix.vividruntime.launcher;

public final class TouchListenerFactory {
    
    public static NoopTouchListener createTouchListener() {
        return new MultiTouchHandler();
    }

}
