/*
 * Turns a finished pan-like gesture into one recorded action when run as a background task,
 * reading and updating state on the shared TTMotionEventGestureRecorder such as cancelled,
 * pendingLocator, journey, multiTap and detected. A web view with a locator is recorded at once as
 * a pan with its web offsets, and a number picker records nothing. Any other view is recorded
 * after a pause as a tap-pan, a pan or a tap.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.Iterator;

class RecordPanTask implements Runnable {
    final TTMotionEventGestureRecorder recorder;
    private final View completedHitView;
    private final Locator completedHitViewLocator;
    private final float completedWebXOffset;
    private final float completedWebYOffset;
    private final float completedXOffset;
    private final float completedYOffset;
    private final TTMotionEventGestureRecorder.MultiTouchGesture currentTouch;
    /**
     * Supplies the down time and event time, both in milliseconds, for the tap duration when the
     * movement stays inside the slop.
     */
    private final MotionEvent rawEvent;

    RecordPanTask(TTMotionEventGestureRecorder recorder, View completedHitView,
                  Locator completedHitViewLocator, float completedWebXOffset,
                  float completedWebYOffset, float completedXOffset, float completedYOffset,
                  TTMotionEventGestureRecorder.MultiTouchGesture currentTouch, MotionEvent event) {
        this.recorder = recorder;
        this.completedHitView = completedHitView;
        this.completedHitViewLocator = completedHitViewLocator;
        this.completedWebXOffset = completedWebXOffset;
        this.completedWebYOffset = completedWebYOffset;
        this.completedXOffset = completedXOffset;
        this.completedYOffset = completedYOffset;
        this.currentTouch = currentTouch;
        this.rawEvent = event;
    }

    @Override
    public void run() {
        String jsonPanEvent;
        Iterator<TTMotionEventGestureRecorder.MultiTouchGesture> it = recorder.panEvents.iterator();
        jsonPanEvent = "[";
        TTMotionEventGestureRecorder.MultiTouchGesture latestTouch = it.next();

        while (it.hasNext()) {
            TTMotionEventGestureRecorder.MultiTouchGesture touch = it.next();
            float x = touch.getActionPointer().rawX - latestTouch.getActionPointer().rawX;
            float y = touch.getActionPointer().rawY - latestTouch.getActionPointer().rawY;
            if (this.completedHitView instanceof WebView) {
                TTAbstractScreenShot.TTResultHolder result = new TTAbstractScreenShot.TTResultHolder();
                result.floatValue = 1.0F;
                try {
                    TouchTestHelper.runOnUiThread(new TTMotionEventGestureRecorderWebScaleReader(this, result, completedHitView));
                } catch (Exception e) {
                }
                x /= result.floatValue;
                y /= result.floatValue;
            }

            float deltaTimeSeconds = (float) (touch.getTimestamp() - latestTouch.getTimestamp()) / 1000F;

            jsonPanEvent += "[[" + x + "," + y + "],[0.0,0.0]," + deltaTimeSeconds + "]";

            if (it.hasNext()) {
                jsonPanEvent += ",";
            }
            latestTouch = touch;
        }
        jsonPanEvent += "]";

        // A cancelled recorder, or one waiting on a select choice, stops the task before anything
        // is added, so a pan during an open select is not recorded.
        if (recorder.cancelled) {
            return;
        }

        if (recorder.pendingLocator != null) {
            return;
        }

        if (this.completedHitView instanceof WebView && this.completedHitViewLocator != null) {

            TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
            // The action is "pan" when the driver reports TouchTest web, and "webPan" otherwise.
            builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "pan" : "webPan");
            builder.setLocator(this.completedHitViewLocator.toJson());
            builder.setPrecision("[" + TTMotionEventGestureRecorder.precision + "," + recorder.journey + "]" + "]");
            builder.setOffset(this.completedWebXOffset + "," + this.completedWebYOffset);
            TTRecorder.addAction(builder.build());
            return;
        }

        if (TTClassHelper.isNumberPicker(this.completedHitView)) {
            return;
        }

        try
        {
            // Pauses 600 ms before the native recording; the cancelled check right after means a
            // cancellation set during this pause still keeps the gesture from being recorded.
            Thread.sleep(600);
        }
        catch (InterruptedException e)
        {
        }

        if (recorder.cancelled) return;

        // Closes the journey entry, which is then wrapped with the precision value for each
        // recording call below.
        recorder.journey += ",0]";

        // The recorder's multiTap flag takes priority over the slop test and records the gesture
        // as a tap-pan.
        if (recorder.multiTap)
        {
            TTRecorder.recordTapPanWithOptions(this.completedHitView, this.completedHitViewLocator, this.completedXOffset, this.completedYOffset, "[" + TTMotionEventGestureRecorder.precision + "," + recorder.journey + "]");
        }
        else
        {

            // Start-to-end distance, truncated to whole pixels and compared in squared form to
            // avoid a square root. For example, offsets 6 and 8 give 100, which beats a touchSlop
            // of 8 (64) and records a pan, while offsets 3 and 4 give 25 and record a tap.
            int offSetX = (int) (recorder.startGesture.getActionPointer().rawX - currentTouch.getActionPointer().rawX);
            int offSetY = (int) (recorder.startGesture.getActionPointer().rawY - currentTouch.getActionPointer().rawY);

            int dis = offSetX * offSetX + offSetY * offSetY;
            if (dis > recorder.touchSlop * recorder.touchSlop)
            {
                TTRecorder.recordPanWithOptions(this.completedHitView, this.completedHitViewLocator, this.completedXOffset, this.completedYOffset, "[" + TTMotionEventGestureRecorder.precision + "," + recorder.journey + "]");
            }
            else
            {
                // Time from the down event to this event in milliseconds, passed on in seconds
                // with a tap count of 1.
                float duration = rawEvent.getEventTime() - rawEvent.getDownTime();
                TTRecorder.recordTapWithOptions(this.completedHitView, this.completedHitViewLocator, recorder.viewOffset, "[" + TTMotionEventGestureRecorder.precision + "," + recorder.journey + "]", duration / 1000F, 1);
            }
        }
        // Clears the journey for the next gesture and marks the recorder as having detected one;
        // the early return paths above leave both unchanged.
        recorder.journey = "";
        recorder.detected = true;
    }
}
