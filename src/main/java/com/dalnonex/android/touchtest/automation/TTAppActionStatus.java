/*
 * Holds one process-wide flag, true at start, that tells whether an app action has finished; every
 * read and write locks on the same shared object.
 */
package com.dalnonex.android.touchtest.automation;

public class TTAppActionStatus {
	private static Object completionLock = new Object();
	private static boolean appActionComplete = true;
	
	public static boolean isAppActionComplete() {
		boolean status;
		synchronized (completionLock) {
			status = appActionComplete;
		}
		return status;
	}
	
	public static void setAppActionCompletionStatus(boolean isComplete) {
		synchronized (completionLock) {
			appActionComplete = isComplete;
		}
	}
}
