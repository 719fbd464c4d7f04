package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;

import java.util.Map;

public class TTLaunchDeviceAgent {

    public static void launchDeviceAgentOnSessionTerminate(Map<String, String> params,
            Activity activity) {
        TTShutdownEvent.getSharedManager().setSystemShuttingDown(true);
        final String implicitTermination = params.get("ImplicitTerminationAllowed");
        TouchTestDriver.getInstance().setSessionStarted(false);
        // The process exits only when the parameter is exactly "true"; a missing value, null or
        // "TRUE" keeps it alive.
        launchAgent( "true".equals(implicitTermination), activity);
        
    }
    
    protected static void launchAgent( boolean bShouldExit, Activity activity) {
        if(bShouldExit) {
            TTShutdownEvent.getSharedManager().setSystemShuttingDown(true);
        }
        SharedPreferences pref = activity.getSharedPreferences(TouchTestDriver.TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TouchTestDriver.TTD_SHARED_PREFERENCE_LAST_ACTIVITY, bShouldExit ? "" : TTActivityManager.getInstance().getCurrentActivity().getActivity().getClass().getName());
        // commit writes synchronously, so the saved name reaches storage before System.exit below
        // can end the process.
        editor.commit();
        TTLog.logInfo("Launching TouchTest Agent.");
        final Intent agent = new Intent(Intent.ACTION_VIEW, Uri.parse("touchtestagent://"));
        agent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        agent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(agent);
        if(bShouldExit) {
            TTLog.logInfo( "Exiting App." );
            System.exit( 0 );
        }
    }
}
