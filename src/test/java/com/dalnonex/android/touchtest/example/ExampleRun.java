package com.dalnonex.android.touchtest.example;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app as a device would: launched with the URI in the system property
 * touchtest.uri, its main looper kept running until the TouchTest session ends (or
 * touchtest.seconds pass). Not part of the test suite: mvn test -Dtest=ExampleRun -Dtouchtest.uri=...
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ExampleApp.launch(System.getProperty("touchtest.uri"));
        long end = System.currentTimeMillis() + 1000L * Long.getLong("touchtest.seconds", 120);
        while (System.currentTimeMillis() < end && !(TTShutdownEvent.getSharedManager().isSystemShuttingDown()
                && !TouchTestDriver.getInstance().isSessionStarted())) {
            ExampleApp.idle();
            Thread.sleep(10);
        }
        ExampleApp.idle();
        System.out.println("[example app] TouchTest session ended: "
                + TTShutdownEvent.getSharedManager().isSystemShuttingDown());
    }
}
