/*
 * Runnable that asks TouchTestApi.getAppInternalValue for a named value, given an argument map. It
 * stores the returned string in a caller-supplied map under the key "result". Because run()
 * returns nothing, that map is how the answer leaves the task.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestApi;

import java.util.Map;

class GetAppInternalValueTask implements Runnable {
	final TTAutomationTaskHandler handler;
	private final TouchTestApi touchTestApi;
	private final String valueToAccess;
	private final Map arguments;
	private final Map result;
	
	GetAppInternalValueTask(final TTAutomationTaskHandler handler, final TouchTestApi touchTestApi,
	        final String valueToAccess, final Map arguments, final Map result) {
		this.handler = handler;
		this.touchTestApi = touchTestApi;
		this.valueToAccess = valueToAccess;
		this.arguments = arguments;
		this.result = result;
	}
	
	@Override
	public void run() {
		try {
			final String s = this.touchTestApi.getAppInternalValue(this.valueToAccess, this.arguments);
			// Reached only when the call returns normally. On an exception nothing is put, so
			// "result" is absent unless the map already held it.
			this.result.put("result", s);
		}
		catch (Exception e) {
			TTLog.log("Exception in TouchTestApi.getAppInternalValue(): " + "valueToAccess: " + this.valueToAccess
			        + ", " + "args: " + this.arguments + ", " + e);
		}
	}
}
