package com.dalnonex.android.touchtest.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Runs the example app as a device would: launched with the URI in the system property
 * touchtest.uri, its main looper kept running until the TouchTest session ends (or
 * touchtest.seconds pass). Not part of the test suite: mvn test -Dtest=ExampleRun -Dtouchtest.uri=...
 * The device's screen is tall enough for the whole example, as a phone's, and it holds its battery state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A device's framework is loaded before an app starts: the example is drawn once beforehand, as Robolectric
        // loads each framework class on first use, so that its first frame is not slower than the controller's tasks.
        ActivityController<ExampleActivity> warmUp = Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        warmUp.pause().stop().destroy();
        ExampleApp.launch(System.getProperty("touchtest.uri"));
        long end = System.currentTimeMillis() + 1000L * Long.getLong("touchtest.seconds", 120);
        while (System.currentTimeMillis() < end && !(TTShutdownEvent.getSharedManager().isSystemShuttingDown()
                && !TouchTestDriver.getInstance().isSessionStarted())) {
            ExampleApp.run(10);
        }
        ExampleApp.idle();
        System.out.println("[example app] TouchTest session ended: "
                + TTShutdownEvent.getSharedManager().isSystemShuttingDown());
    }
}
