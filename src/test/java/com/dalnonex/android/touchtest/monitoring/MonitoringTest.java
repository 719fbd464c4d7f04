package com.dalnonex.android.touchtest.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;

import com.dalnonex.android.touchtest.example.ExampleApp;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private static final long AVAIL_MEM = 1000000000L;
    private static final Pattern SAMPLE = Pattern.compile("\\{ \"(\\w+)\" : \"([^\"]*)\" \\}");
    private static final ObjectMapper mapper = new ObjectMapper();
    private static int sessions;
    private ControllerStandIn controller;
    private String sessionID;
    private String mainSessionID;
    private Activity activity;
    private long taskID = 100;

    /** The device reports its battery level and available memory as a device would. */
    @Before
    public void setUpDevice() throws Exception {
        controller = ExampleApp.startController();
        sessionID = "monitor-" + (++sessions);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = AVAIL_MEM;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
    }

    @After
    public void endSession() throws Exception {
        if (mainSessionID == null) {
            ExampleApp.terminate(controller);
            return;
        }
        controller.addTasks("[{\"name\":\"terminate\",\"id\":998,\"sessionID\":\"" + sessionID + "\"},"
                + "{\"name\":\"terminate\",\"id\":999,\"sessionID\":\"" + mainSessionID + "\"}]");
        ExampleApp.await(controller, "postTaskResponses", 20000);
        ExampleApp.await(controller, "postTaskResponses", 20000);
        ExampleApp.await(controller, "postTaskResponses", 1000);
        controller.stop();
    }

    /** Launches an automation session with a monitoring session whose attributes ask for the given metrics. */
    private void launchWithMonitorSession(String metricXml) throws Exception {
        mainSessionID = "main-" + sessions;
        controller.setSessionAttributes("[{\"name\":\"MetricData\",\"value\":\"<Metrics>" + metricXml + "</Metrics>\"}]");
        ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, mainSessionID, "Automation")
                + "&MonitorSessionID=" + sessionID);
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));
    }

    /** Launches a monitoring session (Task=Monitor). */
    private void launchMonitorSession() throws Exception {
        activity = ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, sessionID, "Monitor")).get();
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));
    }

    private String task(String name, Object data) throws Exception {
        controller.addTasks("[{\"name\":\"" + name + "\",\"id\":" + (++taskID) + ",\"sessionID\":\"" + sessionID
                + "\",\"data\":" + mapper.writeValueAsString(data) + "}]");
        String response = ExampleApp.await(controller, "postTaskResponses", 30000);
        assertNotNull(name + " got no response", response);
        assertTrue(response, response.contains("\"taskID\":" + taskID));
        return response;
    }

    private static Map<String, Object> metrics(String sampleRate, String... names) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (String name : names) {
            Map<String, String> metric = new HashMap<String, String>();
            metric.put("metric", name);
            if (sampleRate != null) {
                metric.put("sampleRate", sampleRate);
            }
            list.add(metric);
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("metrics", list);
        return data;
    }

    /** Waits for monitoring pushes until each of the given metrics has been sampled; returns the samples. */
    private Map<String, String> awaitSamples(String... names) throws Exception {
        Map<String, String> samples = new HashMap<String, String>();
        long deadline = System.currentTimeMillis() + 30000;
        while (samples.size() < names.length && System.currentTimeMillis() < deadline) {
            String push = ExampleApp.await(controller, "pushTaskData", 5000);
            if (push == null) {
                continue;
            }
            Map<?, ?> body = (Map<?, ?>) mapper.readValue(push, List.class).get(0);
            assertEquals("appActionMonitoring", body.get("pushActionName"));
            Matcher sample = SAMPLE.matcher((String) body.get("pushActionContent"));
            while (sample.find()) {
                samples.put(sample.group(1), sample.group(2));
            }
        }
        for (String name : names) {
            assertTrue(name + " not pushed: " + samples, samples.containsKey(name));
        }
        return samples;
    }

    private static long deviceMemoryBytes() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal:")) {
                return Long.parseLong(line.replaceAll("\\D", "")) * 1024L;
            }
        }
        throw new AssertionError("no MemTotal");
    }

    @Test
    public void monitorSessionPushesAskedMetricsWithDeviceValues() throws Exception {
        launchWithMonitorSession("<Metric metric='MobileBattery' sampleRate='100'/>"
                + "<Metric metric='MobileMemory' sampleRate='100'/><Metric metric='MobileCPU' sampleRate='100'/>");
        Map<String, String> samples = awaitSamples("MobileBattery", "MobileMemory", "MobileCPU");
        assertEquals("42.0", samples.get("MobileBattery"));
        assertEquals(String.valueOf(deviceMemoryBytes() - AVAIL_MEM), samples.get("MobileMemory"));
        float cpu = Float.parseFloat(samples.get("MobileCPU"));
        assertTrue(samples.toString(), cpu >= 0 && cpu <= 100);
    }

    @Test
    public void getDemographicsAnswersDeviceDescription() throws Exception {
        launchMonitorSession();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.25);
        fix.setLongitude(11.5);
        shadowOf(locationManager).simulateLocation(fix);
        String response = task("getDemographics", null);
        assertTrue(response, response.contains("\"releaseName\":\"Version " + Build.VERSION.RELEASE + "\""));
        assertTrue(response, response.contains("\"memory\":\"" + deviceMemoryBytes() + "\""));
        assertTrue(response, response.contains("\"latitude\":\"48.25\""));
    }

    @Test
    public void batterySamplesFollowTheBatteryLevel() throws Exception {
        launchMonitorSession();
        task("startMonitoring", metrics("100", "MobileBattery"));
        assertEquals("42.0", awaitSamples("MobileBattery").get("MobileBattery"));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 17).putExtra(BatteryManager.EXTRA_SCALE, 100));
        String level = null;
        for (long end = System.currentTimeMillis() + 10000; !"17.0".equals(level) && System.currentTimeMillis() < end; ) {
            level = awaitSamples("MobileBattery").get("MobileBattery");
        }
        assertEquals("17.0", level);
    }

    @Test
    public void stopMonitoringStopsThePushes() throws Exception {
        launchMonitorSession();
        task("startMonitoring", metrics("100", "MobileBattery", "MobileMemory"));
        awaitSamples("MobileBattery", "MobileMemory");
        task("stopMonitoring", null);
        // a push sampled before the stop may still be on its way
        ExampleApp.await(controller, "pushTaskData", 1000);
        while (controller.poll("pushTaskData", 0) != null) {
        }
        assertNull(ExampleApp.await(controller, "pushTaskData", 4000));
    }

    /** A pusher sleeps a second between pushes; at a 10 ms rate a second pusher would find samples each time. */
    @Test
    public void secondStartMonitoringKeepsOnePusher() throws Exception {
        launchMonitorSession();
        task("startMonitoring", metrics("10", "MobileBattery"));
        awaitSamples("MobileBattery");
        task("startMonitoring", metrics("10", "MobileBattery"));
        int pushes = 0;
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
            if (ExampleApp.await(controller, "pushTaskData", end - System.currentTimeMillis()) != null) {
                pushes++;
            }
        }
        assertTrue("pushes in 4 s: " + pushes, pushes <= 5);
    }

    @Test
    public void metricWithoutSampleRateKeepsTheSession() throws Exception {
        launchWithMonitorSession("<Metric metric='MobileBattery'/><Metric metric='MobileMemory' sampleRate='100'/>");
        awaitSamples("MobileMemory");
        task("startMonitoring", metrics(null, "MobileBattery"));
    }
}
