/*
 * Passes each event to both a framework ScaleGestureDetector and a TTRotationDetector, which share
 * one listener bound to the given TTGestureDetector.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.dalnonex.android.touchtest.TTActivityManager;

public final class TTPinchOrRotationDetector {
	
	private TTOnScaleOrRotationGestureListener gestureListener;
	private ScaleGestureDetector scaleDetector;
	private TTRotationDetector rotationDetector;
	
	public TTPinchOrRotationDetector(TTGestureDetector detector) {
		gestureListener = new TTOnScaleOrRotationGestureListener(detector);
		this.rotationDetector = new TTRotationDetector(gestureListener);
		// ScaleGestureDetector needs a Context, taken from the current activity, so one must be
		// available when this is built.
		this.scaleDetector = new ScaleGestureDetector(
			TTActivityManager.getInstance().getCurrentActivity().getActivity(), 
			gestureListener);
	}

	public void onTouchEvent(MotionEvent event) {
		this.scaleDetector.onTouchEvent(event);
		this.rotationDetector.onTouchEvent(event);
	}
}
