package com.dalnonex.android.touchtest.recording.gestures;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.gestures.detectors.TTGestureDetector;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.utils.RecursiveViewIterator;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A singleton that keeps the gesture detectors of the current activity and its views.
 * 
 * @see TTGestureDetector
 */
public class TTGestureManager {
	
	WeakReference<Activity> activityRef = null;
	/**
	 * Keys are the activity and its views. Weak keys let a destroyed activity or detached view
	 * drop its detector without explicit removal.
	 */
	Map<Object,TTGestureDetector> detectors = new WeakHashMap<Object,TTGestureDetector>();

	private TTGestureManager() {}
	
	public static TTGestureManager getInstance() { return Singleton.instance; }
	/**
	 * The holder class creates the instance on the first getInstance call, and JVM class
	 * initialization makes that creation thread-safe.
	 */
	private static class Singleton {
		private static final TTGestureManager instance = new TTGestureManager();
	}

	private static final boolean isNonTextView(View view) { return !(view instanceof Button || view instanceof TextView || view instanceof Spinner); }

	/** @returns The activity that this is attached to. Note that this may be null! */
	public Activity getActivity() {
		if (activityRef == null) { return null; }
		return activityRef.get();
	}

	private void invalidateDetector(TTGestureDetector d) {
		if (d != null) { d.invalidatePrecisionRecording(); }
	}

	/** Invalidates touch event recording, if attached to an activity or a view */
	public void invalidatePrecisionRecording() {
		if (getActivity() == null) { return; }
		invalidateDetector(detectors.get(getActivity()));
	}

	/** Invalidates activity-wide touch event recording, if it was attached */
	public void invalidatePrecisionRecording(final Activity activity) {
		assert activity != null;
		invalidateDetector(detectors.get(activity));
	}

	/**
	 * Invalidates touch event recording on this view if it was previously enabled
	 * NOTE: This also walks the hierarchy since touch events propagate
	 */
	public void invalidatePrecisionRecording(final View view) {
		assert view != null;
		// The activity-wide detector sees every touch in the window, including touches on this
		// view, so it is invalidated too.
		invalidatePrecisionRecording();
		invalidateDetector(detectors.get(view));
		
		// A touch on this view also reaches ancestors that have their own detectors, so each
		// registered parent is invalidated.
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent instanceof View && detectors.containsKey(parent)) {
				invalidateDetector(detectors.get(parent));
			}
			parent = parent.getParent();
		}
		
		// Descendants are included because the touch may have landed on a child view.
		RecursiveViewIterator it = new RecursiveViewIterator(view);
		while(it.hasNext()) {
			invalidateDetector(detectors.get(it.next()));
		}
	}

	/**
	 * Adds a TTGestureDetector for the activity in preparation for touch event recording 
	 */
	public void initTouchEvent(final Activity activity) {
		// Nothing is tracked while not recording or while the touch locator is enabled. The same
		// guard appears in onTouchEvent and handleQueue.
		if (!TTRecorder.isRecording() || TTTouchLocator.isEnabled()) {
			return;
		}
		assert activity != null;
		
		// Switching to another activity discards every detector of the previous one. Calling again
		// for the same activity keeps them.
		if (activity != getActivity()) {
			activityRef = new WeakReference<Activity>(activity);
			detectors = new WeakHashMap<Object,TTGestureDetector>();
		}
		
		// Each activity has one detector. Repeated calls reuse it, so its queued actions survive.
		TTGestureDetector activityDetector = detectors.get(activity);
		if (activityDetector == null) {
			// The activity detector has no fixed view. It looks up the touched view on every
			// ACTION_DOWN.
			activityDetector = new TTGestureDetector(null);
			activityDetector.setActivity(activity);
			detectors.put(activity, activityDetector);
		}
	}

	/** Passes a touch event to the detector of the specified activity */
	public void onTouchEvent(final Activity activity, final MotionEvent event) {
		if (!TTRecorder.isRecording() || TTTouchLocator.isEnabled()) {
			return;
		}
		assert activity != null;
		assert event != null;

		TTGestureDetector detector = detectors.get(activity);
		if (detector != null) { detector.addTouchEvent(event); }
	}

	/** Handles the send queue for all detectors belonging to this activity. */
	public void handleQueue() {
		if (!TTRecorder.isRecording() || TTTouchLocator.isEnabled()) {
			return;
		}
		
		// The activity detector is drained first. Every other key is treated as a view.
		TTGestureDetector activityDetector = detectors.get(getActivity());
		if (activityDetector != null) {
			activityDetector.handleQueue();
			System.out.println("ACTIVITY HANDLE QUEUE");
		}

		for(Map.Entry<Object, TTGestureDetector> entry : detectors.entrySet()) {
			// The activity was already handled above.
			if (entry.getKey() instanceof Activity) { continue; };
			final View v = (View)entry.getKey();
			TTGestureDetector d = entry.getValue();
			
			d.handleQueue();
			System.out.println("View: " + v.toString());
		}
	}
}
