package com.dalnonex.android.touchtest;

public class TTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        TTLog.log( "Uncaught exception in thread \"" + thread.getName() + "\"", ex);
        launchAgentAfterCrash();
    }
    

    private void launchAgentAfterCrash() {
        TTLaunchDeviceAgent.launchAgent(true, TTActivityManager.getInstance().getCurrentActivity().getActivity() );
    }
}
