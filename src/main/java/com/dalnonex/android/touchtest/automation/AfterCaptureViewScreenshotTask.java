/*
 * Runnable that passes one View to TouchTestApi.afterCaptureScreenshot. It is the view-specific
 * counterpart of AfterCaptureScreenshotTask. The view is fixed at construction. An exception from
 * the call is caught and logged with that view's string form instead of escaping run().
 */
package com.dalnonex.android.touchtest.automation;

import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestApi;

class AfterCaptureViewScreenshotTask implements Runnable {
	final TTAutomationTaskHandler handler;
	private final TouchTestApi touchTestApi;
	private final View screenshotView;
	
	AfterCaptureViewScreenshotTask(final TTAutomationTaskHandler handler, final TouchTestApi touchTestApi,
	        final View screenshotView) {
		this.handler = handler;
		this.touchTestApi = touchTestApi;
		this.screenshotView = screenshotView;
	}
	
	@Override
	public void run() {
		try {
			this.touchTestApi.afterCaptureScreenshot(this.screenshotView);
		}
		catch (Exception e) {
			TTLog.log("Exception in TouchTestApi.afterCaptureScreenshot(): " + "view: " + this.screenshotView + ", "
			        + e);
		}
	}
}
