/*
 * Starts and stops the accelerometer, gyroscope and magnetometer for the runtime, feeding all
 * three into one SensorRotationListener. Each setX(speed) starts the sensor when speed is greater
 * than 0 and stops it when speed is 0. The speed is only remembered for resume, and the rate is
 * always SENSOR_DELAY_GAME. pause stops the sensors that are running and marks them, resume
 * restarts the marked ones, and stop turns all of them off. The display rotation and orientation
 * are pushed to the listener at construction and on each configuration change.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.norratro.utils.android.RuntimeLog;

import java.lang.reflect.Method;
import java.util.List;

public class MySensor extends AbstractMyExtension {
	private SensorManager sensorManager;
	/**
	 * While this is true, every setX call returns -8 and changes nothing.
	 */
	private boolean paused;
	private boolean accelerometerOn;
	private boolean accelerometerPaused;
	/**
	 * This is kept only so resume can restart with the same argument. It does not affect the
	 * sampling rate.
	 */
	private int accelerometerSpeed;
	private boolean gyroOn;
	private boolean gyroPaused;
	private int gyroSpeed;
	private boolean magneticOn;
	private boolean magneticPaused;
	private int magneticSpeed;
	private SensorRotationListener listener;

	public MySensor(ExtensionManager manager) {
		super(manager);

		this.sensorManager = null;
		this.accelerometerOn = false;
		this.accelerometerPaused = false;
		this.accelerometerSpeed = 0;
		this.gyroOn = false;
		this.gyroPaused = false;
		this.gyroSpeed = 0;
		this.magneticOn = false;
		this.magneticPaused = false;
		this.magneticSpeed = 0;

		// One listener is shared by all three sensor types. registerSensor and unregisterSensor
		// always pass this same instance.
		this.listener = new SensorRotationListener();

		sensorManager = (SensorManager) getContext().getSystemService(
				Context.SENSOR_SERVICE);

		//画面向きの設定
		try {
			// The check requires API 8 or above, where Display.getRotation exists. Reflection
			// avoids linking the method directly on older releases.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				WindowManager wm = (WindowManager) getContext()
						.getSystemService(android.content.Context.WINDOW_SERVICE);
				Configuration conf = getContext().getResources()
						.getConfiguration();
				Display d = wm.getDefaultDisplay();
				//リフレクションを使う
				Class<?> dClazz = Class.forName("android.view.Display");
				Method getRotationMethod = dClazz.getMethod("getRotation");
				// 回転に関する情報を取得
				if (getRotationMethod != null) {
					Integer rotation = (Integer) getRotationMethod.invoke(d);
					this.listener.setRotationInfo(rotation, conf.orientation);
				}
			}
		} catch (Exception e) {
			//なにもしない
		}
	}

	/**
	 * Returns 0 on success. It returns -18 when there is no SensorManager or when registration is
	 * refused, and -31 when the device lists no sensor of this type. Only the first listed sensor
	 * is used.
	 */
	private int registerSensor(int type, int pace) {
		int ret = 0;

		if (this.sensorManager == null) {
			ret = -18;
		} else {
			Sensor mSensor;

			List<Sensor> list = this.sensorManager.getSensorList(type);
			if (list.size() > 0) {
				mSensor = list.get(0);

				//センサ登録
				RuntimeLog.logDebug("registerListener type:" + type);
				if (!this.sensorManager.registerListener(this.listener, mSensor,
						pace)) {
					ret = -18;
				}
			} else {
				ret = -31;
			}
		}

		return ret;
	}

	/**
	 * Does nothing when the device has no sensor of this type.
	 */
	private void unregisterSensor(int type) {
		if (this.sensorManager != null) {
			List<Sensor> list = this.sensorManager.getSensorList(type);
			if (list.size() > 0) {
				RuntimeLog.logDebug("unregisterSensor type:" + type);

				Sensor mSensor = list.get(0);
				this.sensorManager.unregisterListener(this.listener, mSensor);
			}
		}
	}

	/**
	 * Returns 0 if a sensor of the requested kind (0 accelerometer, 1 gyroscope, 2 magnetic)
	 * exists, and -1 otherwise. A gyroscope is only reported on API 9 and above.
	 */
	public int checkType(int type) {
		int ret = -1;

		List<Sensor> list = this.sensorManager.getSensorList(Sensor.TYPE_ALL);

		int sid = -1;
		switch (type) {
		case 0: // accelerometer
			sid = Sensor.TYPE_ACCELEROMETER;
			break;
		case 1: // gyroscope
			if (9 <= android.os.Build.VERSION.SDK_INT) {
				sid = Sensor.TYPE_GYROSCOPE;
			} else {
				return ret;
			}
			break;
		case 2: // magnetic field
			sid = Sensor.TYPE_MAGNETIC_FIELD;
			break;
		}
		for (int i = 0; i < list.size(); ++i) {
			if (list.get(i).getType() == sid) {
				ret = 0;
				break;
			}
		}

		return ret;
	}

	@Override
	public void configurationChanged() {
		//向きが変わったときに呼ばれる
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				WindowManager wm = (WindowManager) getContext()
						.getSystemService(android.content.Context.WINDOW_SERVICE);
				Configuration conf = getContext().getResources()
						.getConfiguration();
				Display d = wm.getDefaultDisplay();
				//リフレクションを使う
				Class<?> dClazz = Class.forName("android.view.Display");
				Method getRotationMethod = dClazz.getMethod("getRotation");
				// 回転に関する情報を取得
				if (getRotationMethod != null) {
					Integer rotation = (Integer) getRotationMethod.invoke(d);
					this.listener.setRotationInfo(rotation, conf.orientation);
				}
			}
		} catch (Exception e) {
			//なにもしない
		}
	}

	@Override
	public void pause() {
		RuntimeLog.logDebug("sensor pause");

		// Sensors are stopped before paused is set, because setX refuses to do anything while
		// paused. The Paused flags record which sensors to restart.
		if (this.accelerometerOn) {
			this.setAccelerometer(0);
			this.accelerometerPaused = true;
		}
		if (this.gyroOn) {
			this.setGyro(0);
			this.gyroPaused = true;
		}
		if (this.magneticOn) {
			this.setMagnetic(0);
			this.magneticPaused = true;
		}
		this.paused = true;
	}

	@Override
	public void resume() {
		RuntimeLog.logDebug("sensor resume");

		// paused is cleared first, so the setX calls below are not refused.
		this.paused = false;

		if (this.accelerometerPaused) {
			this.setAccelerometer(this.accelerometerSpeed);
			this.accelerometerPaused = false;
		}
		if (this.gyroPaused) {
			this.setGyro(this.gyroSpeed);
			this.gyroPaused = false;
		}
		if (this.magneticPaused) {
			this.setMagnetic(this.magneticSpeed);
			this.magneticPaused = false;
		}
	}

	/**
	 * GS
	 */
	public int setAccelerometer(int speed) {
		int ret = 0;

		RuntimeLog.logDebug("setAccelerometer speed:" + speed);

		// Starting an already running sensor returns -8. A speed of 0, which means stop, is always
		// allowed unless paused.
		if (speed != 0 && this.accelerometerOn) {
			RuntimeLog.logError("setAccelerometer error mAccelerometerStart:"
					+ this.accelerometerOn);
			ret = -8;
		} else {
			if (this.paused) {
				RuntimeLog.logError("mIsPause:" + this.paused);
				ret = -8;
			} else {
				//センサ登録解除
				this.unregisterSensor(Sensor.TYPE_ACCELEROMETER);

				// The flag is cleared after unregistering and set again only when registration
				// succeeds. A failed start leaves the sensor off and returns the error code.
				this.accelerometerOn = false;

				// A negative speed behaves like 0: the sensor is stopped and 0 is returned.
				boolean start = speed > 0;
				if (start) {
					ret = this.registerSensor(Sensor.TYPE_ACCELEROMETER,
							SensorManager.SENSOR_DELAY_GAME);
					if (ret == 0) {
						this.accelerometerOn = true;
						this.accelerometerSpeed = speed;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 角速度センサ
	 */
	public int setGyro(int speed) {
		int ret = 0;

		RuntimeLog.logDebug("setGyro speed:" + speed);

		if (speed != 0 && this.gyroOn) {
			RuntimeLog.logError("setGyro mGyroStart:" + this.gyroOn);
			ret = -8;
		} else {
			if (this.paused) {
				RuntimeLog.logError("mIsPause:" + this.paused);
				ret = -8;
			} else {
				this.unregisterSensor(Sensor.TYPE_GYROSCOPE);

				this.gyroOn = false;

				boolean start = speed > 0;
				if (start) {
					ret = this.registerSensor(Sensor.TYPE_GYROSCOPE,
							SensorManager.SENSOR_DELAY_GAME);
					if (ret == 0) {
						this.gyroOn = true;
						this.gyroSpeed = speed;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 磁気センサ
	 */
	public int setMagnetic(int speed) {
		int ret = 0;

		RuntimeLog.logDebug("setMagnetic speed:" + speed);

		if (speed != 0 && this.magneticOn) {
			RuntimeLog.logError("setMagnetic mMagneticStart:" + this.magneticOn);
			ret = -8;
		} else {
			if (this.paused) {
				RuntimeLog.logError("mIsPause:" + this.paused);
				ret = -8;
			} else {
				//センサ登録解除
				this.unregisterSensor(Sensor.TYPE_MAGNETIC_FIELD);

				this.magneticOn = false;

				boolean start = speed > 0;
				if (start) {
					ret = this.registerSensor(Sensor.TYPE_MAGNETIC_FIELD,
							SensorManager.SENSOR_DELAY_GAME);
					if (ret == 0) {
						this.magneticOn = true;
						this.magneticSpeed = speed;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void stop() {
		// paused is cleared first so the three setX(0) calls below actually unregister the
		// sensors.
		this.paused = false;

		this.setAccelerometer(0);
		this.setGyro(0);
		this.setMagnetic(0);

		this.accelerometerOn = false;
		this.gyroOn = false;
		this.magneticOn = false;
	}
}
