/*
 * Does nothing: both screenshot hooks are empty, and getAppInternalValue returns null for every
 * name and parameter map.
 */
package com.dalnonex.android.touchtest;

import android.view.View;

import java.util.Map;

public class TouchTestApiDefault implements TouchTestApi {

	@Override
	public void beforeCaptureScreenshot(View view) {
		// Nothing
	}

	@Override
	public void afterCaptureScreenshot(View view) {
		// Nothing
	}

	@Override
	public String getAppInternalValue(String internalValueName, Map<String, String> params) {
		return null;
	}

}
