/*
 * Defines a stereoscopic display switch, an availability check and a depth query.
 */
package com.galsanix.vividruntime.launcher.stereo;

public interface StereoSupport {

	/**
	 * シャープの3Dを変更する
	 */
    public void setStereoView(boolean flg);

    /**
     * 3Dの状況を取得
     */
    public boolean isAvailable();

    public float getDepth();
	
}
