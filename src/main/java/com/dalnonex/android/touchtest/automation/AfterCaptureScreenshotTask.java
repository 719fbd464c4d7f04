/*
 * Runnable that calls TouchTestApi.afterCaptureScreenshot with no particular view, passing null.
 * An exception from that hook is caught and logged through TTLog, so it does not escape run() into
 * whatever executes the task.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestApi;

class AfterCaptureScreenshotTask implements Runnable {
	final TTAutomationTaskHandler handler;
	private final TouchTestApi touchTestApi;
	
	AfterCaptureScreenshotTask(final TTAutomationTaskHandler handler, final TouchTestApi touchTestApi) {
		this.handler = handler;
		this.touchTestApi = touchTestApi;
	}
	
	@Override
	public void run() {
		try {
			this.touchTestApi.afterCaptureScreenshot(null);
		}
		catch (Exception e) {
			TTLog.log("Exception in TouchTestApi.afterCaptureScreenshot(): " + "view: null, " + e);
		}
	}
}
