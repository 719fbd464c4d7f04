package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.example.ExampleApp;
import com.dalnonex.android.touchtest.example.ExampleWebActivity;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClient;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ControllerStandIn;

/**
 * The hybrid web jobs on the Java side, up to the bridges between the driver and the page.
 * Robolectric's WebView runs no JavaScript: the test answers on the bridges as the page's
 * TouchTest script would (the script itself is tested in Node, src/test/js).
 */
@RunWith(RobolectricTestRunner.class)
public class HybridWebTest {

    private static int sessions;
    private ControllerStandIn controller;
    private ExampleWebActivity activity;
    private ShadowWebView webView;

    @Rule
    public TestName test = new TestName();

    @Before
    public void startSession() throws Exception {
        controller = ExampleApp.startController();
        String task = test.getMethodName().startsWith("recording") ? "Recording" : "Automation";
        activity = ExampleApp.launch(ExampleWebActivity.class, ExampleApp.MARKER
                + ExampleApp.params(controller, "hybrid-" + (++sessions), task)).get();
        webView = shadowOf(activity.webView);
        assertEquals("[{\"taskID\":1}]", ExampleApp.await(controller, "postTaskResponses", 20000));
    }

    @After
    public void endSession() throws Exception {
        ExampleApp.terminate(controller);
    }

    /** Calls a method of a bridge object as page script does; only @JavascriptInterface methods are reachable. */
    private Object callBridge(String name, String method, Object... args) throws Exception {
        Object bridge = webView.getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                assertTrue(name + "." + method, m.isAnnotationPresent(JavascriptInterface.class));
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    @Test
    public void webViewGetsTouchTestClientWhenAppLoadsPage() throws Exception {
        WebViewClient client = webView.getWebViewClient();
        assertTrue(String.valueOf(client), client instanceof TTWebViewClient);
        assertEquals(ExampleWebActivity.PAGE, webView.getLastLoadedUrl());
        assertSame(TTAUTJavaScriptEvaluator.getInstance(), webView.getJavascriptInterface("touchLocatorJavascriptOutputEvaluator"));

        // the device's web view finishes the page: the script is injected, the app's client hears of it once
        client.onPageFinished(activity.webView, ExampleWebActivity.PAGE);
        assertEquals(1, activity.pagesFinished);
        String script = (String) callBridge("javascriptInjector", "getScriptToBeInjected", "window.ttw_autScripts");
        assertEquals(TouchTestDriver.getInstance().getTouchTestJavaScript(), script);
        assertTrue(script.contains("window.TTWAutomation_performOutput = function"));

        // the driver polls the page until its script is ready; the page answers on checkWebViewIsActive
        Matcher poll = Pattern.compile("checkWebViewIsActive.setWebPageLoad\\((\\d+)\\)").matcher("");
        long deadline = System.currentTimeMillis() + 10000;
        while (!poll.reset(String.valueOf(webView.getLastLoadedUrl())).find() && System.currentTimeMillis() < deadline) {
            ExampleApp.idle();
            Thread.sleep(10);
        }
        assertEquals("active", callBridge("checkWebViewIsActive", "setWebPageLoad", Integer.parseInt(poll.group(1))));
        assertTrue(TTAutomation.didWebPageLoad());
    }

    /**
     * Runs a noOp task with one output, answering on the bridges as the page would: its readiness, and
     * the output's command with the given answer. Returns the task's response.
     */
    private String outputAnswered(String command, String arg1, String pageCommand, String answer) throws Exception {
        controller.addTasks("[{\"name\":\"noOp\",\"id\":200,\"data\":{\"params\":{},\"outputs\":[{\"name\":\"out\","
                + "\"errorOnly\":false,\"command\":\"" + command + "\",\"params\":{"
                + (arg1 == null ? "" : "\"arg1\":\"" + arg1 + "\"") + "}}]}}]");
        // The page: each script the driver loads is answered on the bridges while the task's thread waits.
        // Every load is a new String (built per call), so a new load is told by identity.
        Matcher value = Pattern.compile("window\\.top\\.(\\w+)\\.didFinishOutputEvaluation\\('([^']*)'").matcher("");
        String response = null;
        String answered = null;
        long deadline = System.currentTimeMillis() + 60000;
        while (response == null && System.currentTimeMillis() < deadline) {
            ExampleApp.idle();
            String url = webView.getLastLoadedUrl();
            if (url != answered) {
                answered = url;
                if (value.reset(url).find()) { // TTAUTJavaScriptEvaluator.getValue: the page's readiness
                    String page = value.group(2).equals("window.ttr_initialized") ? "true" : "complete";
                    callBridge(value.group(1), "didFinishOutputEvaluation", value.group(2), page);
                } else if (url.contains("TTWAutomation_performOutput('")) { // answered by the script as touchtest.js does
                    JSONObject output = new JSONObject(URLDecoder.decode(url.substring(url.indexOf("('") + 2, url.indexOf("')")), "UTF-8"));
                    if (output.getString("command").equals(pageCommand)
                            && output.getJSONObject("params").getString("arg1").equals(arg1)) {
                        callBridge("touchLocatorJavascriptOutputEvaluator", "didFinishOutputEvaluation", pageCommand, answer);
                    }
                }
            }
            response = controller.poll("postTaskResponses", 10);
        }
        assertNotNull(response);
        assertTrue(response, response.contains("\"taskID\":200"));
        return response;
    }

    @Test
    public void webElementTextOutputCompletesWithAnswerOnBridge() throws Exception {
        String response = outputAnswered("output-webElementText", "id=greeting", "output-elementText", "{\"value\":\"Hello, world\"}");
        assertTrue(response, response.contains("\"value\":\"Hello, world\""));
        assertTrue(response, response.contains("\"totalErrors\":\"0\""));
    }

    @Test
    public void webIsElementPresentTakesABareTrueAnswer() throws Exception {
        String response = outputAnswered("output-webIsElementPresent", "id=greeting", "output-elementPresent", "true");
        assertTrue(response, response.contains("\"value\":\"true\""));
    }

    @Test
    public void webScreenshotWithoutLocatorTakesTheWholeWebView() throws Exception {
        String response = outputAnswered("output-webCaptureScreenshot", null, null, null);
        assertTrue(response, response.contains("\"totalErrors\":\"0\""));
    }

    @Test
    public void recordingPushesWebActionReportedOnBridge() throws Exception {
        controller.addTask("startRecording", 300, null);
        assertTrue(ExampleApp.await(controller, "postTaskResponses", 20000).contains("\"taskID\":300"));

        // the page's script reports what the person typed (touchtest.js, on the input's change)
        assertEquals("added", callBridge("autGetRecordedAction", "addAction",
                "{\"action\":\"type\",\"locator\":\"id=name\",\"value\":\"Ann\"}"));
        String pushed = ExampleApp.await(controller, "pushTaskData", 20000);
        assertNotNull(pushed);
        assertTrue(pushed, pushed.contains("webType") && pushed.contains("id=name") && pushed.contains("Ann"));
    }
}
