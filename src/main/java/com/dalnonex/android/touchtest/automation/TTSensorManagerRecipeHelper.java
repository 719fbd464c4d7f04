/*
 * Mirrors sensor listener registrations into TTAutomation so that automation can reach the app's
 * accelerometer listeners. The after-register hooks act only when registration succeeded and the
 * accelerometer is involved. Listeners using the older SensorListener interface are wrapped in a
 * SensorEventListener, and each wrapper is kept in a map keyed by the original listener. The
 * before-unregister hooks look that wrapper up and remove it, or remove a modern listener
 * directly.
 */
package com.dalnonex.android.touchtest.automation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.TTShakeDetector;

import java.util.HashMap;
import java.util.Map;

final public class TTSensorManagerRecipeHelper {
	/**
	 * Maps each legacy listener to the wrapper registered for it, so unregistering removes that
	 * same wrapper object; registering the same listener again replaces the stored wrapper.
	 */
	private final Map<SensorListener, SensorEventListener> legacyListeners = new HashMap<SensorListener, SensorEventListener>();

	public void afterRegisterListener(boolean result, SensorListener listener, int sensors) {
		// Treats the rate-less legacy call like one at the normal delay; the rate argument is not
		// used below.
		afterRegisterListener(result, listener, sensors, SensorManager.SENSOR_DELAY_NORMAL);
		// FIXME sensor rates not supported currently
	}

	@SuppressWarnings("deprecation")
	public void afterRegisterListener(boolean result, final SensorListener listener, int sensors, int rate) {
		// If the request to register the listener succeeded and the accelerometer was among the requested sensors
		if (result && (sensors & SensorManager.SENSOR_ACCELEROMETER) > 0) {
			TTLog.log("Adding legacy accelerometer listener " + listener);
			// Adapts modern events to the legacy callback, always reporting the legacy
			// accelerometer constant and passing the event's raw values array.
			SensorEventListener wrapper = new SensorEventListener() {
				public void onSensorChanged(SensorEvent event) {
					// Only the first event seen is handed to the shake detector; later events
					// leave its stored event unchanged.
					if (TTShakeDetector.getInstance().getSensorEvent() == null) {
						TTShakeDetector.getInstance().setSensorEvent(event);
					}
					listener.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, event.values);
				}

				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					listener.onAccuracyChanged(SensorManager.SENSOR_ACCELEROMETER, accuracy);
				}
			};
			legacyListeners.put(listener, wrapper);
			TTAutomation.addSensorEventListener(wrapper);
		}
	}

	public void afterRegisterListener(boolean result, final SensorEventListener listener, Sensor sensor, int rate) {
		afterRegisterListener(result, listener, sensor, rate, null);
		// FIXME sensor rates not supported currently
	}

	public void afterRegisterListener(boolean result, final SensorEventListener listener, Sensor sensor, int rate, Handler handler) {
		// If it's actually the accelerometer we just registered, and the SensorManager confirmed accordingly, then track the listener
		if (result && sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			TTLog.log("Adding accelerometer listener " + listener);
			TTAutomation.addSensorEventListener(listener);
		}
	}

	public void beforeUnregisterListener(SensorListener listener) {
		TTLog.log("Removing legacy accelerometer listener " + listener);
		TTAutomation.removeSensorEventListener(legacyListeners.remove(listener));
	}

	public void beforeUnregisterListener(SensorListener listener, int sensors) {
		TTLog.log("Removing legacy accelerometer listener " + listener);
		if ((sensors & SensorManager.SENSOR_ACCELEROMETER) > 0) {
			TTAutomation.removeSensorEventListener(legacyListeners.remove(listener));
		}
	}

	public void beforeUnregisterListener(SensorEventListener listener) {
		TTLog.log("Removing accelerometer listener " + listener);
		TTAutomation.removeSensorEventListener(listener);
	}

	public void beforeUnregisterListener(SensorEventListener listener, Sensor sensor) {
		TTLog.log("Removing accelerometer listener " + listener);
		TTAutomation.removeSensorEventListener(listener);
	}
}
