/*
 * Turns accelerometer, gyroscope and magnetic-field readings into the runtime's axes and passes
 * them to the matching Runtime call. setRotationInfo must be called first with the window rotation
 * and configuration orientation. It sets two flags, one that swaps the axes and one that negates
 * them, and onSensorChanged applies them to every event. Until it is called, both flags are false
 * and the values pass through in raw order.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Surface;

import com.norratro.utils.android.RuntimeLog;

/**
 * センサー値を取得するための Listener の実装
 */
final class SensorRotationListener implements SensorEventListener {

	/**
	 * Both start at -1, which matches no case in setRotationInfo.
	 */
	private int	mWindowRotation;	// ウインドウ周りのrotation
	private int	mConfigRotation;	// コンフィグレーションのrotation
	private boolean	mChangeRotation;	// 接続時の座標回転 true:90度回転/一回の計算でOK false:計算なし/一回の計算でOK
	/**
	 * Set only for window rotation 3 with landscape config.
	 */
	private boolean mInverseRotation;	// 接続時の座標反転 true:計算で反転/一回の計算でOK false:計算なし/一回の計算でOK


	/**
	 * コンストラクタ
	 */
	public SensorRotationListener() {
		mWindowRotation = -1;
		mConfigRotation = -1;
		mChangeRotation = false;
		mInverseRotation = false;
	}


	/**
	 * 回転情報を設定する
	 * @param window_rotation_ ウインドウの回転
	 * @param config_rotation_ コンフィグレーションの向き
	 */
	public final void setRotationInfo(int window_rotation_, int config_rotation_) {
		RuntimeLog.logDebug("setRotationInfo window_rotation:"+window_rotation_);
		RuntimeLog.logDebug("setRotationInfo config_rotation:"+config_rotation_);

		// 設定
		mWindowRotation = window_rotation_;
		mConfigRotation = config_rotation_;

		RuntimeLog.logDebug("Configuration.ORIENTATION_LANDSCAPE:"+Configuration.ORIENTATION_LANDSCAPE);//2
		RuntimeLog.logDebug("Configuration.ORIENTATION_PORTRAIT:"+Configuration.ORIENTATION_PORTRAIT);//1
		RuntimeLog.logDebug("Surface.ROTATION_0:"+Surface.ROTATION_0);//0
		RuntimeLog.logDebug("Surface.ROTATION_90:"+Surface.ROTATION_90);//1

		// 加速度センサー座標によるフラグの設定
		if( (mWindowRotation==0 && mConfigRotation==2) 	// デフォルト-横向き
		 || (mWindowRotation==1 && mConfigRotation==1) 	// 縦画面-左を下向き
		 || (mWindowRotation==2 && mConfigRotation==2) 	// 横画面-上向き
		 || (mWindowRotation==3 && mConfigRotation==1) 	// 縦画面-右を下向き
		)
		{
			// 縦 または 横上下反転
			mChangeRotation = true;
			RuntimeLog.logDebug("setRotationInfo mChangeRotation:"+mChangeRotation);
		}
		else
		{
			// 横 または 縦反転
			mChangeRotation = false;

		}


		if( (mWindowRotation==3 && mConfigRotation==2))		// 横画面-下向き
		{
			mInverseRotation = true;
			RuntimeLog.logDebug("setRotationInfo mInverseRotation:"+mInverseRotation);
		}
		else
		{
			mInverseRotation = false;
		}
	}


	// - - - - - - - - - - - - - - - - - - - - - - - - -
	// Override SensorEventListener Method
	// - - - - - - - - - - - - - - - - - - - - - - - - -

	/*
	 * (non-Javadoc)
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	/**
	 * センサー値を回転情報に合わせて変換し、ランタイムへ通知する
	 */
	public final void onSensorChanged(SensorEvent event) {
		// Accelerometer example: with raw values (1, 2, 9.8), swapping gives (2, -1, 9.8) and
		// negating gives (-1, -2, 9.8). z is passed unchanged. Sensor types other than these three
		// are ignored.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			
			// 加速度センサ
			float x;
			float y;


			// 座標の回転計算
			if (mChangeRotation)
			{
				// 回転計算あり
				x =  event.values[1];	// 座標入れ替え
				y = -event.values[0];	// 座標入れ替え
			} else {
				// 回転計算なし
				x =  event.values[0];
				y =  event.values[1];
			}
			if (mInverseRotation)
			{
				// 計算で座標反転
				x = -x;
				y = -y;
			}

			com.galsanix.vividruntime.launcher.Runtime.SensorChangeAccelerometer(x, y, event.values[2]);

		} else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
		{
			// ジャイロセンサー
			float x;
			float y;
			float z;

			// 座標の回転計算
			if (mChangeRotation)
			{
				// 回転計算あり
				x = event.values[2];	// 座標同じ
				y = event.values[1];	// 座標入れ替え
				z = -event.values[0];

			} else {
				// 回転計算なし
				x = event.values[2];	// 座標同じ
				y = event.values[0];	// 座標同じ
				z = event.values[1];
			}

			if (mInverseRotation)
			{
				y = -y;
				z = -z;
			}

			com.galsanix.vividruntime.launcher.Runtime.SensorChangeGyro(x, y, z);

		}
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			// 磁気センサー
			float x;
			float y;
			float z;

			// 座標の回転計算
			if (mChangeRotation)
			{
				// 回転計算あり
				x =  (event.values[1]) * 10.0f;		// 座標入れ替え
				y =  -(event.values[0] * 10.0f);	// 座標入れ替え
				z =  event.values[2] * 10.0f;

			} else {
				// 回転計算なし
				x =  event.values[0] * 10.0f;
				y =  event.values[1] * 10.0f;
				z =  event.values[2] * 10.0f;
			}

			if (mInverseRotation)
			{
				x = -x;
				y = -y;
			}

			com.galsanix.vividruntime.launcher.Runtime.SensorChangeMagnetic(x, y, z);

		}
	}

}
