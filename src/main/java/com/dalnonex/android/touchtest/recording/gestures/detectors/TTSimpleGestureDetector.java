/*
 * Wraps a framework GestureDetector whose listener is bound to the given TTGestureDetector, and
 * passes every event through.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalnonex.android.touchtest.TTActivityManager;

public class TTSimpleGestureDetector {
	
	private GestureDetector gestureDetector;
	private TTSimpleOnGestureListener gestureListener;
	
	public TTSimpleGestureDetector(TTGestureDetector detector) {
		gestureListener = new TTSimpleOnGestureListener(detector);
		// The Context comes from the current activity, so one must exist at construction.
		gestureDetector = new GestureDetector(
				TTActivityManager.getInstance().getCurrentActivity().getActivity(), gestureListener);
	}

	public void onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
	}
}
