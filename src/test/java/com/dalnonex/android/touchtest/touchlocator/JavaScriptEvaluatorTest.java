package com.dalnonex.android.touchtest.touchlocator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web view's answers to the driver's scripts, given on the bridge as the page's script does. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptEvaluatorTest {

    @Test
    public void lateAnswerOfTimedOutScriptIsNotTakenForTheNext() throws Exception {
        final WebView webView = new WebView(RuntimeEnvironment.getApplication());
        final TTAUTJavaScriptEvaluator evaluator = TTAUTJavaScriptEvaluator.getInstance();
        assertEquals("", evaluator.getValue(webView, "window.ttr_initialized")); // the page does not answer in time

        Thread page = new Thread() {
            public void run() {
                try {
                    // Waits until the second script is in the web view, so the late answer arrives
                    // while that script is pending.
                    while (!String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("document.readyState")) {
                        Thread.sleep(10);
                    }
                    evaluator.didFinishOutputEvaluation("window.ttr_initialized", "true"); // the late answer
                    // This gives the evaluator time to take the stale answer if it would, before
                    // the real one comes.
                    Thread.sleep(200);
                    evaluator.didFinishOutputEvaluation("document.readyState", "complete");
                } catch (InterruptedException e) {
                }
            }
        };
        page.start();
        assertEquals("complete", evaluator.getValue(webView, "document.readyState"));
        page.join();
    }
}
