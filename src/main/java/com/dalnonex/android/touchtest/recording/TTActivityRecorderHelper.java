package com.dalnonex.android.touchtest.recording;

import android.app.Activity;
import android.view.View;

/**
 * @Advice Adviced class to inject TTRecorderListeners on all views of your application. Intercept activity.setContentView()
 */
public final class TTActivityRecorderHelper {
    /**
     * @Advice After Activity.setContentView(int)
     * @param activity
     * @param viewId
     */
    public void afterSetContentView(Activity activity, int viewId) {
        // Runs after setContentView, so the views being instrumented already exist. It does not
        // check whether recording is active.
        TTRecorder.getInstance().injectListeners(viewId, activity);
    }

    /**
     * @Advice After Activity.setContentView(View)
     * @param view
     */
    public void afterSetContentView(View view) {
        // Also runs without checking the recording state.
        TTRecorder.getInstance().injectAppropriateListeners(view);
    }
}
