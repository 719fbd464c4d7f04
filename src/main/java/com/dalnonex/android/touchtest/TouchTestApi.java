package com.dalnonex.android.touchtest;

import android.view.View;

import java.util.Map;

/**
 * Hooks the app can supply. getAppInternalValue looks up an app value by name, given the request
 * parameters.
 */
public interface TouchTestApi {
	
	/**
	 * beforeCaptureScreenshot hook
	 * @param view - The view being captured
	 */
	public void beforeCaptureScreenshot(View view);

	/**
	 * afterCaptureScreenshot hook
	 * @param view - The view being captured
	 */
	public void afterCaptureScreenshot(View view);
	
	
	public String getAppInternalValue(String internalValueName, Map<String, String> params);

}
