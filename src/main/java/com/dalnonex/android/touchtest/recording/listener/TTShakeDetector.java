/*
 * Detects shakes from the accelerometer and reports them through a TTOnShakeListener. getInstance
 * lazily creates one shared detector from the driver's current activity. Construction registers
 * the detector with the first accelerometer, if there is one. Events are sampled at most once
 * every 200 ms, and the change in summed axis values per elapsed millisecond is compared to a
 * threshold. A shake fires at most once per 1800 ms.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.dalnonex.android.touchtest.TouchTestDriver;

import java.util.List;

public class TTShakeDetector implements SensorEventListener {
  
  private static final int SHAKE_THRESHOLD = 400;
  private static TTShakeDetector instance = null;
  private TTOnShakeListener shakeListener;
  
  /**
   * Starts at -1, so the first event always passes the 200 ms gate and is compared with previous
   * values of zero.
   */
  private long lastUpdateTime = -1;
  private long lastShakeTime = -1;
  private float accelerationX, accelerationY, accelerationZ;
  private float previousX, previousY, previousZ;
  
  private SensorEvent sensorEvent = null;

  public static synchronized TTShakeDetector getInstance() {
    if (null == instance) {
      instance = new TTShakeDetector(TouchTestDriver.getInstance().getActivity());
    }
    return instance;
  }
  
  private TTShakeDetector(Context context) {
    
    this.shakeListener = new TTOnShakeListener();
    
    SensorManager sensorManager = ((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
    
    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    
    if (null != sensors && sensors.size() > 0) {
      // With no accelerometer, the detector is still created but never receives events.
      sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
    }
    
  }
  
  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {

    // Keeps only the first event received; later events don't replace it.
    if (null == getSensorEvent()) {
      setSensorEvent(sensorEvent);
    }
    
    long currentTime = SystemClock.uptimeMillis();
    long elapsedTime = 0;
    
    if (currentTime - lastUpdateTime > 200) {
      elapsedTime = currentTime - lastUpdateTime;
      
      lastUpdateTime = currentTime;
      accelerationX = sensorEvent.values[0];
      accelerationY = sensorEvent.values[1];
      accelerationZ = sensorEvent.values[2];
      
      // Example: if the summed values move from 9.8 to 19.8 over 201 ms, then 10 / 201 * 10000 ≈
      // 497 > 400, which counts as a shake; the same change over 300 ms gives ≈ 333, which does
      // not.
      if (Math.abs(accelerationX + accelerationY + accelerationZ - previousX - previousY - previousZ) / elapsedTime * 10000 > SHAKE_THRESHOLD) {
        if (currentTime - lastShakeTime > 1800) {
          lastShakeTime = currentTime;
          shakeListener.onShake();
        }
      }
      
      // Previous values are updated only on sampled events, so each comparison spans the whole gap
      // since the last sample.
      previousX = accelerationX;
      previousY = accelerationY;
      previousZ = accelerationZ;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int currentAccuracy) {
    // Empty implementation.
  }

  public void setSensorEvent(SensorEvent sensorEvent) {
    this.sensorEvent = sensorEvent;
  }

  public SensorEvent getSensorEvent() {
    return sensorEvent;
  }
}
