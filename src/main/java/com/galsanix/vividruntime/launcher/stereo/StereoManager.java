/*
 * Acts as a process-wide singleton that wraps Stereo3dSupport. init probes for support and keeps
 * the object only if it is available. The enable flag is then applied either through the handler's
 * thread or directly on the caller's thread. init must run before setStereoEnabled, which needs
 * the handler.
 */
package com.galsanix.vividruntime.launcher.stereo;

import android.os.Handler;
import android.view.View;

import com.norratro.utils.android.RuntimeLog;

public final class StereoManager {

	private static StereoManager instance = new StereoManager();

	StereoSupport stereo = null;
	boolean stereoEnabled = false;

	private Handler handler = null;

	private StereoManager() {
		// デフォルトコンストラクタは何もしない
	}

	public static StereoManager getInstance() {
		return instance;
	}


	/**
	 * 初期化
	 */
	public void init(View view, Handler handler) {

		stereo = new Stereo3dSupport(view);
		this.handler = handler;
		if (!stereo.isAvailable())
			stereo = null;

		RuntimeLog.logDebug("init interface:"+stereo);
	}

	/**
	 * 3Dの有効化
	 */
	public void setStereoEnabled(boolean b) {
		 if (stereo != null) {
			 stereoEnabled = b;
			 // The flag is stored before posting, so the posted task and later applyStereo calls
			 // both use the latest value.
			 handler.post(new Runnable() {
				@Override
				public void run() {
					stereo.setStereoView(stereoEnabled);
				}
			});
		 }
	}

	/**
	 * 3Dの状況取得
	 */
	public int getAvailability() {
		return stereo != null ? 1 : 0;
	}

	/**
	 * リセットする 3Dを解除
	 */
	public void resetStereo(boolean wait) {
		if (stereo != null) {
			if(wait){
				try{
					// When wait is set, the calling thread sleeps 500 ms, then stereo is disabled
					// directly on that thread.
					Thread.sleep(500);
				}catch(Exception e){
				}
			}
			stereo.setStereoView(false);
		}
	}

	/**
	 * 3Dの深みを取得
	 */
	public float getDepth() {
		return stereo != null ? stereo.getDepth() : 1.0f;
	}

	/**
	 * 3Dにする
	 */
	public void applyStereo() {
		if (stereo != null)
			stereo.setStereoView(stereoEnabled);
	}
}
