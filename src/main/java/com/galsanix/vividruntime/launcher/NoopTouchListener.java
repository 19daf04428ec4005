/*
 * A touch listener whose setters do nothing and whose onTouch returns false, so events pass on
 * unconsumed; subclasses can override it.
 */
package com.galsanix.vividruntime.launcher;

import android.view.MotionEvent;
import android.view.View;

public class NoopTouchListener
    implements View.OnTouchListener  {

    public void setRatio(double ratio) {};
    public void setOffset(int x, int y) {};
    public void onMotion(MotionEvent event) {};
    
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
