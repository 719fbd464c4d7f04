/*
 * Turns raw touch events for one view, or for a whole activity, into recorded gesture actions.
 * addTouchEvent starts a new action on each ACTION_DOWN, finds the touched view and its screen
 * offset when no view is bound, and feeds each event to two helper detectors built with this
 * object. Complete, valid actions go into a concurrent deque. handleQueue starts a thread that
 * runs sendLoop, which drops, merges, waits on or sends the head of that deque until the deque is
 * empty.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureAction;
import com.dalnonex.android.touchtest.recording.gestures.TTMultiGestureAction;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorCondition;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public class TTGestureDetector {
	
	/**
	 * Concurrent because addTouchEvent appends on the caller's thread while sendLoop removes
	 * entries on threads started by handleQueue.
	 */
	private final Deque<TTGestureAction> pendingActions = new ConcurrentLinkedDeque<TTGestureAction>();
	/**
	 * Replaced at each ACTION_DOWN, so the same object may already be queued; later setAction,
	 * setExtraInfo or invalidatePrecisionRecording calls change that queued entry too.
	 */
	private TTGestureAction currentAction = new TTGestureAction();

	/**
	 * handleQueue may start several threads; this lock, together with the synchronized sendLoop,
	 * makes them drain the queue one at a time.
	 */
	private Object sendLock = new Object();
	/**
	 * Held weakly so the detector does not keep a view or activity alive; the getters return null
	 * once it is collected.
	 */
	private WeakReference<View> viewRef;
	private WeakReference<Activity> activityRef;
	
	private TTSimpleGestureDetector simpleDetector = new TTSimpleGestureDetector(this);
	private TTPinchOrRotationDetector pinchDetector = new TTPinchOrRotationDetector(this);
	
	/**
	 * A null view makes this an activity-wide detector, for which addTouchEvent looks up the
	 * touched view on every new gesture.
	 */
	public TTGestureDetector(View view) {
		setView(view);
	}
	
	public void setActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}
	public Activity getActivity() {
		if (activityRef == null) { return null; }
		else { return activityRef.get(); } 
	}
	public void setView(View view) {
		viewRef = new WeakReference<View>(view);
	}
	public View getView() {
		if (viewRef == null) { return null; }
		else { return viewRef.get(); } 
	}

	public void invalidatePrecisionRecording() {
		if (currentAction == null) { return; }
		currentAction.setValid(false);
	}

	/**
	 * Taps, double taps and long presses get the option "tapOffset" and swipes get
	 * "swipeLocation"; other names keep the previous option name. The action must be non-null, or
	 * equals throws.
	 */
	public void setAction(String action) {
		if (currentAction == null) { return; }
		currentAction.setAction(action);

		if (action.equals("doubleTap") || action.equals("longPress") || action.equals("tap")) {
			currentAction.setOptionName("tapOffset");
		}
		else if (action.equals("swipe")) {
			currentAction.setOptionName("swipeLocation");
		}
	}

	/**
	 * send later casts this value to Point for taps and to Float for pinch and rotate.
	 */
	public void setExtraInfo(Object extra) {
		currentAction.setExtraInfo(extra);
	}

	/**
	 * Handles logic for each touch event 
	 * 
	 *   Passes the event to the simple and pinch-rotation detectors
	 *   Adds current event to the action being built
	 *   Upon completion of an action, the action is added to the pending list
	 *     The actions in the pending list are sent by a background thread rather than here,
	 *     because some actions must wait / preview the next actions in order to recognize gestures 
	 */
	public void addTouchEvent(MotionEvent event) {
		// The copy is the one stored and shifted to view-relative coordinates, while the untouched
		// original goes to the detectors.
		final MotionEvent copyEvt = MotionEvent.obtain(event);
		
		// Only a down event starts a new action; every later event extends the current one.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			currentAction = new TTGestureAction();
			if (getView() != null) {
				currentAction.setView(getView());
			}
			else {
				TTLog.log("Inpecting focusable view at " + event.getRawX() + "," + event.getRawY());
				// Find a focusable view if you can
				View view = TTTouchLocator.findFirstViewAt(
														   event.getRawX(), event.getRawY(),
														   new TTTouchLocatorCondition() {
															   @Override
															   public boolean accept(View view) {
																   TTLog.logInfo("Found " + view + " (" + view.isFocusableInTouchMode() + ")");
																   
																   // First pass accepts only a shown view that is
																   // focusable in touch mode.
																   if (view.isShown() && view.isFocusableInTouchMode()) { return true; }
																   return false;
															   }
														   });
				
				// Fall back to any visible view
				if (view == null) {
					TTLog.log("Inpecting visible view at " + event.getRawX() + "," + event.getRawY());
					
					// Fallback pass accepts any shown view at the same raw point.
					view = TTTouchLocator.findFirstViewAt(
														  event.getRawX(), event.getRawY(),
														  new TTTouchLocatorCondition() {
															  @Override
															  public boolean accept(View view) {
																  if (view.isShown()) { return true; }
																  return false;
															  }
														  });
				}
				
				if (view != null) {
					currentAction.setView(view);
					
					int[] locs = new int[2];
					// The view's top-left screen corner becomes the action's offset; with a corner
					// at (100, 300), a copied point at (130, 350) becomes (30, 50) below.
					view.getLocationOnScreen(locs);
					int x = locs[0];
					int y = locs[1];
					currentAction.setXOffset(x);
					currentAction.setYOffset(y);
				}
				else {
					// With no view under the finger the action is marked invalid, so it is never
					// queued.
					currentAction.setValid(false);
				}
			}
		}
		
		
		// Make the copied event's coordinates relative to the touched view's screen location
		copyEvt.offsetLocation(-currentAction.getXOffset(), -currentAction.getYOffset());

		
		// Feed the original event to the gesture detectors
		simpleDetector.onTouchEvent(event);
		// Both detectors see raw, unshifted coordinates.
		pinchDetector.onTouchEvent(event);
		currentAction.add(copyEvt);
		
		
		// Only complete, valid actions are queued; an action invalidated after queuing is dropped
		// later by detectInvalid.
		if (currentAction.isComplete() && currentAction.isValid()) {
			pendingActions.add(currentAction);
		}
	}
	
	/** 
	 * Sends any queued actions on a background thread.
	 */
	public void handleQueue() {
		// No thread is started when nothing is pending.
		if (pendingActions.size() == 0) { return; }
		
		new Thread(new Runnable() {
			@Override
			public void run() {
			TTGestureDetector.this.sendLoop();
			}
		}).start();
	}
	
	public synchronized void sendLoop() {
		synchronized(sendLock) {
			/* Give in-flight gestures a moment before sending */
			try { Thread.sleep(250); } catch (InterruptedException e) {}
			
			// Each pass tries the checks in order, and the first one that acts ends the pass;
			// invalid heads go first, so the later checks see a valid head. The pending-pan wait
			// comes before the double-tap merge, so a lone unknown action gets time for a
			// following double tap. If no check acts, the loop simply tries again.
			while(pendingActions.size() != 0) {
				if (detectInvalid()) {																					continue; }
				if (detectPendingPan()) { 
					// Waits one double-tap timeout, then re-checks the queue.
					try { Thread.sleep(ViewConfiguration.getDoubleTapTimeout()); }catch(InterruptedException e) { e.printStackTrace(); }
																															continue; }
				if (detectDoubleTap()) {																				continue; }
				if (detectSimpleGesture()) {																			continue; }
				if (detectPan()) {																						continue; }
			}
		}
	}

	/** Checks to see if there is a new pending swipe or pan */
	public boolean detectPendingPan() {
		// With a 300 ms double-tap timeout this is 550 ms; a lone unknown action whose last event
		// is younger than that is held back.
		final long lookAheadTime = 250 + ViewConfiguration.getDoubleTapTimeout();
		if (pendingActions.size() != 1) { return false; }
		
		TTGestureAction head = pendingActions.peekFirst();
		if (!head.getAction().equals("unknown") 
				|| SystemClock.uptimeMillis() - head.getMostRecentEvent().getEventTime() >= lookAheadTime) {
			return false;
		}
		return true;
	}

	/** Drops the head action if it is invalid */
	public boolean detectInvalid() {
		// The loop guarantees a non-empty queue, so head is not null here.
		TTGestureAction head = pendingActions.peekFirst();
		if (!head.isValid()) { pendingActions.removeFirst(); }
		else { return false; }
		return true;
	}
	
	/**
	 * These will attempt to replace (2) individual taps with (1) double tap
	 * FIXME: This isn't taking into account spatial proximity.
	 */
	public boolean detectDoubleTap() {
		// An unknown head followed by a doubleTap is merged into one multi action, recorded as a
		// double tap with the "tapOffset" option.
		if (pendingActions.size() < 2) { return false; }
		
		Iterator<TTGestureAction> i = pendingActions.iterator();
		TTGestureAction head = i.next(), secondInQueue = i.next();
		if (!head.getAction().equals("unknown") || !secondInQueue.getAction().equals("doubleTap")) {
			return false;
		}
		TTMultiGestureAction ma = new TTMultiGestureAction();
		ma.add(pendingActions.removeFirst());
		ma.add(pendingActions.removeFirst());
		ma.setAction("doubleTap");
		ma.setOptionName("tapOffset");
		
		send(ma);
		return true;
	}

	/**
	 * Sends the head action if it has already been recognized.
	 *  */
	public boolean detectSimpleGesture() {
		// Any already-named head, such as tap, pinch or rotate, is sent unchanged.
		if (!pendingActions.peekFirst().getAction().equals("unknown")) {
			send(pendingActions.removeFirst());
			return true;
		}
		return false;
	}

	/** Detects regular swipes and pan gestures */
	public boolean detectPan() {
		final long lookAheadTime = 250 + ViewConfiguration.getDoubleTapTimeout();
		// A lone unknown action becomes a pan only once its last event is older than the
		// look-ahead window, so detectPendingPan has already let it wait.
		if (pendingActions.size() == 1) {
			TTGestureAction head = pendingActions.peekFirst();
			if (!head.getAction().equals("unknown") 
					|| SystemClock.uptimeMillis() - head.getMostRecentEvent().getEventTime() <= lookAheadTime) {
				return false;
			}
			head.setAction("pan");
			send(pendingActions.removeFirst());
			return true;
		}

		Iterator<TTGestureAction> i = pendingActions.iterator();
		TTGestureAction head = i.next(), secondInQueue = i.next();
		// With two or more queued, an unknown head that is not followed by a doubleTap becomes a
		// pan without waiting.
		if (!head.getAction().equals("unknown") || secondInQueue.getAction().equals("doubleTap")) {
			return false;
		}
		
		head.setAction("pan");
		send(pendingActions.removeFirst());
		return true;
	}

	public void send(TTGestureAction action) {
		// Invalid actions are dropped silently.
		if (!action.isValid()) { return; }
		
		final String actionName = action.getAction();
		final View v = action.getView();
		
		if (actionName.equals("tap")) {
			// The tap's Point is shifted in place by the stored offsets; for example (130, 350)
			// with offset (100, 300) becomes (30, 50).
			Point tapOffset = ((Point)action.getExtraInfo());
			final int x = tapOffset.x;
			final int y = tapOffset.y;
			tapOffset.x = x - action.getXOffset();
			tapOffset.y = y - action.getYOffset();
		}
		
		// Any non-tap gesture on a map view is recorded as a map region, so it never reaches the
		// pinch, rotate or pan branches.
		if (!actionName.equals("tap") && TTNativeElement.isMapView(v)) {
			TTRecorder.recordSetMapRegion(v);				  
		}
		else if (actionName.equals("pinch")) {
			float scale = (Float)action.getExtraInfo();
			TTRecorder.recordPinch(v, scale, action.toJSON());
		}
		else if (actionName.equals("rotate")) {
			float angle = (Float)action.getExtraInfo();
			TTRecorder.recordRotate(v, angle, action.toJSON());
		}		
		else if ((actionName.equals("doubleTap"))) {
			// The precision options are looked up under the option name set by setAction or
			// detectDoubleTap.
			TTRecorder.recordDoubleTapWithOptions(v, action.getPrecision(action.getOptionName()));
		}
		else if (actionName.equals("tap")) {
			TTRecorder.recordTapWithOptions(v, action.getPrecision(action.getOptionName()));
		}
		else if (actionName.equals("pan")) {
			TTRecorder.recordPan(v, action.toJSON());
		}
		else {
			TTLog.log("INVALID ACTION WHILE RECORDING TOUCH EVENTS: " + action.getAction());
		}
	}
}
