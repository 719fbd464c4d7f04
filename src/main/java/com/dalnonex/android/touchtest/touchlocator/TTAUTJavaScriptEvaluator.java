/*
 * Runs JavaScript inside a WebView by loading a javascript: URL, then blocks the caller for up to
 * one second until the page reports back through proxyDidFinishOutputEvaluation. performAction,
 * getOutput and getValue each build a script and hand it to execute. execute records the script,
 * clears the result and arms a one-count latch before loading the URL. The callback stores its
 * result and releases the latch only when the reported command appears in the recorded script;
 * waitForResult then returns that result, or an empty string after a timeout. All this state lives
 * in one shared instance.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.webkit.AbstractTTAUTJavaScriptEvaluator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TTAUTJavaScriptEvaluator extends AbstractTTAUTJavaScriptEvaluator {

	private CountDownLatch latch;
	private String result = null;
	private String script = null;
	private Handler handler = new Handler();
	/**
	 * Shared by every caller, so the latch, result and script fields describe only the most recent
	 * execute.
	 */
	private static TTAUTJavaScriptEvaluator instance = new TTAUTJavaScriptEvaluator();

	public static TTAUTJavaScriptEvaluator getInstance() {
		return instance;
	}

	public String performAction(WebView webView, String dom) {
		String jsURL = "";
		try {

			// The completion call is appended inside the same function, so it runs after the
			// action call returns; its command 'action' occurs in this script, which lets the
			// callback match it.
			jsURL = new StringBuilder("javascript:(function(){")
					.append("TTWAutomation_performAction")
					.append("('")
					.append(URLEncoder.encode(dom, "UTF-8").replace("+", "%20")) // spaces as %20 rather than +
					.append("');")
					.append("window.top.touchLocatorJavascriptOutputEvaluator.didFinishOutputEvaluation('action', 'true')")
					.append("})()")
					.toString();

		} catch (UnsupportedEncodingException e) {
			TTLog.log("Fatal, error while encoding the message", e);
			return null;
		}
		return execute(webView, jsURL);
	}

	public synchronized String getOutput(WebView webView, String dom) {
		String jsURL = "";
		try {

			// No completion call is appended, so execute waits for the page to report a command
			// contained in this script, or gives up after one second with an empty result.
			jsURL = new StringBuilder("javascript:(function(){")
					.append("TTWAutomation_performOutput")
					.append("('")
					.append(URLEncoder.encode(dom, "UTF-8").replace("+", "%20")) // spaces as %20 rather than +
					.append("');")
					.append("}")
					.append(")()")
					.toString();

		} catch (UnsupportedEncodingException e) {
			TTLog.log("Fatal, error while encoding the message", e);
			return null;
		}
		return execute(webView, jsURL);
	}

	public synchronized String getValue(WebView webView, String value) {
		// value is inserted unencoded twice, once as a quoted command name and once as an
		// expression; for document.title the script calls
		// didFinishOutputEvaluation('document.title', document.title), and that command text
		// matches this script.
		String jsURL = new StringBuilder(
				"javascript:window.top.touchLocatorJavascriptOutputEvaluator.didFinishOutputEvaluation('")
				.append(value).append("', ").append(value).append(")")
				.toString();
		return execute(webView, jsURL);
	}

	public synchronized String execute(final WebView webView, final String jsURL) {
		// State is armed before the URL is loaded, so a callback arriving straight away finds the
		// latch and the new script.
		this.latch = new CountDownLatch(1);
		this.result = "";
		this.script = jsURL;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(jsURL);
			}
		};

		// Off the main thread the load is posted through the handler created with the instance; on
		// the main thread it runs at once, before the wait starts.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(runnable);
		} else {
			runnable.run();
		}

		return waitForResult();
	}

	@Override
	public void proxyDidFinishOutputEvaluation(String javaScriptCommand, String result) {
		TTLog.debug(new StringBuilder("Result of AUT_JS evaluation command: ")
				.append(javaScriptCommand)
				.append(" = ")
				.append(result)
				.toString());

		// A callback whose command is not part of the current script, or that arrives after the
		// wait ended, is only logged.
		if (this.latch != null && this.script.contains(javaScriptCommand)) {
			this.result = result;
			this.latch.countDown();
			TTLog.debug("Result of AUT_JS, notifying owner");
		} else {
			TTLog.debug("Result of AUT_JS, owner is gone");
		}
	}

	private String waitForResult() {
		if (this.latch != null) {
			try {
				TTLog.debug("Waiting AUT_JS result...");
				// The boolean from await is ignored, so on timeout result is still the empty
				// string set by execute; clearing the latch makes later callbacks count as late.
				this.latch.await(1000L, TimeUnit.MILLISECONDS);
				this.latch = null;
			} catch (InterruptedException e) {
				TTLog.log("Caught AUT_JS Exception: ", e);
				// On interrupt the latch is left in place and the current result, usually empty,
				// is returned.
				return result;
			}
		}

		TTLog.debug(new StringBuilder("Got Result of AUT_JS : ").append(result)
				.toString());
		return result;
	}

}
