package com.galsanix.vividruntime.launcher;

/**
 * 制限時間に達したことを受け取るリスナー
 */
public interface TimeoutListener {

    /**
     * 時間を超えた時に呼ばれる
     */
    void onLimitReached();
}
