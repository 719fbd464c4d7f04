package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;

class TTAutomationTaskHandlerClosure4 implements Runnable {
	final TTAutomationTaskHandler handler;
	private final TTNativeWebViewElement webview;
	
	TTAutomationTaskHandlerClosure4(final TTAutomationTaskHandler handler, final TTNativeWebViewElement webview) {
		this.handler = handler;
		this.webview = webview;
	}
	
	@Override
	public void run() {
		if (this.webview != null) {
			this.webview.getView().reload();
		}
	}
}
