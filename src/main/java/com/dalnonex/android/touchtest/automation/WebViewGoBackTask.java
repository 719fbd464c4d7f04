/*
 * Runnable that moves a wrapped WebView one step back in its history. It does nothing when the
 * element is null or the WebView reports no earlier page.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;

class WebViewGoBackTask implements Runnable {
	final TTAutomationTaskHandler handler;
	private final TTNativeWebViewElement webview;
	
	WebViewGoBackTask(final TTAutomationTaskHandler handler, final TTNativeWebViewElement webview) {
		this.handler = handler;
		this.webview = webview;
	}
	
	@Override
	public void run() {
		if (this.webview != null && this.webview.getView().canGoBack()) {
			this.webview.getView().goBack();
		}
	}
}
