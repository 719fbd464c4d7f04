/*
 * Routes recording commands received for a session to static TTRecorder methods. On termination,
 * it removes the session from the shared dictionary and launches the device agent. The settings
 * given at construction are passed on when recording starts and when the session terminates.
 */
package com.dalnonex.android.touchtest.recording;

import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

import java.util.Map;

public class TTRecordingTaskHandler implements TTTaskHandler
{
	private Map<String, String> settings;
	
	/**
	 * Command names are compared with the commandName argument by exact, case-sensitive equality.
	 */
	public static final String START_RECORDING = "startRecording";
	public static final String STOP_RECORDING = "stopRecording";
	public static final String CAPTURE_SCREENSHOT = "captureScreenshot";
	public static final String WEB_CAPTURE_SCREENSHOT = "webCaptureScreenshot";
	public static final String TOUCHTEST_LOCATOR = "touchTestLocator";
	public static final String UPDATE_SETTING = "updateSetting";
	
	public TTRecordingTaskHandler(Map<String, String> settings)
	{
		this.settings = settings;
	}

	/**
	 * Session attributes are ignored; all configuration comes from the settings map passed to the
	 * constructor.
	 */
	@Override
	public void initWithSessionAttributes(String sessionAttributes)
	{
	}

	@Override
	public Map<String, Object> handleTask(String commandName, Task task)
	{
		
		// An unknown command name falls through every branch and does nothing.
		if(START_RECORDING.equals(commandName))
		{
			TTLog.log("Starting a recording.");
			TTRecorder.startRecording(this.settings, task);
		}
		else if(STOP_RECORDING.equals(commandName))
		{
			TTLog.log("Stopping the recording.");
			TTRecorder.stopRecording();
		}
		else if(CAPTURE_SCREENSHOT.equals(commandName))
		{
			TTLog.log("Capture screenshot");
			TTRecorder.captureScreenshot(task);
		}
		else if(WEB_CAPTURE_SCREENSHOT.equals(commandName))
		{
			TTLog.log("Capture webscreenshot");
			TTRecorder.webCaptureScreenshot(task);
		}
		else if(TOUCHTEST_LOCATOR.equals(commandName))
		{
			TTLog.log("Enabling the TouchTest Locator.");
			TTRecorder.activateTouchTestLocator(task);
		}
		else if(UPDATE_SETTING.equals(commandName))
		{
			TTLog.log("Updating settings.");
			TTRecorder.updateRecordingSetting(task);
		}
		
		// Every command, handled or not, returns null.
		return null;
	}
	
	@Override
	public void handleTerminate()
	{
		// The session is removed under its SessionID setting before the device agent is launched.
		String sessionId = this.settings.get("SessionID");
		TTSessionDictionary.getSharedManager().removeObjectForKey(sessionId);
		TTLog.log("Terminating the recording session. This may cause the app to exit.");
		// Uses the driver's current activity for the launch.
		TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings,
				TouchTestDriver.getInstance().getActivity());
	}
}
