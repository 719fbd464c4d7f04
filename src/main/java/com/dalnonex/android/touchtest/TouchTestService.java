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
        IBinder b = new TouchTestServiceBinder();
        return b;
    }

    public static class TouchTestServiceBinder extends Binder
    {        
        public void startSession(TTGetTasks runnable)
        {
        	Log.i("TouchTestService", "Spawning getTasks handler thread.");
            Thread c2dmHandler = new Thread(runnable);
            c2dmHandler.start();
        }        
    }

    // Static entry points delegating to TouchTestDriver; not called from this class
    @SuppressWarnings("unused")
    private static void am(Object ack, Object tag)
    {
        TouchTestDriver.am(ack, tag);
    }
    
    @SuppressWarnings("unused")
    private static Object ht(Object tm, Object tag)
    {
        return TouchTestDriver.ht(tm, tag);
    }
    
    @SuppressWarnings("unused")
    private static Object gl(Object tag, Object noParams)
    {
        return TouchTestDriver.gl(tag, noParams);
    }
    
    public static void setTouchTestId(View view, String idStr)
    {
        TouchTestDriver.getInstance().setTouchTestId(view, idStr);
    }

}
