/*
 * Collects callbacks from a ScaleGestureDetector and from a TTRotationDetector, keeps the latest
 * scale factor and rotation angle, and when either gesture ends reports a single "pinch" or
 * "rotate" action with its value to the shared TTGestureDetector. Both gestures can run at once,
 * so reportGesture picks whichever moved further from neutral.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.ScaleGestureDetector;

public final class TTOnScaleOrRotationGestureListener implements ScaleGestureDetector.OnScaleGestureListener,
        TTRotationDetector.TTOnRotationGestureListener {
    private float scaleFactor = 1.0f;
    private float rotationAngle = 0.0f;

    private TTGestureDetector gestureDetector;

    private boolean scaling;
    private boolean rotating;

    public TTOnScaleOrRotationGestureListener(TTGestureDetector pGestureDetector) {
        gestureDetector = pGestureDetector;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector pDetector) {
        // Starts each scale from neutral so a stale factor from an earlier gesture cannot sway the
        // choice.
        scaleFactor = 1.0f;
        scaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector pDetector) {
        // Returning false makes the scale detector keep accumulating, so this factor stays
        // relative to the gesture's start.
        scaleFactor = pDetector.getScaleFactor();
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector pDetector) {
        // False here if the rotation side already reported and cleared the flag.
        if (scaling) {
            reportGesture();
        }

        scaling = false;
        scaleFactor = 1.0f;
    }

    @Override
    public boolean onRotationBegin() {
        rotating = true;
        rotationAngle = 0.0f;
        return false;
    }

    @Override
    public boolean onRotation(float pAngle) {
        rotationAngle = pAngle;
        // Total angle in radians since the rotation began, not a per-event delta.
        return false;
    }

    @Override
    public void onRotationEnd() {
        if (rotating) {
            reportGesture();
        }

        rotating = false;
        rotationAngle = 0.0f;
    }

    private void reportGesture() {
        // A quarter turn (π/2) weighs the same as a scale change of 1.0; e.g. scale 1.3 gives 0.3
        // against 0.3 rad / 1.571 ≈ 0.19, so "pinch".
        if (Math.abs(scaleFactor - 1.0f) > ((float) (Math.abs(rotationAngle)/(Math.PI/2)))){
            gestureDetector.setAction("pinch");
            gestureDetector.setExtraInfo(scaleFactor);
        } else {
            gestureDetector.setAction("rotate");
            gestureDetector.setExtraInfo(rotationAngle);
        }
        // one report per gesture: the detector that ends later does not report it again
        scaling = rotating = false;

    }
}
