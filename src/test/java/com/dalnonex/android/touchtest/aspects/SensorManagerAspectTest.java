package com.dalnonex.android.touchtest.aspects;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.example.ExampleApp;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerAspectTest {

    @Test
    public void unregisteredListenerGetsNoMoreShakes() throws Exception {
        ControllerStandIn controller = ExampleApp.startController();
        ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, "sensor-1", "Recording"));
        // Waits for the session-start response before sensors are registered.
        ExampleApp.await(controller, "postTaskResponses", 20000);
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow so registerListener has a sensor to bind to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        SensorEventListener listener = new SensorEventListener() {
            public void onSensorChanged(SensorEvent event) {
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // Reads TTAutomation's private static sensorListeners map by reflection. Renaming the
        // field breaks this test.
        Field field = TTAutomation.class.getDeclaredField("sensorListeners");
        field.setAccessible(true);
        Map<?, ?> shakeListeners = (Map<?, ?>) field.get(null);

        // Registering must add the listener to the map, and unregistering must remove it.
        sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        assertTrue(shakeListeners.containsKey(listener));
        sensorManager.unregisterListener(listener);
        assertFalse(shakeListeners.containsKey(listener));
        ExampleApp.terminate(controller);
    }
}
