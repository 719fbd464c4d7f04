/*
 * Runnable that moves a wrapped WebView one step forward in its history. It does nothing when the
 * element is null or the WebView reports no later page.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;

class WebViewGoForwardTask implements Runnable {
	final TTAutomationTaskHandler handler;
	private final TTNativeWebViewElement webview;
	
	WebViewGoForwardTask(final TTAutomationTaskHandler handler, final TTNativeWebViewElement webview) {
		this.handler = handler;
		this.webview = webview;
	}
	
	@Override
	public void run() {
		if (this.webview != null && this.webview.getView().canGoForward()) {
			this.webview.getView().goForward();
		}
	}
}
