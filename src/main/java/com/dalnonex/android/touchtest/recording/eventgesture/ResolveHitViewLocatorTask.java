/*
 * Computes the locator of recorder.hitView within the given decor view, stores it in
 * recorder.webLocator, and then counts down recorder.locatorLatch. The write comes before the
 * countdown so that a thread waiting on the latch reads the finished locator.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.view.View;

import com.dalnonex.android.touchtest.recording.TTRecorder;

class ResolveHitViewLocatorTask implements Runnable {
    final TTMotionEventGestureRecorder recorder;
    private final View decorView;

    ResolveHitViewLocatorTask(TTMotionEventGestureRecorder recorder,
                              View decorView) {
        this.recorder = recorder;
        this.decorView = decorView;
    }

    @Override
    public void run() {
        recorder.webLocator = TTRecorder.getAllLocator(decorView, recorder.hitView, true, "tap", true);
        recorder.locatorLatch.countDown();
    }
}
