/*
 * Reads the current scale of the hit view into the floatValue of the result holder shared with the
 * caller. RecordPanTask posts it through TouchTestHelper.runOnUiThread only after checking that
 * the view is a WebView, so the cast holds.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;

class TTMotionEventGestureRecorderWebScaleReader implements Runnable {
    final RecordPanTask parent;
    private final TTAbstractScreenShot.TTResultHolder webScaleHolder;
    private final View completedHitView;

    TTMotionEventGestureRecorderWebScaleReader(RecordPanTask parent, TTAbstractScreenShot.TTResultHolder webScaleHolder, View completedHitView) {
        this.parent = parent;
        this.webScaleHolder = webScaleHolder;
        this.completedHitView = completedHitView;
    }

    @Override
    public void run() {
        this.webScaleHolder.floatValue = ((WebView) this.completedHitView).getScale();
    }
}
