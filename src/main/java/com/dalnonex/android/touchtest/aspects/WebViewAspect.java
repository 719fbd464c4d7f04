/*
 * Uses AspectJ advice to get a TTWebViewClientWrapper into every WebView before it loads content,
 * and to hand page events to that wrapper. Before-advice on calls to loadUrl, loadData and
 * loadDataWithBaseURL reads the installed client and passes it to injectIfRequired. Around-advice
 * on onPageFinished and shouldOverrideUrlLoading lets the wrapper see each event before the
 * client's own method runs. The pointcuts leave out code within the recording package, and loadUrl
 * also leaves out touchlocator, so the tool's own calls are not intercepted.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class WebViewAspect {
	/**
	 * A call pointcut matches any method named loadUrl on any type, so the advice must still check
	 * that the target is a WebView.
	 */
	@Pointcut("(call(* loadUrl(..)) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))")
	void WebView_loadUrl(){}

	@Before("WebView_loadUrl() && (args(..) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))")
	public void WebView_loadUrl_before(JoinPoint joinPoint) {
		if(joinPoint.getTarget() instanceof WebView) {
			// Only the log text uses this. Every WebView.loadUrl overload takes the URL first, so
			// index 0 exists once the target check has passed.
			Object param = joinPoint.getArgs()[0];
			final WebView webView = (WebView)joinPoint.getTarget();

			// The client installed now becomes the original client that injectIfRequired receives,
			// along with a text that names the call site.
			WebViewClient originalClient = TTWebViewClientWrapper.getInstalled(webView);
			TTWebViewClientWrapper.injectIfRequired(webView, originalClient, "ajbefore WebView_loadUrl(\"" + param + "\") with client " + originalClient);
		}
	}

	@Pointcut("(call(* loadData(..)) && !within(com.dalnonex.android.touchtest.recording..*))")
	void WebView_loadData() {}

	@Before("WebView_loadData() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*))")
	public void WebView_loadData_before(JoinPoint joinPoint) {
		if(joinPoint.getTarget() instanceof WebView) {
			final WebView webView = (WebView)joinPoint.getTarget();
			WebViewClient originalClient = TTWebViewClientWrapper.getInstalled(webView);
			TTWebViewClientWrapper.injectIfRequired(webView, originalClient, "ajbefore WebView_loadData");
		}
	}

	@Pointcut("(call(* loadDataWithBaseURL(..)) && !within(com.dalnonex.android.touchtest.recording..*))")
	void WebView_loadDataWithBaseURL() {}
	
	@Before("WebView_loadDataWithBaseURL() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*))")
	public void WebView_loadDataWithBaseURL_before(JoinPoint joinPoint) {
		if(joinPoint.getTarget() instanceof WebView) {
			final WebView webView = (WebView)joinPoint.getTarget();
			final WebViewClient originalClient = TTWebViewClientWrapper.getInstalled(webView);
			// WebView must be used on its UI thread. Off the main looper, the injection is posted
			// to the current activity. runOnUiThread does not wait, so the load call can go ahead
			// before the injection runs.
			if ((Looper.myLooper() != Looper.getMainLooper())) { // Check if we're on the UI thread
				TTCurrentActivity current = null;
				Activity activity = null;
				if (((current = TTActivityManager.getInstance().getCurrentActivity()) != null) && ((activity = current.getActivity()) != null)) {
					try {
						activity.runOnUiThread(
							new Runnable() {
								public void run() {
									TTWebViewClientWrapper.injectIfRequired(webView, originalClient, "ajbefore WebView_loadDataWithBaseURL");
								}
							}
						);
					} catch (Exception e) {
						TTLog.log("Unable to process webview : " + webView, e);
					}
				} else {
					// With no current activity, the injection is skipped and only logged. The load
					// itself still goes ahead.
					TTLog.log("Unable to process webview without having a current activity :" + webView + " with context " + webView.getContext());
				}
			} else {
				TTWebViewClientWrapper.injectIfRequired(webView, originalClient, "ajbefore WebView_loadDataWithBaseURL");
			}
		}
	}

	/**
	 * This matches the execution of any two-argument onPageFinished. The instanceof test limits
	 * the wrapper notification to WebViewClient subclasses, and both branches run the original
	 * method with the same arguments.
	 */
	@Around("execution(* onPageFinished(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*))")
	public void WebView_onPageFinished(WebView webview, String url, ProceedingJoinPoint thisJoinPoint) throws Throwable {
    	if(thisJoinPoint.getTarget() instanceof WebViewClient)
    	{
    		TTWebViewClientWrapper.processPageFinished(webview, url);
    		thisJoinPoint.proceed(new Object[]{webview, url});
    	}
    	else
    	{
    		thisJoinPoint.proceed(new Object[]{webview, url});
    	}
 	}

	// The advice wraps every execution of shouldOverrideUrlLoading.
	@Around("execution(* shouldOverrideUrlLoading(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*))")
	public boolean WebViewClient_shouldOverrideUrlLoading(WebView webview, String url, ProceedingJoinPoint thisJoinPoint) throws Throwable {
    	// The client that is running becomes the original client for injection. The wrapper then
    	// decides whether it handles the URL. If it does, the method returns without running the
    	// client's own body.
    	if(thisJoinPoint.getTarget() instanceof WebViewClient) {
    		TTWebViewClientWrapper.injectIfRequired(webview, (WebViewClient) thisJoinPoint.getTarget(), "ajaround WebViewClient_shouldOverrideUrlLoading");

    		// Indicate to framework that the navigation has been overridden
    		boolean handled = TTWebViewClientWrapper.processUrlLoading(webview, url);
    		if (!handled) { // If it wasn't handled pass it on to the next advice
    			return (boolean) thisJoinPoint.proceed(new Object[]{webview, url});
    		} else {
    			// Always true here, so the navigation counts as overridden.
    			return handled;
    		}
    	} else {
    		return (boolean) thisJoinPoint.proceed(new Object[]{webview, url});
    	}
	}
}
