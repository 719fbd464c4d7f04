package com.dalnonex.android.touchtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnonex.android.touchtest.example.ExampleApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    private ControllerStandIn controller;

    /**
     * Each test gets its own controller, stopped afterwards, so queued tasks and responses do not
     * carry over between tests.
     */
    @Before
    public void startController() throws Exception {
        controller = ExampleApp.startController();
    }

    @After
    public void stopController() {
        controller.stop();
    }

    @Test
    public void launchOpensSessionAndTerminateRelaunchesAgent() throws Exception {
        ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, "start-1", "Automation"));
        // The launch starts a session, which the app acknowledges as task 1.
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));

        controller.addTask("terminate", 7, null);
        String response = ExampleApp.await(controller, "postTaskResponses", 20000);
        assertTrue(response, response.contains("\"taskID\":7"));
        // Waits up to one second for a further response; its content is not checked.
        ExampleApp.await(controller, "postTaskResponses", 1000);
        Intent agent = null;
        // Polls for up to five seconds, idling the app between reads, because the agent may be
        // started after the terminate response.
        for (long end = System.currentTimeMillis() + 5000; agent == null && System.currentTimeMillis() < end; ) {
            ExampleApp.idle();
            agent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(agent);
        assertEquals("touchtestagent://", agent.getDataString());
    }

    @Test
    public void openAppLaunchesUrlWithSessionParameters() throws Exception {
        ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, "open-1", "Automation"));
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));

        Map<String, Object> params = new HashMap<String, Object>();
        // The URL already has a query, so the session parameters must be appended with & after
        // Version=51, as the expected data string shows.
        params.put("url", "touchtestexample://app/??TTD?Version=51");
        params.put("exit", "false");
        controller.addTask("openApp", 5, Collections.singletonMap("params", params));
        Intent opened = null;
        for (long end = System.currentTimeMillis() + 20000; opened == null && System.currentTimeMillis() < end; ) {
            ExampleApp.idle();
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("touchtestexample://app/??TTD?Version=51&SessionID=open-1&Task=Automation&TaskID=5"
                + "&CoordinatorToken=T&CloudTestURL=" + controller.getUrl(), opened.getDataString());
        // Waits briefly for the openApp response without checking it.
        ExampleApp.await(controller, "postTaskResponses", 1000);
    }

    @Test
    public void initiateTaskIsAcknowledgedWithItsOwnID() throws Exception {
        ExampleApp.launch(ExampleApp.MARKER + ExampleApp.params(controller, "initiate-1", "Automation"));
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));

        // The initiate task carries its own session id and task name. It must be acknowledged with
        // its own id 9, not the launch's 1.
        controller.addTasks("[{\"name\":\"initiate\",\"id\":9,\"sessionID\":\"initiate-2\",\"data\":\"Monitor\"}]");
        assertEquals("[{\"taskID\":9}]", ExampleApp.await(controller, "postTaskResponses", 20000));
        ExampleApp.terminate(controller);
    }

    @Test
    public void launchesThatStartNoSession() throws Exception {
        String params = ExampleApp.params(controller, "nostart-1", "Automation");
        // Three launches that must not start a session: Version=50, a URL without the marker, and
        // one without SessionID.
        ExampleApp.launch(ExampleApp.MARKER + params.replace("Version=51", "Version=50"));
        ExampleApp.launch("touchtestexample://app/?" + params);
        ExampleApp.launch(ExampleApp.MARKER + params.replace("SessionID=nostart-1&", ""));
        // No response within two seconds and no bound service show that no session began.
        assertNull(ExampleApp.await(controller, "postTaskResponses", 2000));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
