package com.dalnonex.android.touchtest.recording.eventgesture;

import android.view.MotionEvent;

import com.dalnonex.android.touchtest.recording.TTScrollableViewHelper;

class TTMotionEventGestureRecorderClosure0 implements Runnable {
    final TTMotionEventGestureRecorder recorder;
    private final MotionEvent rawEvent;

    TTMotionEventGestureRecorderClosure0(TTMotionEventGestureRecorder recorder,
                                         MotionEvent event) {
        this.recorder = recorder;
        this.rawEvent = event;
    }

    @Override
    public void run() {
        TTScrollableViewHelper.getInstance().beforeOnTouchEvent(this.rawEvent);
    }
}
