package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalnonex.android.touchtest.R;
import com.dalnonex.android.touchtest.example.ExampleActivity;
import com.dalnonex.android.touchtest.example.ExampleApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

    private static int sessions;
    private ControllerStandIn controller;
    private ExampleActivity activity;
    private long taskID = 100;

    @Before
    public void startSession() throws Exception {
        controller = ExampleApp.startController();
        activity = ExampleApp.launch(ExampleApp.MARKER
                + ExampleApp.params(controller, "automation-" + (++sessions), "Automation")).get();
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));
    }

    @After
    public void endSession() throws Exception {
        ExampleApp.terminate(controller);
    }

    private String act(String name, String... args) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < args.length; i++) {
            params.put("arg" + (i + 1), args[i]);
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("params", params);
        controller.addTask(name, ++taskID, data);
        String response = ExampleApp.await(controller, "postTaskResponses", 60000);
        assertTrue(response, response.contains("\"taskID\":" + taskID));
        return response;
    }

    @Test
    public void tapOnButtonFoundById() throws Exception {
        String response = act("tap", "id=okButton");
        assertTrue(response, response.contains("\"totalErrors\":\"0\""));
        assertEquals("Tapped", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }
}
