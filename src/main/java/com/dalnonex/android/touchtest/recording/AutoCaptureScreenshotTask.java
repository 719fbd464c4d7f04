/*
 * Appends an optional wait action and then a screenshot action to TTRecorder's shared action list,
 * and sleeps for the configured delay between the two. Any exception is logged and ends the task.
 */
package com.dalnonex.android.touchtest.recording;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;

class AutoCaptureScreenshotTask implements Runnable
{	
	AutoCaptureScreenshotTask()
	{}
	
	@Override
	public void run()
	{	    
			try
			{
				TTLog.log("add output-captureScreenshot");
				
				// A zero delay adds no wait action.
				if (TTRecorder.autoCaptureScreenshotDelay != 0L) {
					TTRecordedAction racDelay = new TTRecordedActionBuilder()
						.setAction("waitForVerifyScreenshotDelay")
						.setDelay(TTRecorder.autoCaptureScreenshotDelay).build();
					TTRecorder.recordedActions.add(racDelay);					
				}
				

				// Sleeping here makes the screenshot show the screen after the delay that was just
				// recorded.
				Thread.sleep(TTRecorder.autoCaptureScreenshotDelay);
				TTRecordedAction rac = new TTRecordedActionBuilder()
					.setAction("output-captureScreenshot")
					.setScreenshot(TTScreenShot.screenshot()).build();
				TTRecorder.recordedActions.add(rac);
			}
			catch(Exception ex)
			{
				TTLog.log("Unable to capture screenshot", ex);
			}
	}	
}
