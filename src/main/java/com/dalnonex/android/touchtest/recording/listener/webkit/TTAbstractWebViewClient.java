/*
 * Wraps a WebViewClient so that each navigation and error callback is forwarded to an optional
 * wrapped client, and lets a non-UI thread run script in the page and block until the page reports
 * back. The constructor enables JavaScript and registers two bridge objects. The page calls these
 * bridges, which store a result and raise a volatile flag. evaluateJavaScript and
 * performJavaScriptOutput post a javascript: URL on the activity's UI thread. They then poll their
 * flag every 200 ms for up to 10 seconds, read the stored result and clear the flag. Each call
 * blocks its caller for that whole wait.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TTAbstractWebViewClient extends WebViewClient
{
	/**
	 * May be null; every override checks it and falls back to doing nothing or to the base
	 * WebViewClient behaviour.
	 */
	protected WebViewClient originalClient;

	protected WebViewClientCallback callback;

	protected WebView webView;

	/**
	 * Filled in by didFinishEvaluation through setJavaScriptEvaluationResult and read by
	 * evaluateJavaScript once it stops polling.
	 */
	protected String javaScriptEvaluationResult = "";

	/**
	 * Volatile because the bridge callback sets it on one thread while evaluateJavaScript polls it
	 * on another.
	 */
	protected volatile boolean javaScriptEvaluationReceived = false;
	
	/**
	 * Same handshake as the pair above, but owned by performJavaScriptOutput and
	 * didFinishOutputEvaluation.
	 */
	protected String outputJavaScriptEvaluationResult = "";

	protected volatile boolean outputJavaScriptEvaluationReceived = false;

	public TTAbstractWebViewClient(WebView webView, WebViewClientCallback webClientCallback)
	{
		this(webView, null, webClientCallback);
	}
	
	public TTAbstractWebViewClient(WebView webView, WebViewClient originalWebViewClient, WebViewClientCallback clientCallback)
	{
		this.webView = webView;
		originalClient = originalWebViewClient;
		callback = clientCallback;
		// The bridges are reachable from page script only with JavaScript enabled. The second
		// argument is the global name that script uses to call each one back.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new AUTJavaScriptEvaluator(this), "autJavascriptEvaluator");
		webView.addJavascriptInterface(new AUTOutputJavaScriptEvaluator(this), "autJavascriptOutputEvaluator");
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		TTLog.log("shouldOverrideUrlLoading webView [id=" + view.getId() + ", title=" + view.getTitle() + ", url=" + url + "]");

		if (url.startsWith("ttwr://"))
		{
			return true;
		}
		else if (originalClient != null && originalClient instanceof WebViewClient)
		{
			return originalClient.shouldOverrideUrlLoading(view, url);
		}
		else
		{
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// These callbacks never call super, so with no wrapped client they do nothing.
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onPageStarted(view, url, favicon);
		}

	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onLoadResource(view, url);
		}
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onTooManyRedirects(view, cancelMsg, continueMsg);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onFormResubmission(view, dontResend, resend);
		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.doUpdateVisitedHistory(view, url, isReload);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			return originalClient.shouldOverrideKeyEvent(view, event);
		}
		else
		{
			return super.shouldOverrideKeyEvent(view, event);
		}
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onUnhandledKeyEvent(view, event);
		}
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
		if (originalClient != null && originalClient instanceof WebViewClient)
		{
			originalClient.onScaleChanged(view, oldScale, newScale);
		}
	}
	
	protected void runJavaScript(WebView view, String javaScript)
	{
		// Wrapping the code in an immediately invoked function keeps its var declarations out of
		// the page's global scope and allows a top-level return.
		view.loadUrl("javascript:(function(){" + javaScript + "})()");
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave on the single shared result field
	 * and flag.
	 */
	public synchronized String evaluateJavaScript(final String javaScript)
	{
		TTLog.log("Evaluating script: " + javaScript + " on AUT WebView <start>");

		TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Escapes the script for a single-quoted JS literal. Backslashes are doubled first
				// so the backslashes added later stay single: it's becomes it\'s. The reply comes
				// back only through didFinishEvaluation.
				webView.loadUrl("javascript:(function(){TTWRecorder.evaluateJavaScript('aut','" + javaScript.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "');" + "})()");
			}
		});

		String evaluationResult = "";
		int totalSleepTime = 0;
		// The do-while always sleeps at least once, so even an immediate reply costs 200 ms. The
		// limit is 50 sleeps of 200 ms, which is 10000 ms.
		do
		{
			try
			{
				Thread.sleep(200);
				totalSleepTime += 200;
				TTLog.log("Waiting to get a response...");
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		while (!javaScriptEvaluationReceived && totalSleepTime < 10000);

		// The field is read whether or not a reply arrived. After a timeout this is whatever value
		// was stored last.
		evaluationResult = getJavaScriptEvaluationResult();
		
		if(javaScriptEvaluationReceived)
		{
			// Long results are logged as their first and last 100 characters. A 250-character
			// result logs characters 0–99 and 150–249.
			if(evaluationResult.length() > 100)
			{
				TTLog.log("Evaluated script(\"" + javaScript + "\"):\n" + evaluationResult.substring(0, 100) + "\n... ... ...\n" + evaluationResult.substring(evaluationResult.length() - 100));
			}
			else
			{
				TTLog.log("Evaluated script(\"" + javaScript + "\") result: " + evaluationResult);
			}
		}
		else
		{
			TTLog.log("Script evaluation timed out, script: " + javaScript);
		}
		
		TTLog.log("Evaluating script: " + javaScript + " on AUT WebView <end>, evaluationResult: " + evaluationResult);
		
		// Cleared so that the next call waits for a fresh reply instead of returning at once.
		javaScriptEvaluationReceived = false;
		
		return evaluationResult;
	}
	
	/**
	 * Sends an output command to the page and waits up to 10 seconds for its result.
	 */
	public String performJavaScriptOutput(final String javaScript)
	{
		TTLog.log("Performing java script output, script: " + javaScript + " on AUT WebView <start>");

		TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// URL-encoding keeps quotes and newlines from breaking the single-quoted
					// literal, for example ' becomes %27. URLEncoder turns spaces into +, so + is
					// rewritten to %20: "a b" goes to "a+b", then to "a%20b".
					webView.loadUrl("javascript:(function(){TTWAutomation_performOutput('" + URLEncoder.encode(javaScript, "UTF-8").replace("+", "%20") + "');" + "})()");
				}
				catch (UnsupportedEncodingException e)
				{
					// If encoding fails nothing is sent, and the caller waits the full 10 seconds.
					TTLog.log("Error while encoding the message", e);
				}
			}
		});

		String evaluationResult = "";
		int totalSleepTime = 0;
		do
		{
			try
			{
				Thread.sleep(200);
				totalSleepTime += 200;
				TTLog.log("Waiting to get output...");
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		while (!outputJavaScriptEvaluationReceived && totalSleepTime < 10000);

		evaluationResult = getOutputJavaScriptEvaluationResult();
		
		if(outputJavaScriptEvaluationReceived)
		{
			if(evaluationResult.length() > 100)
			{
				TTLog.log("Performed output command(\"" + javaScript + "\"):\n" + evaluationResult.substring(0, 100) + "\n... ... ...\n" + evaluationResult.substring(evaluationResult.length() - 100));
			}
			else
			{
				TTLog.log("Performed output command (\"" + javaScript + "\") result: " + evaluationResult);
			}
		}
		else
		{
			TTLog.log("Script evaluation timed out, script: " + javaScript);
		}
		
		TTLog.log("Performing java script output, script " + javaScript + " on AUT WebView <end>");
		
		String result = "";
		
		// Unlike evaluateJavaScript, a timeout yields an empty result rather than the last stored
		// value.
		if(outputJavaScriptEvaluationReceived)
		{
			result = outputJavaScriptEvaluationResult;
		}
		
		// Cleared so that the next output command waits for its own reply.
		outputJavaScriptEvaluationReceived = false;

		return result;
	}
	
	/**
	 * Sends an action command to the page without waiting for a result.
	 */
	public void performJavaScriptAction(final String javaScript)
	{
		TTLog.log("Performing java script action, script: " + javaScript + " on AUT WebView <start>");

		TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					webView.loadUrl("javascript:(function(){TTWAutomation_performAction('" + URLEncoder.encode(javaScript, "UTF-8").replace("+", "%20") + "');" + "})()");
				}
				catch (UnsupportedEncodingException e)
				{
					TTLog.log("Error while encoding the message", e);
				}
			}
		});
		
		TTLog.log("Performing java script action, script " + javaScript + " on AUT WebView <end>");
	}

	public void setJavaScriptEvaluationResult(String evalResult)
	{
		// The result is written before the volatile flag is set. A poller that sees the flag true
		// is therefore guaranteed to see this result.
		javaScriptEvaluationResult = evalResult;
		javaScriptEvaluationReceived = true;
	}

	public void setOutputJavaScriptEvaluationResult(String evalResult)
	{
		outputJavaScriptEvaluationResult = evalResult;
		outputJavaScriptEvaluationReceived = true;
	}
	
	public String getJavaScriptEvaluationResult()
	{
		return javaScriptEvaluationResult;
	}
	
	public String getOutputJavaScriptEvaluationResult()
	{
		return outputJavaScriptEvaluationResult;
	}

	class AUTJavaScriptEvaluator
	{
		private TTAbstractWebViewClient client;

		public AUTJavaScriptEvaluator(TTAbstractWebViewClient webViewClient)
		{
			client = webViewClient;
		}

		@JavascriptInterface
		public String didFinishEvaluation(String webViewTitle, String javaScript, String evaluationResult)
		{
			TTLog.log("Result of Script evaluation view: " + webViewTitle + ", script: " + javaScript + " = " + evaluationResult);

			client.setJavaScriptEvaluationResult(evaluationResult);
			// Echoes the result back to the calling script.
			return evaluationResult;
		}
	}
	
	/**
	 * Registered as autJavascriptOutputEvaluator; it completes the handshake used by
	 * performJavaScriptOutput.
	 */
	class AUTOutputJavaScriptEvaluator
	{
		private TTAbstractWebViewClient client;

		public AUTOutputJavaScriptEvaluator(TTAbstractWebViewClient webViewClient)
		{
			client = webViewClient;
		}

		@JavascriptInterface
		public String didFinishOutputEvaluation(String command, String evaluationResult)
		{
			TTLog.log("Result of Output evaluation command: " + command + " = " + evaluationResult);

			client.setOutputJavaScriptEvaluationResult(evaluationResult);
			return evaluationResult;
		}
	}
}
