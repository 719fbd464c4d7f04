/*
 * A bound service whose binder starts a session by running a task-fetching runnable on a new
 * thread of its own, plus static methods that forward straight to TouchTestDriver.
 */
package com.dalnonex.android.touchtest;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.dalnonex.android.touchtest.taskhandler.TTGetTasks;

public final class TouchTestService extends Service
{   
    @Override    
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a fresh binder, and binders hold no state, so separate binders behave the
        // same.
        return new TouchTestServiceBinder();
    }

    public static class TouchTestServiceBinder extends Binder
    {        
        public void startSession(TTGetTasks runnable)
        {
        	Log.i("TouchTestService", "Spawning getTasks handler thread.");
            // startSession returns as soon as the thread starts and never joins it, so calling it
            // twice runs two threads.
            Thread getTasksThread = new Thread(runnable);
            getTasksThread.start();
        }        
    }

    // Static entry points delegating to TouchTestDriver; not called from this class
    @SuppressWarnings("unused")
    private static void am(Object act, Object lam)
    {
        // Each private helper passes its arguments through to the same-named static method on
        // TouchTestDriver and returns that method's result.
        TouchTestDriver.am(act, lam);
    }
    
    @SuppressWarnings("unused")
    private static Object ht(Object root, Object event)
    {
        return TouchTestDriver.ht(root, event);
    }
    
    @SuppressWarnings("unused")
    private static Object gl(Object from, Object to)
    {
        return TouchTestDriver.gl(from, to);
    }
    
    public static void setTouchTestId(View view, String idStr)
    {
        TouchTestDriver.getInstance().setTouchTestId(view, idStr);
    }

}
