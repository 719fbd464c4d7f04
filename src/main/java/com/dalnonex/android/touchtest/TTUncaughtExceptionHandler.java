/*
 * Logs any uncaught exception, then hands control to the TouchTest agent and exits the process.
 */
package com.dalnonex.android.touchtest;

public class TTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        TTLog.log( "Uncaught exception in thread \"" + thread.getName() + "\"", ex);
        launchAgentAfterCrash();
    }
    

    private void launchAgentAfterCrash() {
        TTCurrentActivity current = TTActivityManager.getInstance().getCurrentActivity();
        // Falls back to the cached session activity when no current activity is known.
        TTLaunchDeviceAgent.launchAgent(true, current != null ? current.getActivity() : TouchTestCache.getInstance().getActivity() );
    }
}
