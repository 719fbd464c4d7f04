package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.dalnonex.android.touchtest.R;
import com.dalnonex.android.touchtest.example.ExampleActivity;
import com.dalnonex.android.touchtest.example.ExampleApp;
import com.dalnonex.android.touchtest.example.ExampleTouchTestApi;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.ControllerStandIn;

/** Outputs, waits and screenshots that the controller asks for around an action. */
@RunWith(RobolectricTestRunner.class)
public class AutomationOutputTest {

    /**
     * A static counter gives each test a fresh session id: outputs-1, outputs-2, and so on.
     */
    private static int sessions;
    private ControllerStandIn controller;
    private ExampleActivity activity;
    /**
     * Task ids start above the launch's task 1; each act() uses the next one.
     */
    private long taskID = 100;
    private int savedWaitTimeout;

    @Before
    public void startSession() throws Exception {
        // The session's WaitTimeout is kept by the driver for the process; it is put back after each test.
        savedWaitTimeout = TTAbstractAutomationTaskHandler.getWaitTimeout();
        controller = ExampleApp.startController();
        activity = ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, "outputs-" + (++sessions),
                "Automation") + "&WaitTimeout=2000").get();
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));
        // Hooks recorded during launch are cleared, so only the tested action's hooks are checked.
        ExampleTouchTestApi.hooks.clear();
    }

    @After
    public void endSession() throws Exception {
        ExampleApp.terminate(controller);
        // Building a handler with the saved WaitTimeout restores the value kept for the process.
        new TTAutomationTaskHandler(Collections.singletonMap("WaitTimeout", Integer.toString(savedWaitTimeout)));
    }

    /** An output or wait step as the controller sends it. */
    private static Map<String, Object> step(String command, String... args) {
        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < args.length; i++) {
            // Arguments are keyed arg1, arg2, and so on, in the order given.
            params.put("arg" + (i + 1), args[i]);
        }
        Map<String, Object> step = new HashMap<String, Object>();
        step.put("name", command);
        step.put("command", command);
        step.put("errorOnly", false);
        step.put("disabled", false);
        step.put("negate", false);
        step.put("failureAction", "record-only");
        step.put("params", params);
        return step;
    }

    /** Sends an action with steps under the given key (outputs, preActionWaits, postActionWaits); returns its response. */
    private JSONObject act(String name, String locator, String key, Map<String, Object>... steps) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("params", Collections.singletonMap("arg1", locator));
        data.put(key, Arrays.asList(steps));
        controller.addTask(name, ++taskID, data);
        // Allows up to 60 seconds, since the waits inside the action may run their full timeout.
        String response = ExampleApp.await(controller, "postTaskResponses", 60000);
        JSONObject answer = new JSONArray(response).getJSONObject(0);
        // The response must belong to this task, not to an earlier one.
        assertEquals(response, taskID, answer.getLong("taskID"));
        return answer.getJSONObject("data");
    }

    private static String value(JSONObject response, String key, int index) throws Exception {
        return response.getJSONArray(key).getJSONObject(index).getString("value");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void elementText() throws Exception {
        // noOp with an empty locator runs only the outputs.
        JSONObject response = act("noOp", "", "outputs", step("output-elementText", "id=status"));
        assertEquals("0", response.getString("totalErrors"));
        assertEquals(text(R.id.status), value(response, "outputs", 0));
        assertEquals("Ready", value(response, "outputs", 0));
    }

    @Test
    public void elementCount() throws Exception {
        // The screen is expected to have exactly one Button. A missing id counts 0.
        JSONObject response = act("noOp", "", "outputs", step("output-elementCount", "classname=android.widget.Button"),
                step("output-elementCount", "id=noSuchView"));
        assertEquals("1", value(response, "outputs", 0));
        assertEquals("0", value(response, "outputs", 1));
    }

    @Test
    public void elementPresenceAndVisibility() throws Exception {
        // INVISIBLE keeps the view present but not visible.
        activity.findViewById(R.id.agreeBox).setVisibility(View.INVISIBLE);
        JSONObject response = act("noOp", "", "outputs", step("output-isElementPresent", "id=okButton"),
                step("output-isElementPresent", "id=noSuchView"), step("output-isElementVisible", "id=okButton"),
                step("output-isElementVisible", "id=agreeBox"));
        assertEquals("0", response.getString("totalErrors"));
        assertEquals("true", value(response, "outputs", 0));
        assertEquals("false", value(response, "outputs", 1));
        assertEquals("true", value(response, "outputs", 2));
        assertEquals("false", value(response, "outputs", 3));
    }

    @Test
    public void viewHierarchyNamesTheWidgets() throws Exception {
        String hierarchy = value(act("noOp", "", "outputs", step("output-viewHierarchy", "")), "outputs", 0);
        for (String widget : new String[] {"TextView", "Button", "EditText", "CheckBox", "SeekBar", "ListView"}) {
            assertTrue(hierarchy, hierarchy.contains("<android.widget." + widget + ": "));
        }
        assertTrue(hierarchy, hierarchy.contains("app:id/okButton"));
    }

    @Test
    public void deviceModelAndOperatingSystemVersion() throws Exception {
        JSONObject response = act("noOp", "", "outputs", step("output-deviceModel", ""),
                step("output-operatingSystemVersion", ""));
        // The model is prefixed with the manufacturer unless it already starts with it.
        String model = Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
        assertEquals(model, value(response, "outputs", 0));
        assertEquals(Build.VERSION.RELEASE, value(response, "outputs", 1));
    }

    @Test
    public void appInternalValueFromTheAppsTouchTestApi() throws Exception {
        ((TextView) activity.findViewById(R.id.status)).setText("Busy");
        JSONObject response = act("noOp", "", "outputs", step("output-appInternalValue", "status"));
        assertEquals("Busy", value(response, "outputs", 0));
    }

    @Test
    public void waitForTimeDelay() throws Exception {
        long start = System.currentTimeMillis();
        // A 300 ms pre-action wait must really delay the task and report time 300 without an
        // error.
        JSONObject response = act("noOp", "", "preActionWaits", step("wait-forTimeDelay", "300"));
        assertTrue(System.currentTimeMillis() - start >= 300);
        JSONObject wait = response.getJSONArray("preActionWaits").getJSONObject(0);
        assertEquals("300", wait.getString("time"));
        assertFalse(wait.toString(), wait.has("error"));
        assertEquals("0", response.getString("totalErrors"));
    }

    @Test
    public void waitForTextThatTheActionSets() throws Exception {
        // The wait runs after the tap, which sets status to Tapped.
        JSONObject response = act("tap", "id=okButton", "postActionWaits",
                step("output-elementText", "id=status", "exact:Tapped"));
        JSONObject wait = response.getJSONArray("postActionWaits").getJSONObject(0);
        assertFalse(wait.toString(), wait.has("error"));
        assertEquals("0", response.getString("totalErrors"));
        assertEquals("Tapped", text(R.id.status));
    }

    @Test
    public void waitForTextThatNeverComesTimesOut() throws Exception {
        // noOp leaves status at Ready, so the wait runs past the 2000 ms WaitTimeout and fails.
        JSONObject response = act("noOp", "", "postActionWaits",
                step("output-elementText", "id=status", "exact:Tapped"));
        JSONObject wait = response.getJSONArray("postActionWaits").getJSONObject(0);
        assertEquals("AutomationWaitTimeExceeded", wait.getJSONObject("error").getString("message"));
        assertEquals("Tapped", wait.getJSONObject("expectedValue").getString("value"));
        assertEquals("Ready", wait.getJSONObject("observedValue").getString("value"));
        assertTrue(Long.parseLong(wait.getString("time")) > 2000);
        assertEquals("1", response.getString("totalErrors"));
    }

    private static Bitmap image(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void screenshotOfTheScreen() throws Exception {
        Bitmap image = image(value(act("noOp", "", "outputs", step("output-captureScreenshot", "")), "outputs", 0));
        View screen = activity.getWindow().getDecorView();
        // A capture without a locator must match the decor view's size.
        assertEquals(screen.getWidth(), image.getWidth());
        assertEquals(screen.getHeight(), image.getHeight());
    }

    @Test
    public void screenshotOfAnElementRunsTheAppsHooks() throws Exception {
        Bitmap image = image(value(act("noOp", "", "outputs", step("output-captureScreenshot", "id=okButton")),
                "outputs", 0));
        View button = activity.findViewById(R.id.okButton);
        assertEquals(button.getWidth(), image.getWidth());
        assertEquals(button.getHeight(), image.getHeight());
        // The app's hooks run once before and once after the element capture, in that order.
        assertEquals(Arrays.asList("before:okButton", "after:okButton"), ExampleTouchTestApi.hooks);
    }

    @Test
    public void outputOnMissingElementRecordsItsErrorAndTheActionSucceeds() throws Exception {
        // A missing element fails only its own output. The error is non-fatal and counted in
        // totalErrors, and the tap and later outputs still run.
        JSONObject response = act("tap", "id=okButton", "outputs", step("output-elementText", "id=noSuchView"),
                step("output-elementText", "id=status"));
        JSONObject output = response.getJSONArray("outputs").getJSONObject(0);
        assertEquals("false", output.getJSONObject("error").getString("fatal"));
        assertEquals("The locator \"id=noSuchView\" did not match any elements.",
                output.getJSONObject("error").getString("message"));
        assertEquals("Tapped", value(response, "outputs", 1));
        assertEquals("1", response.getString("totalErrors"));
        assertEquals("0", response.getString("fatalErrors"));
        assertFalse(response.toString(), response.has("error"));
        assertEquals("Tapped", text(R.id.status));
    }
}
