/*
 * Writes driver messages to the Android log under one tag. Each message is prefixed with a
 * wall-clock time, the calling thread's name and the device API level, for example "09:15:02,347
 * [main][28] msg".
 */
package com.dalnonex.android.touchtest;

import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * TouchTest Android Driver Logging mechanism
 */
public final class TTLog {

    public static boolean s_debugHud = false;
    public static boolean s_debug = true;
	
	private TTLog() {
        // Hide
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance through
     * this ThreadLocal instead of sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat =
            new ThreadLocal<SimpleDateFormat>();

    private static String formatTimestamp() {
        if (dateFormat.get() == null) {
            dateFormat.set(new SimpleDateFormat("HH:mm:ss,SSS"));
        }
        return dateFormat.get().format(new Date());
    }

    public static void log(String msg) {
        Log.d("TouchTestDriver", formatTimestamp() + " [" + Thread.currentThread().getName() + "][" + Build.VERSION.SDK_INT + "] " + msg);
    }

    public static void log(String msg, Throwable tr) {
        Log.d("TouchTestDriver", formatTimestamp() + " [" + Thread.currentThread().getName() + "][" + Build.VERSION.SDK_INT + "] " + msg, tr);
    }

    public static void logInfo(String msg) {
        Log.i("TouchTestDriver", formatTimestamp() + " [" + Thread.currentThread().getName() + "][" + Build.VERSION.SDK_INT + "] " + msg);
    }

    public static void logInfo(String msg, Throwable tr) {
        Log.i("TouchTestDriver", formatTimestamp() + " [" + Thread.currentThread().getName() + "][" + Build.VERSION.SDK_INT + "] " + msg, tr);
    }
    
    public static void debug( String msg ) {
        // Only debug is gated by s_debug; log and logInfo always write.
        if(s_debug) {
            Log.d("TouchTestDriver", formatTimestamp() + " [" + Thread.currentThread().getName() + "][" + Build.VERSION.SDK_INT + "] " + msg);
        }
    }

}
