/*
 * Wraps an AdapterView item-click listener so that each click is first logged, then recorded
 * through TTRecorder.recordTapWithOptions on the clicked child view, and only then passed to the
 * wrapped listener, if the constructor was given one.
 */
package com.dalnonex.android.touchtest.recording.listener.widget.AdapterView;

import android.view.View;
import android.widget.AdapterView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

public class TTOnItemClickListener extends TTAbstractListener implements
        AdapterView.OnItemClickListener {
    AdapterView.OnItemClickListener originalListener = null;

    public TTOnItemClickListener(AdapterView<?> view, AdapterView.OnItemClickListener original) {
        super(view);
        originalListener = original;
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        TTLog.log("onItemClick [parent=" + parent.getClass().getName()
                + ", view=" + view.getClass().getName() + ", position="
                + position + ", id=" + id + "]");

        // The tap is recorded on the clicked child view, not on the parent AdapterView, and before
        // the wrapped listener runs.
        TTRecorder.recordTapWithOptions(view, null);

        // Pass event to original listener
        if (originalListener != null) {
            // The driver's recording is suspended for the clicked view during the delegated call
            // and resumed right after it.
            TouchTestDriver.getInstance().suspendRecording(view);
            originalListener.onItemClick(parent, view, position, id);
            TouchTestDriver.getInstance().resumeRecording(view);
        }
    }
}
