package com.dalnonex.android.touchtest;

import android.app.Activity;

import java.util.Map;

/**
 * Holds the session's activity and launch settings, set by TouchTestDriver when a session starts.
 */
public class TouchTestCache {
    private static final TouchTestCache instance = new TouchTestCache();

    /**
     * Volatile so that a value set on one thread is seen by the others without a lock. Both fields
     * are null until TouchTestDriver sets them.
     */
    private volatile Activity activity;
    private volatile Map<String, String> sessionSettings;

    private TouchTestCache() {
    }

    public static TouchTestCache getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> getSessionSettings() {
        return sessionSettings;
    }

    public void setSessionSettings(Map<String, String> sessionSettings) {
        this.sessionSettings = sessionSettings;
    }
}
