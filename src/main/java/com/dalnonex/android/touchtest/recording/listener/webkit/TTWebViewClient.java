/*
 * Adds recording and automation on top of the forwarding client. The constructor registers four
 * more bridges and asks the driver to inject script. onPageFinished hands the page to the driver's
 * notifyMe if the driver has no script yet. Otherwise it injects the driver's script (except on
 * about:blank) and registers this client with watch. When recording, it then adds a
 * waitForWebPageToLoad action. When not recording, it starts a thread that asks the page, every
 * 100 ms for up to 30 s, to report the load through setWebPageLoad. A finally block passes
 * onPageFinished to the wrapped client and the callback on every path, including early return and
 * exceptions.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

public class TTWebViewClient extends TTAbstractWebViewClient
{
	public TTWebViewClient(WebView webView, WebViewClient originalWebViewClient)
	{
		// Uses the driver singleton as the page-finished callback.
		this(webView, originalWebViewClient, TouchTestDriver.getInstance());
	}

	public TTWebViewClient(WebView webView, WebViewClient originalWebViewClient, WebViewClientCallback clientCallback)
	{
		super(webView, originalWebViewClient, clientCallback);
		webView.addJavascriptInterface(new AUTJavaScriptInjector(), "javascriptInjector"); 
		webView.addJavascriptInterface(new AUTGetRecordedAction(), "autGetRecordedAction");
		webView.addJavascriptInterface(new AUTCheckActive(), "checkWebViewIsActive");
		// One evaluator instance is shared by every WebView this class wraps.
		webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), "touchLocatorJavascriptOutputEvaluator");
		TouchTestDriver.getInstance().injectAppropriateJavaScript(webView, this);
	}

	@Override
	public void onPageFinished(final WebView view, final String url)
	{
		try
		{
			// Without driver script there is nothing to inject or watch. The finally block still
			// notifies the wrapped client and callback.
			if(!TouchTestDriver.getInstance().hasTouchtestJavaScript())
			{
				TouchTestDriver.getInstance().notifyMe(this, view, url);
				
				return;
			}
			
			if (!"about:blank".equals(url))
			{
				TTLog.log(" MANU Injecting in AUT (" + url + ")");
				TTLog.log("Injecting TouchTest JavaScript into WebView w/ [id=" + view.getId() + ", title=" + view.getTitle() + ", url: " + url + "]");
				// The page pulls the script through the javascriptInjector bridge and evals it, so
				// the script text never has to be escaped into a URL.
				runJavaScript(view, "var ttwrScript = javascriptInjector.getScriptToBeInjected(\"window.ttw_autScripts\"); eval(ttwrScript);");

				try
				{
					// Sleeps 250 ms between the two loads, blocking the thread that delivered
					// onPageFinished.
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				runJavaScript(view, "tt_notify_switch=false;");
			}

			TTLog.log("Watching actions on WebView w/ [id=" + view.getId() + ", title=" + view.getTitle() + ", url: " + url + "]");
			TouchTestDriver.getInstance().watch(this);

			if (TTRecorder.isRecording())
			{
				TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
				actionBuilder.setAction("waitForWebPageToLoad");
				TTRecorder.addRecordedAction(webView, actionBuilder.build());
			}
			else
			{
				// Permit AUT app to determine if page loaded
				final int number = TTAutomation.getWebPageLoadedCounter();

				Thread injectionThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// wait maximum 30 seconds
						long MAX_WAIT_TIME = 30 * 1000;

						// once tta.js is ready and call setWebPageLoad - we should be done
						long waitTimeAUTReadyMonitorTTA = 0;
						// Stops once a load is reported or after 30000 ms. The bound is inclusive,
						// so at most 301 checks are posted.
						while (!TTAutomation.didWebPageLoad() && waitTimeAUTReadyMonitorTTA <= MAX_WAIT_TIME)
						{
							Runnable runner = new Runnable()
							{
								public void run()
								{
									// The page answers only after window.tta_initialized is true;
									// until then each check just logs to the console.
									view
											.loadUrl("javascript:(function(){ if(window.tta_initialized === true) { checkWebViewIsActive.setWebPageLoad("
													+ number
													+ ") } else { console.log('MANU TTA.JS not ready on AUT') } })()");
								}
							};
							
							try{
								TouchTestHelper.runOnUiThread(runner);
							}
							catch(Exception ex) {
								TTLog.log("MANU Error while injecting javascript " + ex, ex);
							}

							try
							{
								Thread.sleep(100);
								waitTimeAUTReadyMonitorTTA += 100;
							}
							catch (InterruptedException e)
							{
								// ignored, keep polling
							}
						}
					}
				});
				injectionThread.start();
			}
		}
		finally
		{
			if (originalClient != null && originalClient instanceof WebViewClient)
			{
				TTLog.log("Invoking onPageFinished on original WebViewClient: " + originalClient + ", title=" + view.getTitle() + ", url: " + url + "]");
				originalClient.onPageFinished(view, url);
			}
			if (callback != null && callback instanceof WebViewClientCallback)
			{
				TTLog.log("Invoking onPageFinished on original WebViewClientClient: " + callback + ", title=" + view.getTitle() + ", url: " + url + "]");
				callback.onPageFinished(view, url);
			}
		}
	}

	class AUTJavaScriptInjector
	{

		@JavascriptInterface
		public String getScriptToBeInjected(String variableName)
		{
			TTLog.log("Script to be injected: " + TouchTestDriver.getInstance().getTouchTestJavaScript());
			return TouchTestDriver.getInstance().getTouchTestJavaScript();
		}

		public void injectJavaScript(WebView webView, String javaScript)
		{
			webView.loadUrl("javascript:(function(){" + javaScript + "})()");
		}
	}

	class AUTGetRecordedAction
	{
		@JavascriptInterface
		public String addAction(String actionJSONDescription)
		{
			TTLog.log("Add action '" + actionJSONDescription + "'");
			// Wraps the single action in brackets to form a one-element JSON array: {"a":1}
			// becomes [{"a":1}].
			TouchTestDriver.getInstance().addJSONRecordedAction("[" + actionJSONDescription + "]");
			return "added";
		}
	}

	class AUTCheckActive
	{
		@JavascriptInterface
		public String setWebPageLoad(int number)
		{
			// Only the first report counts. While didWebPageLoad stays true, later calls leave the
			// stored number unchanged.
			if (!TTAutomation.didWebPageLoad())
			{
				// set web page_loaded
				TTAutomation.setWebPageLoad(true, number);
			}

			// Returns "active" whether or not the load was recorded.
			return "active";
		}
	}
}
