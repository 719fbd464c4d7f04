/*
 * Records a completed tap when run as a background task, or turns it into part of a select choice,
 * using state shared on TTMotionEventGestureRecorder. A tap on an element whose tag contains
 * "select" leaves its locator in recorder.pendingLocator, and the next tap becomes a select action
 * for that element with the tapped option. Taps whose count no longer matches recorder.tapCount
 * when the task runs are only logged. Native views go through TTRecorder.recordTapWithOptions,
 * while web views and TouchTest web get a click action built with an options map.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.graphics.PointF;
import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.HashMap;
import java.util.Map;

class RecordTapTask implements Runnable {
    final TTMotionEventGestureRecorder recorder;
    private final Locator completedHitViewLocator;
    /**
     * The tap count when this task was created, compared with recorder.tapCount when it runs.
     */
    private final int tapCount;
    private final View completedHitView;
    private final PointF completedOffset;
    private final float duration;
    private final PointF completedWebOffset;

    RecordTapTask(TTMotionEventGestureRecorder recorder,
                  Locator completedHitViewLocator, int tapCount,
                  View completedHitView, PointF completedOffset,
                  float duration, PointF completedWebOffset) {
        this.recorder = recorder;
        this.completedHitViewLocator = completedHitViewLocator;
        this.tapCount = tapCount;
        this.completedHitView = completedHitView;
        this.completedOffset = completedOffset;
        this.duration = duration;
        this.completedWebOffset = completedWebOffset;
    }

    @Override
    public void run() {

        // A tap without a locator cannot be recorded, so it ends here like a cancelled one.
        if (recorder.cancelled || completedHitViewLocator == null) {
            return;
        }

        // The previous tap hit a select-like element, so this tap picks the option. It is recorded
        // as "select" under TouchTest web or "webSelect" otherwise, and clearing pendingLocator
        // lets later taps record normally.
        if (recorder.pendingLocator != null) {
            TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
            builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "select" : "webSelect");
            builder.setLocator(recorder.pendingLocator.toJson());
            builder.setOptionLocator(completedHitViewLocator.getValue());
            if (TouchTestDriver.getInstance().isTouchTestWeb()) {
                builder.setSource("mobile-web");
            }
            TTRecorder.addAction(builder.build());
            recorder.pendingLocator = null;
            return;
        }

        final TTRecordedAction lastRecordedAction = TTRecorder.getLastRecordedAction();
        if (lastRecordedAction != null) {
            // After a webSelect, a tap whose locator value is text=Done in any case is treated as
            // closing that selection and is not recorded.
            if (lastRecordedAction.getAction().equalsIgnoreCase("webSelect")) {
                if (completedHitViewLocator.getValue().equalsIgnoreCase("text=Done")) {
                    TTLog.debug("Rejecting a tap on \"Done\" button as it counts as webSelect completion.");
                    TTRecorder.setDidRecordAnAction(false);
                    return;
                }
            }
        }

        // Example: a task created with count 1 that runs after recorder.tapCount has become 2 is
        // dropped, leaving the task created with 2 to record a double tap.
        if (tapCount == recorder.tapCount) {
            TTLog.logInfo("TJ recording the raw offset of the tap is (" + recorder.viewOffset.x + ", " + recorder.viewOffset.y + ").");

            recorder.normalizeCoordinates(this.completedHitView, this.completedOffset);

            TTLog.logInfo("TJ recording the normalized tap is now (" + recorder.viewOffset.x + ", " + recorder.viewOffset.y + ").");

            // On both paths, any pending typed text is recorded before the tap, so it comes first
            // in the recorded order.
            if (!(completedHitView instanceof WebView || TouchTestDriver.getInstance().isTouchTestWeb())) {
                if (TouchTestDriver.getInstance().isPendingType()) {
                    TTRecorder.recordPendingType();
                }

                // Closes the journey entry for the precision string; the journey is reset once the
                // tap is recorded.
                recorder.journey += ",0]";

                TTLog.debug("[TTM] Recording " + (this.tapCount == 2 ? "double" : "single") + " tap on " + completedHitViewLocator + " as multiple tap has been detected : " + recorder.tapCount);
                TTRecorder.recordTapWithOptions(this.completedHitView, this.completedHitViewLocator, recorder.startOffset, "[" + TTMotionEventGestureRecorder.precision + "," + recorder.journey + "]", this.duration / 1000.0F, tapCount);
                recorder.journey = "";
            } else {
                if (TouchTestDriver.getInstance().isPendingType()) {
                    TTRecorder.recordPendingType();
                }

                Map<String, String> map = new HashMap<String, String>();


                // Duration is stored in seconds; for example, 250 ms becomes "0.25".
                map.put("duration", String.valueOf(this.duration / 1000.0F));

                map.put("tapOffset", this.completedWebOffset.x + "," + this.completedWebOffset.y);
                map.put("tapCount", String.valueOf(this.tapCount));
                map.put("touchCount", "1");

                TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
                builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "click" : "webClick");

                String tag = this.completedHitViewLocator.getValueOf(Locator.LocatorType.TAGNAME);
                // A tag containing "select" in any case parks this locator as pendingLocator so
                // that the next tap records the chosen option; the click itself is still added
                // below.
                if (tag != null && tag.toLowerCase().contains("select"))
                {
                    recorder.pendingLocator = completedHitViewLocator;
                    TTRecorder.setDidRecordAnAction(false);
                }

                builder.setPrecision("[" + TTMotionEventGestureRecorder.precision + "," + recorder.journey + "]");
                builder.setLocator(this.completedHitViewLocator.toJson()).setOptions(map);
                TTRecorder.addAction(builder.build());
            }
        } else {
            TTLog.debug("[TTM] Dropping tap on " + completedHitViewLocator + " as multiple tap has been detected : " + recorder.tapCount);
        }
    }
}
