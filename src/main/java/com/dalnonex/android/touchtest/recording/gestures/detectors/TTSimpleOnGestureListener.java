/*
 * Maps Android gesture callbacks onto action names on the shared TTGestureDetector; only a
 * confirmed single tap also records extra info.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TTSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
    private TTGestureDetector gestureDetector;

    public TTSimpleOnGestureListener(TTGestureDetector pGestureDetector) {
        gestureDetector = pGestureDetector;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        gestureDetector.setAction("tap");
        // The touch position is truncated to whole pixels.
        gestureDetector.setExtraInfo(new Point((int) event.getX(), (int) event.getY()));
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        gestureDetector.setAction("longPress");
    }

    /**
     * onSingleTapConfirmed does not fire when a second tap follows, so a double tap records only
     * "doubleTap".
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        gestureDetector.setAction("doubleTap");
        return false;
    }

    /**
     * Any fling, whatever its direction or speed, is recorded as "swipe".
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        gestureDetector.setAction("swipe");
        return false;
    }
 }
