package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;

/**
 * Installs a {@link TTWebViewClient} around the client of the app's web views, as the WebViewAspect advices require.
 */
public final class TTWebViewClientWrapper
{
	private TTWebViewClientWrapper()
	{
	}

	/**
	 * Returns the WebViewClient installed on the given web view.
	 */
	public static WebViewClient getInstalled(WebView webView)
	{
		// WebView.getWebViewClient is only available from API level 26.
		return webView.getWebViewClient();
	}

	/**
	 * Wraps the given client of the web view in a TTWebViewClient unless it is one already.
	 */
	public static void injectIfRequired(WebView webView, WebViewClient originalClient, String reason)
	{
		// The instanceof check keeps an already wrapped client from being wrapped again, so
		// repeated calls never nest TTWebViewClients.
		if (!(originalClient instanceof TTWebViewClient))
		{
			TTLog.log("Wrapping client " + originalClient + " of WebView w/ [id=" + webView.getId() + "] with TTWebViewClient (" + reason + ")");
			webView.setWebViewClient(new TTWebViewClient(webView, originalClient));
		}
	}

	/**
	 * A client of the app finished a page: makes sure the web view is wrapped for the pages to come.
	 */
	public static void processPageFinished(WebView webView, String url)
	{
		// Reads the installed client again, since the app may have set a new one after the last
		// wrap.
		injectIfRequired(webView, getInstalled(webView), "processPageFinished(\"" + url + "\")");
	}

	/**
	 * Returns true for the TouchTest URLs (ttwr://) that the app's client must not load.
	 */
	public static boolean processUrlLoading(WebView webView, String url)
	{
		// Only the URL prefix decides; the web view is not consulted.
		return url.startsWith("ttwr://");
	}
}
