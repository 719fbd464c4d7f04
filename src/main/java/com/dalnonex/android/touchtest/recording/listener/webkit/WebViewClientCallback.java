/*
 * Receives page-finished notifications forwarded by TTWebViewClient.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.WebView;

public interface WebViewClientCallback
{
	void onPageFinished(WebView webView, String url);
}
