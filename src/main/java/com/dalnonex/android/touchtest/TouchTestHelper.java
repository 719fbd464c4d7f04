package com.dalnonex.android.touchtest;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains static utility methods used by the app.
 */
public class TouchTestHelper
{
	/**
	 * Builds a map of launch parameters from a query string.
	 * @param strQuery - the URL query string.
	 * @return the map containing each parameter as the key/value
	 */
	public static Map<String, String> getLaunchParams(String strQuery)
	{
		// A null query throws here. Empty segments such as those from "a=1&&b=2" are skipped below
		// because they contain no '='.
		String[] arrPairs = strQuery.split("&");
		Map<String, String> oMap = new HashMap<String, String>();

		for (String strPair : arrPairs)
		{
			int nIndex = strPair.indexOf("=");
			// Requires '=' after at least one character, so "=v" and "flag" are dropped; "a=b=c"
			// gives key "a" and value "b=c". Values are not URL-decoded, and a repeated key keeps
			// the last value.
			if (nIndex > 0)
			{
				String strKey = strPair.substring(0, nIndex);
				String strValue = strPair.substring(nIndex + 1);

				TTLog.log(strKey + "=" + strValue);

				oMap.put(strKey, strValue);
			}
		}

		return oMap;
	}

	/**
	 * Executes the runnable in the UI thread and waits for it to finish
	 * 
	 * @param runnable
	 *            - the runnable to execute
	 * @throws Exception - the exception thrown by the runnable, if any
	 */
	public static void runOnUiThread(final Runnable runnable) throws Exception
	{
		final Object lock = new Object();
		final Exception[] exceptions = new Exception[1];
		
		// The lock is held while posting and is released only by wait(), so the UI-thread notify
		// cannot fire before this thread is waiting.
		synchronized(lock)
		{
			TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					try 
					{
						runnable.run();
					}
					catch (Exception ex)
					{
						exceptions[0] = ex;
					}
					
					synchronized(lock)
					{
						lock.notify();
					}
				}
			});
			
			// Must not be called on the UI thread: the runnable would run inline and notify before
			// this wait, which then never returns.
			lock.wait();
		}
		
		if (exceptions[0] != null)
		{
			TTLog.log("Exception occurred in UI thread.", exceptions[0]);
			// An exception from the runnable is rethrown on the calling thread after the UI work
			// finishes.
			throw exceptions[0];
		}
	}
	
	/**
	 * Indicates whether the current application is the TouchTest for Web app
	 * @param context - the application context
	 * @return true if it is TouchTest for Web; otherwise, false
	 */
	public static boolean isTouchTestWeb(Context context)
	{
		// check the package name, case-sensitive
		String strPackage = context.getApplicationInfo().packageName;

		if (strPackage.equals("com.dalnonex.android.touchtest.web"))
		{
			return true;
		}

		return false;
	}
}
