/*
 * When this Runnable runs, wherever it is posted, it hands the captured raw MotionEvent to
 * beforeOnTouchEvent on the shared TTScrollableViewHelper instance.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.view.MotionEvent;

import com.dalnonex.android.touchtest.recording.TTScrollableViewHelper;

class ScrollableViewTouchTask implements Runnable {
    final TTMotionEventGestureRecorder recorder;
    private final MotionEvent rawEvent;

    ScrollableViewTouchTask(TTMotionEventGestureRecorder recorder,
                            MotionEvent event) {
        this.recorder = recorder;
        this.rawEvent = event;
    }

    @Override
    public void run() {
        TTScrollableViewHelper.getInstance().beforeOnTouchEvent(this.rawEvent);
    }
}
