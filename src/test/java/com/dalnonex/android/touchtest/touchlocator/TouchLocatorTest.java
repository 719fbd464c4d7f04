package com.dalnonex.android.touchtest.touchlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.R;
import com.dalnonex.android.touchtest.example.ExampleActivity;
import com.dalnonex.android.touchtest.example.ExampleApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.HashMap;
import java.util.Map;

import standin.ControllerStandIn;

/**
 * The touch locator while recording: the controller enables the overlay, the person touches an
 * element through it and chooses Use in the popover, and the element's locators are pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchLocatorTest {

    /**
     * Static because JUnit makes a new instance per test; each test gets its own session name, as
     * in locator-1 and locator-2.
     */
    private static int sessions;
    private ControllerStandIn controller;
    private ExampleActivity activity;
    /**
     * Starts above task 1, which the app's first response names, so each later response can be
     * matched to its own task.
     */
    private long taskID = 300;

    @Before
    public void startRecording() throws Exception {
        controller = ExampleApp.startController();
        activity = ExampleApp.launch(ExampleApp.MARKER
                + ExampleApp.params(controller, "locator-" + (++sessions), "Recording")).get();
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));
        controller.addTask("startRecording", ++taskID, null);
        assertTrue(ExampleApp.await(controller, "postTaskResponses", 20000).contains("\"taskID\":" + taskID));
    }

    @After
    public void endSession() throws Exception {
        ExampleApp.terminate(controller);
    }

    /**
     * The uid and supplementName set here must come back unchanged in the pushed action.
     */
    private void locator(String cmd, String validation, String captureMode) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cmd", cmd);
        params.put("action", "");
        params.put("output", "");
        params.put("validation", validation);
        params.put("uid", "u7");
        params.put("supplementName", "okCheck");
        params.put("captureMode", captureMode);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("params", params);
        controller.addTask("touchTestLocator", ++taskID, data);
        String response = ExampleApp.await(controller, "postTaskResponses", 20000);
        // The next response must be for this task; a response for another task fails here.
        assertTrue(response, response.contains("\"taskID\":" + taskID));
    }

    /** The shown view of the given class in the windows on the screen, or null. */
    private static View window(Class<?> type) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = find(window, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            // A matching view that is not shown counts as no match, so a closed overlay still
            // attached gives null.
            return view.isShown() ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A person's tap at the centre of the view, delivered by the device to the top window. */
    private static void touch(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Injected events reach the top window as on a device, so the overlay, not the button,
        // gets the tap.
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ExampleApp.idle();
    }

    /** A person's press at one point, moved to another and lifted after the given time. */
    private static void press(float x, float y, float toX, float toY, long millis) {
        long now = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ExampleApp.idle();
        // The move comes at half the time and the lift at the full time; for 600 ms, at 300 and
        // 600 ms after the down.
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now + millis / 2, MotionEvent.ACTION_MOVE, toX, toY, 0));
        ExampleApp.idle();
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, toX, toY, 0));
        ExampleApp.idle();
    }

    /** Touches the example's Button through the overlay and waits until the popover lists its locators. */
    private TTTouchLocatorPopover.TTTouchLocatorRootView pickOkButton() throws Exception {
        assertNotNull("overlay shown", window(TTTouchLocatorView.class));
        touch(activity.findViewById(R.id.okButton));
        TTTouchLocatorPopover.TTTouchLocatorRootView popover =
                (TTTouchLocatorPopover.TTTouchLocatorRootView) window(TTTouchLocatorPopover.TTTouchLocatorRootView.class);
        assertNotNull("popover shown", popover);
        // These child indices follow the popover's layout: child 1 wraps the list and child 0
        // holds the Use button at index 1.
        ListView list = (ListView) ((ViewGroup) popover.getChildAt(1)).getChildAt(0);
        // The locators fill in later; the first item holding "=" shows they have arrived. The wait
        // gives up after 20 seconds.
        for (long deadline = System.currentTimeMillis() + 20000;
                System.currentTimeMillis() < deadline && !list.getAdapter().getItem(0).toString().contains("="); ) {
            ExampleApp.idle();
        }
        String listed = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed += list.getAdapter().getItem(i) + "\n";
        }
        // The trailing newline makes the match exact, so a longer id such as okButton2 does not
        // pass.
        assertTrue(listed, listed.contains("id=okButton\n"));
        return popover;
    }

    private static void use(TTTouchLocatorPopover.TTTouchLocatorRootView popover) {
        touch(((ViewGroup) popover.getChildAt(0)).getChildAt(1));
    }

    /**
     * The recorded action of the given name among the controller's pushes, or null when none comes in
     * the time (the recording also pushes the app's view changes).
     */
    private JSONObject pushed(String name, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Each wait gets only the time left. View-change pushes are skipped until the named action
        // comes, or null ends the loop.
        for (String body; (body = ExampleApp.await(controller, "pushTaskData", deadline - System.currentTimeMillis())) != null; ) {
            JSONArray pushes = new JSONArray(body);
            for (int i = 0; i < pushes.length(); i++) {
                // pushActionContent is a JSON string holding an array whose first element is the
                // action.
                JSONObject action = new JSONArray(pushes.getJSONObject(i).getString("pushActionContent")).getJSONObject(0);
                if (action.getString("action").equals(name)) {
                    return action;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedButtonComesBackAsLocatorResults() throws Exception {
        locator("enable", "", "");
        use(pickOkButton());

        JSONObject action = pushed("locatorResults", 20000);
        assertNotNull("locatorResults pushed", action);
        // The action's locators field is itself a JSON string wrapping a locators object.
        JSONObject locators = new JSONObject(action.getString("locators"));
        assertEquals(action.toString(), "okButton", locators.getJSONObject("locators").getString("id"));
        assertEquals("u7", action.getString("uid"));
        assertEquals("okCheck", action.getString("supplementName"));
        assertNull("overlay closed", window(TTTouchLocatorView.class));
        assertFalse(TTTouchLocator.isEnabled());
        // A status other than Ready would mean the tap went through to the button.
        assertEquals("the overlay took the touch", "Ready", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void pickWithScreenshotValidationPushesTheButtonsCapture() throws Exception {
        locator("enable", "captureScreenshot", "viewOnly");
        use(pickOkButton());

        JSONObject action = pushed("output-captureScreenshot", 20000);
        assertNotNull("capture pushed", action);
        assertEquals("okButton", new JSONObject(action.getString("locators")).getJSONObject("locators").getString("id"));
        assertEquals("u7", action.getString("uid"));
        byte[] jpeg = Base64.decode(action.getString("screenshot"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View button = activity.findViewById(R.id.okButton);
        // In viewOnly mode the capture is the button alone, at its own size in pixels.
        assertEquals(button.getWidth(), image.getWidth());
        assertEquals(button.getHeight(), image.getHeight());
        assertNull("overlay closed", window(TTTouchLocatorView.class));
    }

    @Test
    public void disableClosesTheOverlayWithoutAPush() throws Exception {
        locator("enable", "", "");
        assertNotNull("overlay shown", window(TTTouchLocatorView.class));
        locator("disable", "", "");
        assertNull("overlay closed", window(TTTouchLocatorView.class));
        assertFalse(TTTouchLocator.isEnabled());
        assertNull(pushed("locatorResults", 3000));
    }

    @Test
    public void frameDraggedAfterResizeStaysUnderTheFinger() throws Exception {
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        window.gravity = Gravity.TOP; // the app's window starts below the screen's top
        // The window now starts 100 pixels down, so screen and window coordinates differ by 100. A
        // frame placed in one but read in the other would be off by that much.
        window.y = 100;
        window.height = 270;
        activity.getWindow().setAttributes(window);
        ExampleApp.idle();
        locator("enable", "captureScreenshot", "viewOnly");
        pickOkButton();
        View button = activity.findViewById(R.id.okButton);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        int w = button.getWidth();
        int h = button.getHeight();

        press(at[0] + w / 2, at[1] + h / 2, at[0] + w / 2, at[1] + h / 2, 600); // long press: the frame's handles show
        // The corner moves 100 right and 30 down, so the frame becomes w + 100 by h + 30.
        press(at[0] + w, at[1] + h, at[0] + w + 100, at[1] + h + 30, 100); // the bottom right handle pulled out
        // Grabs the centre of the enlarged frame. For w = 200 and h = 50, that is at + (150, 40),
        // moved to at + (160, 50).
        press(at[0] + (w + 100) / 2, at[1] + (h + 30) / 2, at[0] + (w + 100) / 2 + 10, at[1] + (h + 30) / 2 + 10, 100); // the frame dragged

        // The frame is the overlay's first child.
        View frame = ((ViewGroup) window(TTTouchLocatorView.class)).getChildAt(0);
        int[] frameAt = new int[2];
        frame.getLocationOnScreen(frameAt);
        // The frame must move by exactly the drag, 10 each way, and keep the resized width.
        assertEquals(at[0] + 10, frameAt[0]);
        assertEquals(at[1] + 10, frameAt[1]);
        assertEquals(w + 100, frame.getWidth());
    }
}
