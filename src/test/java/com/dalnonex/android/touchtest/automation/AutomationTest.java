package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnonex.android.touchtest.R;
import com.dalnonex.android.touchtest.example.ExampleActivity;
import com.dalnonex.android.touchtest.example.ExampleApp;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ControllerStandIn;

/**
 * Automation actions sent through the controller stand-in and played on the example app. The screen is
 * tall enough for the whole example, as a phone's; while a test waits, the app's clock follows the real one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class AutomationTest {

    /** The session's WaitTimeout launch parameter, in milliseconds. */
    private static final int WAIT_TIMEOUT = 2000;

    private static int sessions;
    private ControllerStandIn controller;
    private ExampleActivity activity;
    private long taskID = 100;

    @Before
    public void startSession() throws Exception {
        controller = ExampleApp.startController();
        activity = ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, "automation-" + (++sessions),
                "Automation") + "&WaitTimeout=" + WAIT_TIMEOUT).get();
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));
    }

    @After
    public void endSession() throws Exception {
        ExampleApp.terminate(controller);
    }

    /** Sends an automation task and returns the "data" of its response, the app running meanwhile. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> act(String name, String... args) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < args.length; i++) {
            params.put("arg" + (i + 1), args[i]);
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("params", params);
        controller.addTask(name, ++taskID, data);
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            ExampleApp.run(10);
            String response = controller.poll("postTaskResponses", 0);
            if (response != null) {
                Map<String, Object> posted = (Map<String, Object>) new ObjectMapper().readValue(response, List.class).get(0);
                assertEquals(response, taskID, ((Number) posted.get("taskID")).longValue());
                return (Map<String, Object>) posted.get("data");
            }
        }
        throw new AssertionError("no response to " + name);
    }

    private static void assertNoErrors(Map<String, Object> response) {
        assertEquals(String.valueOf(response), "0", response.get("totalErrors"));
        assertEquals(String.valueOf(response), "0", response.get("fatalErrors"));
        assertFalse(String.valueOf(response), response.containsKey("error"));
    }

    @SuppressWarnings("unchecked")
    private static void assertFatalError(Map<String, Object> response, String message) {
        assertEquals(String.valueOf(response), "1", response.get("totalErrors"));
        assertEquals(String.valueOf(response), "1", response.get("fatalErrors"));
        Map<String, Object> error = (Map<String, Object>) response.get("error");
        assertEquals("true", error.get("fatal"));
        assertEquals(message, error.get("message"));
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void tapOnButtonFoundById() throws Exception {
        assertNoErrors(act("tap", "id=okButton"));
        assertEquals("Tapped", status());
    }

    @Test
    public void doubleTapClicksTheButtonTwice() throws Exception {
        final int[] clicks = new int[1];
        activity.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        assertNoErrors(act("doubleTap", "id=okButton"));
        assertEquals(2, clicks[0]);
    }

    @Test
    public void longPressHoldsForTheLongPressTimeout() throws Exception {
        final long[] downUp = new long[2];
        final boolean[] longClicked = new boolean[1];
        View button = activity.findViewById(R.id.okButton);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downUp[0] = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    downUp[1] = System.currentTimeMillis();
                }
                return false;
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClicked[0] = true;
                return true;
            }
        });
        assertNoErrors(act("longPress", "id=okButton"));
        assertTrue(longClicked[0]);
        assertEquals("Ready", status());
        long held = downUp[1] - downUp[0];
        assertTrue("held " + held + " ms", held >= ViewConfiguration.getLongPressTimeout() && held < 5000);
    }

    @Test
    public void swipeRightDragsTheSlider() throws Exception {
        assertNoErrors(act("swipe", "id=volumeBar", "right"));
        assertTrue(((SeekBar) activity.findViewById(R.id.volumeBar)).getProgress() > 50);
    }

    @Test
    public void panScrollsTheScrollView() throws Exception {
        assertNoErrors(act("pan", "id=notesScroll", "0,-100"));
        ExampleApp.run(1000);
        assertTrue(activity.findViewById(R.id.notesScroll).getScrollY() > 0);
    }

    @Test
    public void pinchPutsBothFingersOnAnElementBelowTheTop() throws Exception {
        final int[] fingersDown = new int[1];
        activity.findViewById(R.id.itemList).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    fingersDown[0]++;
                }
                return false;
            }
        });
        assertNoErrors(act("pinch", "id=itemList", "2.0"));
        assertEquals(2, fingersDown[0]);
    }

    @Test
    public void typeSetsTheEditTextsText() throws Exception {
        assertNoErrors(act("type", "id=nameField", "Ada"));
        assertEquals("Ada", ((EditText) activity.findViewById(R.id.nameField)).getText().toString());
    }

    @Test
    public void keyPressTypesIntoTheFocusedField() throws Exception {
        assertNoErrors(act("tap", "id=nameField"));
        assertNoErrors(act("keyPress", "Z"));
        assertEquals("Z", ((EditText) activity.findViewById(R.id.nameField)).getText().toString());
    }

    @Test
    public void keyboardReturnSendsTheEditorAction() throws Exception {
        final int[] action = { -1 };
        ((EditText) activity.findViewById(R.id.nameField)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                action[0] = actionId;
                return true;
            }
        });
        assertNoErrors(act("keyboardReturn", "id=nameField", "6"));
        assertEquals(6, action[0]);
    }

    @Test
    public void scrollMovesTheList() throws Exception {
        assertNoErrors(act("scroll", "id=itemList", "300.0"));
        ExampleApp.run(2000);
        ListView list = (ListView) activity.findViewById(R.id.itemList);
        assertTrue(String.valueOf(list.getFirstVisiblePosition()), list.getFirstVisiblePosition() > 0);
    }

    @Test
    public void scrollMovesTheScrollView() throws Exception {
        assertNoErrors(act("scroll", "id=notesScroll", "120.0"));
        ExampleApp.run(1000);
        assertEquals(120, activity.findViewById(R.id.notesScroll).getScrollY());
    }

    @Test
    public void scrollToVisibleBringsAnOffScreenRowIntoView() throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.itemList);
        assertTrue(list.getLastVisiblePosition() < 30);
        assertNoErrors(act("scrollToVisible", "id=itemList", "text=Item 30", "scrollDown"));
        ExampleApp.run(1000);
        assertTrue(list.getFirstVisiblePosition() <= 30 && 30 <= list.getLastVisiblePosition());
    }

    @Test
    public void scrollToVisibleWithoutDirectionScrollsDownFromTheTop() throws Exception {
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.notesScroll);
        LinearLayout notes = new LinearLayout(activity);
        notes.setOrientation(LinearLayout.VERTICAL);
        TextView top = new TextView(activity);
        top.setMinHeight(400);
        notes.addView(top);
        TextView bottom = new TextView(activity);
        bottom.setText("Last note");
        notes.addView(bottom);
        scroll.removeAllViews();
        scroll.addView(notes);
        ExampleApp.run(100);
        assertNoErrors(act("scrollToVisible", "id=notesScroll", "text=Last note", ""));
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test
    public void scrollToAPositionTheGalleryCannotReachFails() throws Exception {
        Gallery gallery = new Gallery(activity);
        gallery.setId(4242);
        gallery.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "A", "B" }));
        ((ViewGroup) activity.findViewById(R.id.status).getParent()).addView(gallery, 0);
        ExampleApp.run(100);
        assertEquals("1", act("scroll", "id=4242", "-1").get("totalErrors"));
    }

    @Test
    public void setSwitchChecksTheCheckBox() throws Exception {
        assertNoErrors(act("setSwitch", "id=agreeBox", "on"));
        assertTrue(((CheckBox) activity.findViewById(R.id.agreeBox)).isChecked());
    }

    @Test
    public void setSliderSetsTheSeekBarsProgress() throws Exception {
        assertNoErrors(act("setSlider", "id=volumeBar", "40"));
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.volumeBar)).getProgress());
    }

    @Test
    public void backFinishesTheActivity() throws Exception {
        assertNoErrors(act("back"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationActionsSetTheRequestedOrientation() throws Exception {
        assertNoErrors(act("landscapeLeft"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertNoErrors(act("portrait"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNoErrors(act("setOrientation", "landscapeRight"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void resetAppStateClearsTheSharedPreferences() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().putString("name", "Ada").commit();
        assertNoErrors(act("resetAppState"));
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void noOpLeavesTheAppAsItIs() throws Exception {
        assertNoErrors(act("noOp"));
        assertEquals("Ready", status());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void locatorMatchingNothingFailsAfterTheWaitTimeout() throws Exception {
        Map<String, Object> response = act("tap", "id=noSuchView");
        assertFatalError(response, "The locator \"id=noSuchView\" did not match any elements.");
        Map<?, ?> statistics = (Map<?, ?>) response.get("statistics");
        assertTrue(String.valueOf(statistics), Long.parseLong((String) statistics.get("actionTime")) >= WAIT_TIMEOUT);
        assertEquals("Ready", status());
        assertNoErrors(act("tap", "id=okButton"));
        assertEquals("Tapped", status());
    }

    @Test
    public void locatorIndexBeyondTheMatchesFindsNothing() throws Exception {
        assertFatalError(act("tap", "id=okButton[1]"), "The locator \"id=okButton[1]\" did not match any elements.");
        assertEquals("Ready", status());
    }

    @Test
    public void unknownCommandIsNotRecognized() throws Exception {
        assertFatalError(act("fly", "id=okButton"), "The command \"fly\" is not recognized.");
        assertNoErrors(act("tap", "id=okButton"));
        assertEquals("Tapped", status());
    }
}
