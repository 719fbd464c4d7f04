/*
 * Builds touchscreen MotionEvents and injects them into the system: taps with retries, pans built
 * from scaled deltas, and recorded multitouch gestures replayed with their timing. initInjector
 * picks the delivery path once per process. On Jelly Bean and later it is a reflected InputManager
 * injector, before that a reflected window manager injector, and if reflection throws, a plain
 * Instrumentation; every sender tests them in that order. Events of one gesture share the static
 * downTime, set when a down is sent. Multitouch playback first turns recorded per-pointer deltas
 * into absolute positions by accumulating them into the gestures, then sends the results at the
 * recorded intervals.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Instrumentation;
import android.graphics.PointF;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.PointerGesture;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.PointerState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Injects taps, pans and multitouch gestures on views, through InputManager, the window
 * manager or Instrumentation depending on what is available on the platform.
 */
public class TTToucher {
	/**
	 * Instance returned by the reflected InputManager.getInstance(); when it is set, the senders
	 * use it ahead of every other path.
	 */
	private static Object inputManager;

	/**
	 * Reflected window manager interface, set only below Jelly Bean and only when every reflective
	 * lookup succeeded.
	 */
	private static Object windowManager;

	/**
	 * Inject method of whichever of inputManager or windowManager was set; it is assigned before
	 * that field, so a non-null manager always has it ready.
	 */
	private static Method injectMethod;

	/**
	 * Only created when initInjector's reflection throws; it is the last fallback, so if it is
	 * also null the senders throw a NullPointerException.
	 */
	private static Instrumentation instrumentation;

	/**
	 * Most recent event built by createPointerEvent or obtainMultiTouchEvent, kept so that
	 * recycleLastEvent can release it once it has been sent.
	 */
	private static MotionEvent lastEvent;

	/**
	 * Shared down time for every event of the current gesture, refreshed each time a down is sent
	 * so that later moves and the up report the same gesture start.
	 */
	private static long downTime;

	/**
	 * Pause in milliseconds before each tap retry in tapWithRetry.
	 */
	private static final long retryDelayMillis = 200;

	/**
	 * Number of extra attempts after the first failed tap, so a tap is tried at most six times.
	 */
	private static final int maxRetries = 5;

	/**
	 * Guards the one-time reflective setup in initInjector.
	 */
	private static final Object lock = new Object();

	/**
	 * Holds the position and the interval of a single-pointer motion event.
	 */
	public static class TTMotionEventPlayer
	{
		/**
		 * In pan, the time to sleep after this event is sent; tap passes -1 here and holds through
		 * its own argument instead.
		 */
		long interval;
		/**
		 * For pan, posX and posY arrive as deltas from the previous move and are overwritten in
		 * place with the absolute screen position.
		 */
		float posX;
		float posY;

		public TTMotionEventPlayer(long interval, float posX, float posY)
		{
			this.interval = interval;
			this.posX = posX;
			this.posY = posY;
		}
	}

	/**
	 * Pairs a recorded gesture event with its interval.
	 */
	public static class TTMultiTouchMotionEventPlayer
	{
		/**
		 * Recorded gesture step; playback changes its pointers' raw positions and ids in place.
		 */
		TTMotionEventGestureRecorder.PointerGesture gestureEvent;
		/**
		 * Time until the next recorded step. The playable built for the next step uses it as its
		 * own delay.
		 */
		long interval;

		public TTMultiTouchMotionEventPlayer(TTMotionEventGestureRecorder.PointerGesture gestureEvent, long interval)
		{
			this.gestureEvent = gestureEvent;
			this.interval = interval;
		}
	}

	/**
	 * Contains playback info about one multitouch MotionEvent.
	 */
	public static class TTMultiTouchPlayableMotionEvent {
		/**
		 * Delay in milliseconds after the previous playable before this one is sent; multitouch
		 * sleeps for it and advances the event time by it.
		 */
		long eventTimeDelta;
		/**
		 * Full MotionEvent action, which for pointer down or up may carry the pointer index in the
		 * bits above ACTION_POINTER_INDEX_SHIFT.
		 */
		int action;
		int pointerCount;
		/**
		 * Pointer ids and coordinates are matched by position; multitouch passes both arrays to
		 * MotionEvent.obtain together with pointerCount.
		 */
		int[] pointerIds;
		MotionEvent.PointerCoords[] pointerCoordinates;

		public TTMultiTouchPlayableMotionEvent(long eventTimeDelta,
				int action, int pointerCount, int[] pointerIds, MotionEvent.PointerCoords[] pointerCoordinates) {
			this.eventTimeDelta = eventTimeDelta;
			this.action = action;
			this.pointerCount = pointerCount;
			this.pointerIds = pointerIds;
			this.pointerCoordinates = pointerCoordinates;
		}

		@Override
		public String toString() {
			// Prints each pointer as its x and y values; throws if pointerCoordinates is null.
			StringBuilder sb = new StringBuilder();
			sb.append("TTMultiTouchPlayableMotionEvent [eventTimeDelta=");
			sb.append(eventTimeDelta);
			sb.append(", action=");
			sb.append(action);
			sb.append(", pointerCount=");
			sb.append(pointerCount);
			sb.append(", pointerIds=");
			sb.append(Arrays.toString(pointerIds));
			sb.append(", pointerCoordinates=");
			sb.append("[");
			for (int i=0; i < pointerCoordinates.length; i++) {
				if(i > 0) {
					sb.append(", ");
				}
				sb.append("x[").append(i).append("]=").append(pointerCoordinates[i].x).append(", ");
				sb.append("y[").append(i).append("]=").append(pointerCoordinates[i].y);
			}
			sb.append("]");		
			sb.append("]");
			return sb.toString();
		}

	}

	/**
	 * Injects a tap
	 * @param trigger A <code>TTMotionEventPlayer</code> object containing the tap position
	 * @param holdDuration How long the touch is held down, in milliseconds
	 * @return True if tap was injected successfully, false otherwise
	 */
	private static boolean injectTouch(TTMotionEventPlayer trigger, long holdDuration) {
		// Example: a tap at (120, 300) held for 100 ms sends a down at (120, 300), sleeps 100 ms,
		// then sends an up at the same point with the same downTime.
		float posX = trigger.posX;
		float posY = trigger.posY;
		try {
			// Picks the delivery path before the first injection; if reflection fails, this leaves
			// only instrumentation set.
			initInjector();
			boolean touchDownInjected = false;
			boolean touchDownTried = false;
			// The loop body runs at most once with effect: when the down injection reports false,
			// the second pass hits touchDownTried and returns false without sending an up.
			do {
				if(touchDownTried) {
					return false;
				}
				touchDownTried = true;
				TTLog.debug("TTToucher injectInputEvent down at " + posX + " " + posY + " for " + holdDuration);
				if (inputManager != null) {
					// Taken just before the down event is built, because createPointerEvent reads
					// downTime and the matching up must carry the same value.
					downTime = SystemClock.uptimeMillis();		
					// The second argument 2 is passed as the int mode parameter of the reflected
					// injectInputEvent; the result is unboxed from the reflective return value.
					touchDownInjected = (Boolean) injectMethod.invoke(inputManager, createPointerEvent(posX, posY, MotionEvent.ACTION_DOWN), 2);
				}
				else if (windowManager != null) {
					downTime = SystemClock.uptimeMillis();
					// The window manager injector takes a boolean as its second argument, which is
					// passed as true.
					touchDownInjected = (Boolean) injectMethod.invoke(windowManager, createPointerEvent(posX, posY, MotionEvent.ACTION_DOWN), true);
				}
				else {
					downTime = SystemClock.uptimeMillis();
					instrumentation.sendPointerSync(createPointerEvent(posX, posY, MotionEvent.ACTION_DOWN));
					// sendPointerSync returns nothing, so success is assumed unless it throws.
					touchDownInjected = true;
				}
			}while(!touchDownInjected);			
			// The down event is released before the hold so that lastEvent is free for the up
			// event.
			recycleLastEvent();
			Thread.sleep(holdDuration);
			TTLog.debug("TTToucher injectInputEvent up at " + posX + " " + posY);
			boolean touchUpInjected = false;
			if (inputManager != null) {
				touchUpInjected = (Boolean) injectMethod.invoke(inputManager, createPointerEvent(posX, posY, MotionEvent.ACTION_UP), 2);
			}
			else if (windowManager != null) {
				touchUpInjected = (Boolean) injectMethod.invoke(windowManager, createPointerEvent(posX, posY, MotionEvent.ACTION_UP), true);
			}
			else {
				instrumentation.sendPointerSync(createPointerEvent(posX, posY, MotionEvent.ACTION_UP));
				touchUpInjected = true;
			}
			// The overall result is only that of the up injection, because reaching this point
			// already required a successful down.
			return touchUpInjected;
		} catch (Exception e) {
			// Any reflective or interrupt failure ends the tap with false; the finally block still
			// releases the last event.
			TTLog.log("TTToucher injectInputEvent error : " + e, e);
			return false;
		} finally {
			recycleLastEvent();
		}
	}

	private static void initInjector() {
		// Uses double-checked locking on lock, so concurrent first calls run the reflective lookup
		// once and later calls skip the lock entirely.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (inputManager == null) {
					synchronized (lock) {
						if (inputManager == null) {
							// Reaches the InputManager singleton and its
							// injectInputEvent(InputEvent, int) by reflection.
							Class<?> clazz = Class.forName("android.hardware.input.InputManager");
							Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
							injectMethod = clazz.getDeclaredMethod("injectInputEvent", InputEvent.class, int.class);

							inputManager = getInstanceMethod.invoke(null);
						}
					}
				}
			}
			else {
				if (windowManager == null) {
					synchronized (lock) {
						if (windowManager == null) {
							// Below Jelly Bean, fetches the window service binder from
							// ServiceManager, wraps it through IWindowManager.Stub.asInterface and
							// looks up injectPointerEvent(MotionEvent, boolean) on the resulting
							// class.
							Class<?> sfClass = Class.forName("android.view.IWindowManager$Stub");
							Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
							Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", new Class[] { String.class });
							Object ibwObject = getServiceMethod.invoke(null, new Object[] { "window" });
							Method asInterfaceMethod = sfClass.getDeclaredMethod("asInterface", new Class[] { Class.forName("android.os.IBinder") });
							Object windowManagerObject = asInterfaceMethod.invoke(null, new Object[] { ibwObject });
							injectMethod = windowManagerObject.getClass().getDeclaredMethod("injectPointerEvent", new Class[] { MotionEvent.class, boolean.class });
							// Assigned last, after injectMethod, so the null check above only
							// passes once the whole setup has succeeded.
							windowManager = windowManagerObject;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any reflective failure falls back to Instrumentation; inputManager and windowManager
			// stay null, so the senders reach the instrumentation branch. A new instance is
			// created on every failing call.
			instrumentation = new Instrumentation();
		}
	}

	static MotionEvent createPointerEvent(float posX, float posY, int action) {
		// Builds a one-pointer touchscreen event with pointer id 0 at the given point; the event
		// time is now, and the down time is the shared downTime set when the down was sent.
		final long eventTime = SystemClock.uptimeMillis();
		MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
		pointerCoords.pressure = 1;
		pointerCoords.size = 1;
		pointerCoords.x = posX;
		pointerCoords.y = posY;
		TTLog.debug("TTToucher injectInputEvent " + action + " at " + pointerCoords.x + " " + pointerCoords.y +  " for " + eventTime);
		// The event is also stored in lastEvent, so the caller must send it before
		// recycleLastEvent runs, and must not keep it after that.
		lastEvent = MotionEvent.obtain(downTime, eventTime, action, 1, new int[] { 0 }, new MotionEvent.PointerCoords[] { pointerCoords }, 0, 1.6f, 1.6f, 2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);		
		return lastEvent;
	}

	/**
	 * Builds the MotionEvent for one step of a multitouch playback. Handles:
	 * <ul>
	 * <li> No previous event (this point sets the initial action down point)
	 * <li> A pointer removed since the previous event: its id is set to -1 and the ids
	 * of the following pointers are shifted down
	 * </ul>
	 * @param coords PointerCoords containing the point at which the multitouch event was created
	 * @param mtp2 The current gesture event
	 * @param eventPair The previous gesture event, or null for the first one
	 * @return a multitouch MotionEvent containing multiple pointers
	 */
	static MotionEvent obtainMultiTouchEvent(
			MotionEvent.PointerCoords coords,
			TTMultiTouchMotionEventPlayer mtp2,
			TTMultiTouchMotionEventPlayer eventPair) {
		// Used only for the first step, where the down event is stamped with the current uptime.
		final long initialEventTime = SystemClock.uptimeMillis();
		
		int pointerCount;
		
		MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
		pointerCoords.pressure = 1;
		pointerCoords.size = 1;
		pointerCoords.x = coords.x;
		pointerCoords.y = coords.y;
		
		// First step: a single-pointer down at the starting point; storing that point as the
		// action pointer's raw position gives the next step its base to offset from.
		if (eventPair == null) {
			pointerCount = 1;
			lastEvent = MotionEvent.obtain(downTime, initialEventTime, MotionEvent.ACTION_DOWN, pointerCount, new int[] { 0 }, new MotionEvent.PointerCoords[] { pointerCoords }, 0, 1.0f, 1.0f, 8, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			mtp2.gestureEvent.getActionPointer().rawX = pointerCoords.x;
			mtp2.gestureEvent.getActionPointer().rawY = pointerCoords.y;
			return lastEvent;
		}
		
		// Event time chains from the previous step: its stored timestamp plus its interval, and
		// the new time is written back onto it at the end.
		final long eventTime = eventPair.gestureEvent.getTimestamp() + eventPair.interval;
		
		TTMotionEventGestureRecorder.PointerGesture currentGestureEvent = mtp2.gestureEvent;
		TTMotionEventGestureRecorder.PointerGesture oldGesturePair = eventPair.gestureEvent;
		
		// When the pointer count drops, the previous action pointer is marked with -1 and each
		// pointer after it gets its id lowered by one. Example: ids 0, 1, 2 with pointer 1 lifted
		// become 0, -1, 1.
		if (currentGestureEvent.getPointerCount() < oldGesturePair.getPointerCount()) {
			// A pointer has been removed: mark the previous action pointer with id -1.
			int index = oldGesturePair.getActionPointer().getPointerId();
			oldGesturePair.getActionPointer().setPointerId(-1);
			// The loop starts at the lifted pointer's id and indexes by position, so it relies on
			// ids and positions matching in the previous step.
			for (int i=index+1; i < oldGesturePair.getPointerCount(); i++) {
				// Shift the ids of the following pointers down by 1.
				TTMotionEventGestureRecorder.PointerState oldPointer = oldGesturePair.getPointer(i);
				oldPointer.setPointerId(oldPointer.getPointerId()-1);
			}
		}

		switch (currentGestureEvent.getAction()) {
		case PointerGesture.ACTION_DOWN:
			List<MotionEvent.PointerCoords> pCoordsList = new ArrayList<MotionEvent.PointerCoords>();
			boolean isAnyPointerUp = false;
			// Every pointer but the last is offset by the same-position pointer of the previous
			// step; the last one is handled below as the action pointer.
			for (int i=0; i < currentGestureEvent.getPointerCount()-1; i++) {
				MotionEvent.PointerCoords tmpPointerCoord = new MotionEvent.PointerCoords();
				tmpPointerCoord.pressure = 1;
				tmpPointerCoord.size = 1;
				// Stored raw positions act as running totals. Example: previous (300, 400) plus a
				// recorded delta of (4, -2) gives (304, 398), which is written back for the next
				// step.
				tmpPointerCoord.x = oldGesturePair.getPointer(i).rawX + currentGestureEvent.getPointer(i).rawX;
				tmpPointerCoord.y = oldGesturePair.getPointer(i).rawY + currentGestureEvent.getPointer(i).rawY;
				currentGestureEvent.getPointer(i).rawX = tmpPointerCoord.x;
				currentGestureEvent.getPointer(i).rawY = tmpPointerCoord.y;
				pCoordsList.add(tmpPointerCoord);
				// A non-action pointer marked as up turns this down step into a plain move.
				if (!isAnyPointerUp && currentGestureEvent.getPointer(i).getAction() == MotionEvent.ACTION_UP) {
					isAnyPointerUp = true;
				}
			}
			int action = MotionEvent.ACTION_DOWN;
			if (isAnyPointerUp) {
				action = MotionEvent.ACTION_MOVE;
			} else {
				if (currentGestureEvent.getPointerCount() > 1) {
					// With more than one pointer, the action is a pointer down carrying the action
					// index. Example: index 1 gives (1 << 8) | ACTION_POINTER_DOWN.
					action = currentGestureEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					action |= MotionEvent.ACTION_POINTER_DOWN;
				}
			}
			// Offset the action pointer by the previous event's action pointer position.
			MotionEvent.PointerCoords tmpActionPointer = new MotionEvent.PointerCoords();
			tmpActionPointer.pressure = 1;
			tmpActionPointer.size = 1;
			tmpActionPointer.x = oldGesturePair.getActionPointer().rawX + currentGestureEvent.getActionPointer().rawX;
			tmpActionPointer.y = oldGesturePair.getActionPointer().rawY + currentGestureEvent.getActionPointer().rawY;
			currentGestureEvent.getActionPointer().rawX = tmpActionPointer.x;
			currentGestureEvent.getActionPointer().rawY = tmpActionPointer.y;
			pCoordsList.add(tmpActionPointer);

			// Pointer ids come straight from the current gesture, while the coordinates list has
			// the action pointer last, so the two arrays line up only when the action pointer is
			// the last one.
			lastEvent = MotionEvent.obtain(downTime, eventTime, action, currentGestureEvent.getPointerCount(), currentGestureEvent.getPointerIds() , pCoordsList.toArray(new MotionEvent.PointerCoords[pCoordsList.size()]), 0, 1.0f, 1.0f, 8, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			break;

		case PointerGesture.ACTION_MOVE:
			List<MotionEvent.PointerCoords> pointerCoordsList = new ArrayList<MotionEvent.PointerCoords>();
			// A move offsets every pointer by its same-position counterpart in the previous step
			// and writes the sums back.
			for (int i=0; i < currentGestureEvent.getPointerCount(); i++) {
				MotionEvent.PointerCoords tmpCoords = new MotionEvent.PointerCoords();
				tmpCoords.pressure = 1;
				tmpCoords.size = 1;
				tmpCoords.x = oldGesturePair.getPointer(i).rawX + currentGestureEvent.getPointer(i).rawX;
				tmpCoords.y = oldGesturePair.getPointer(i).rawY + currentGestureEvent.getPointer(i).rawY;
				currentGestureEvent.getPointer(i).rawX = tmpCoords.x;
				currentGestureEvent.getPointer(i).rawY = tmpCoords.y;
				pointerCoordsList.add(tmpCoords);
			}
			lastEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, currentGestureEvent.getPointerCount(), currentGestureEvent.getPointerIds() ,pointerCoordsList.toArray(new PointerCoords[pointerCoordsList.size()]),0, 1.0f, 1.0f, 8, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			List<MotionEvent.PointerCoords> actionPointerUpCoordsList = new ArrayList<MotionEvent.PointerCoords>();
			for (int i=0; i < currentGestureEvent.getPointerCount(); i++) {
				MotionEvent.PointerCoords tmpCoords = new MotionEvent.PointerCoords();
				tmpCoords.pressure = 1;
				tmpCoords.size = 1;
				// For a pointer up, the previous positions are looked up by pointer id, matched
				// against the loop index, rather than by position.
				tmpCoords.x = oldGesturePair.findPointerById(i).rawX + currentGestureEvent.getPointer(i).rawX;
				tmpCoords.y = oldGesturePair.findPointerById(i).rawY + currentGestureEvent.getPointer(i).rawY;
				currentGestureEvent.getPointer(i).rawX = tmpCoords.x;
				currentGestureEvent.getPointer(i).rawY = tmpCoords.y;
				actionPointerUpCoordsList.add(tmpCoords);
			}
			// With several pointers left, the action is a pointer up with the action index; with
			// one pointer it becomes a plain up.
			int actionCode = currentGestureEvent.getPointerCount() > 1 ? (currentGestureEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_UP) : MotionEvent.ACTION_UP;
			lastEvent = MotionEvent.obtain(downTime, eventTime, actionCode, currentGestureEvent.getPointerCount() ,currentGestureEvent.getPointerIds() ,actionPointerUpCoordsList.toArray(new PointerCoords[actionPointerUpCoordsList.size()]),0, 1.0f, 1.0f, 8, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			break;

		default:
			break;
		}
		
		// Store the new event time on the previous gesture event.
		eventPair.gestureEvent.setTimestamp(lastEvent.getEventTime());
		return lastEvent;
	}
	
	static TTMultiTouchPlayableMotionEvent buildMultiTouchPlayable(
			PointerCoords coords, TTMultiTouchMotionEventPlayer mtp2,
			TTMultiTouchMotionEventPlayer eventPair) {
		// Produces the same coordinates and actions as obtainMultiTouchEvent, but as timing data
		// instead of a MotionEvent; the event times are assigned later by multitouch.
		PointerCoords pointerCoords = new PointerCoords();
		pointerCoords.pressure = 1;
		pointerCoords.size = 1;
		pointerCoords.x = coords.x;
		pointerCoords.y = coords.y;
		if (eventPair == null) {
			mtp2.gestureEvent.getActionPointer().rawX = pointerCoords.x;
			mtp2.gestureEvent.getActionPointer().rawY = pointerCoords.y;
			// The first playable is a single-pointer down at the starting point with no delay; its
			// raw position seeds the accumulation for the following steps.
			return new TTMultiTouchPlayableMotionEvent(0, MotionEvent.ACTION_DOWN, 1, new int[] { 0 }, new PointerCoords[] { pointerCoords });
		}
		
		TTMotionEventGestureRecorder.PointerGesture currentGestureEvent = mtp2.gestureEvent;
		TTMotionEventGestureRecorder.PointerGesture oldGesturePair = eventPair.gestureEvent;
		
		// When a pointer was lifted, the old action pointer is marked with -1 and each current
		// pointer from that position on takes the id of the old pointer one position later.
		// Example: old ids 0, 1, 2 with 1 lifted give current ids 0, 2.
		if (currentGestureEvent.getPointerCount() < oldGesturePair.getPointerCount()) {
			// A pointer has been removed: mark the previous action pointer with id -1.
			int index = oldGesturePair.getActionPointer().getPointerId();
			oldGesturePair.getActionPointer().setPointerId(-1);
			for (int i=index+1; i < oldGesturePair.getPointerCount(); i++) {
				// The pointers after the removed one move down one position and keep their ids.
				TTMotionEventGestureRecorder.PointerState oldPointer = oldGesturePair.getPointer(i);
				currentGestureEvent.getPointer(i - 1).setPointerId(oldPointer.getPointerId());
			}
		} else if (currentGestureEvent.getPointerCount() == oldGesturePair.getPointerCount()) {
			// Same pointers as before: copy the pointer IDs by position.
			for (int i=0; i < currentGestureEvent.getPointerCount(); i++) {
				currentGestureEvent.getPointer(i).setPointerId(oldGesturePair.getPointer(i).getPointerId());
			}
		}
		// Stays null for any gesture action other than the three handled cases, and is returned
		// that way.
		TTMultiTouchPlayableMotionEvent playable = null;
		switch (currentGestureEvent.getAction()) {
		case PointerGesture.ACTION_DOWN:
			List<MotionEvent.PointerCoords> pCoordsList = new ArrayList<MotionEvent.PointerCoords>();
			boolean isAnyPointerUp = false;
			// Same split as in obtainMultiTouchEvent: the leading pointers are offset by position,
			// and the last one is treated as the action pointer.
			for (int i=0; i < currentGestureEvent.getPointerCount()-1; i++) {
				MotionEvent.PointerCoords tmpPointerCoord = new MotionEvent.PointerCoords();
				tmpPointerCoord.pressure = 1;
				tmpPointerCoord.size = 1;
				tmpPointerCoord.x = oldGesturePair.getPointer(i).rawX + currentGestureEvent.getPointer(i).rawX;
				tmpPointerCoord.y = oldGesturePair.getPointer(i).rawY + currentGestureEvent.getPointer(i).rawY;
				currentGestureEvent.getPointer(i).rawX = tmpPointerCoord.x;
				currentGestureEvent.getPointer(i).rawY = tmpPointerCoord.y;
				pCoordsList.add(tmpPointerCoord);
				if (!isAnyPointerUp && currentGestureEvent.getPointer(i).getAction() == MotionEvent.ACTION_UP) {
					isAnyPointerUp = true;
				}
			}
			int action = MotionEvent.ACTION_DOWN;
			if (isAnyPointerUp) {
				action = MotionEvent.ACTION_MOVE;
			} else {
				if (currentGestureEvent.getPointerCount() > 1) {
					action = currentGestureEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					action |= MotionEvent.ACTION_POINTER_DOWN;
				}
			}
			// Offset the action pointer by the previous event's action pointer position.
			MotionEvent.PointerCoords tmpActionPointer = new MotionEvent.PointerCoords();
			tmpActionPointer.pressure = 1;
			tmpActionPointer.size = 1;
			tmpActionPointer.x = oldGesturePair.getActionPointer().rawX + currentGestureEvent.getActionPointer().rawX;
			tmpActionPointer.y = oldGesturePair.getActionPointer().rawY + currentGestureEvent.getActionPointer().rawY;
			currentGestureEvent.getActionPointer().rawX = tmpActionPointer.x;
			currentGestureEvent.getActionPointer().rawY = tmpActionPointer.y;
			pCoordsList.add(tmpActionPointer);
			
			// The delay is the previous step's interval, so each playable waits out the time
			// recorded after the step before it.
			playable = new TTMultiTouchPlayableMotionEvent(eventPair.interval, action, currentGestureEvent.getPointerCount(), currentGestureEvent.getPointerIds() , pCoordsList.toArray(new MotionEvent.PointerCoords[pCoordsList.size()]));
			break;

		case PointerGesture.ACTION_MOVE:
			List<MotionEvent.PointerCoords> pointerCoordsList = new ArrayList<MotionEvent.PointerCoords>();
			for (int i=0; i < currentGestureEvent.getPointerCount(); i++) {
				MotionEvent.PointerCoords tmpCoords = new MotionEvent.PointerCoords();
				tmpCoords.pressure = 1;
				tmpCoords.size = 1;
				// The recorded gestures are changed in place, so preparing the same list a second
				// time would add the deltas onto positions that were already accumulated.
				tmpCoords.x = oldGesturePair.getPointer(i).rawX + currentGestureEvent.getPointer(i).rawX;
				tmpCoords.y = oldGesturePair.getPointer(i).rawY + currentGestureEvent.getPointer(i).rawY;
				currentGestureEvent.getPointer(i).rawX = tmpCoords.x;
				currentGestureEvent.getPointer(i).rawY = tmpCoords.y;
				pointerCoordsList.add(tmpCoords);
			}
			playable = new TTMultiTouchPlayableMotionEvent(eventPair.interval, MotionEvent.ACTION_MOVE, currentGestureEvent.getPointerCount(), currentGestureEvent.getPointerIds() ,pointerCoordsList.toArray(new PointerCoords[pointerCoordsList.size()]));
			break;

		case MotionEvent.ACTION_POINTER_UP:
			List<MotionEvent.PointerCoords> actionPointerUpCoordsList = new ArrayList<MotionEvent.PointerCoords>();
			for (int i=0; i < currentGestureEvent.getPointerCount(); i++) {
				MotionEvent.PointerCoords tmpCoords = new MotionEvent.PointerCoords();
				tmpCoords.pressure = 1;
				tmpCoords.size = 1;
				tmpCoords.x = oldGesturePair.getPointer(i).rawX + currentGestureEvent.getPointer(i).rawX;
				tmpCoords.y = oldGesturePair.getPointer(i).rawY + currentGestureEvent.getPointer(i).rawY;
				currentGestureEvent.getPointer(i).rawX = tmpCoords.x;
				currentGestureEvent.getPointer(i).rawY = tmpCoords.y;
				actionPointerUpCoordsList.add(tmpCoords);
			}
			// Example: two pointers with action index 0 give 0 | ACTION_POINTER_UP; a single
			// remaining pointer gives ACTION_UP.
			int actionCode = currentGestureEvent.getPointerCount() > 1 ? (currentGestureEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_UP) : MotionEvent.ACTION_UP;
			playable = new TTMultiTouchPlayableMotionEvent(eventPair.interval, actionCode, currentGestureEvent.getPointerCount(), currentGestureEvent.getPointerIds() ,actionPointerUpCoordsList.toArray(new PointerCoords[actionPointerUpCoordsList.size()]));
			break;

		default:
			break;
		}
		return playable;
	}

	/**
	 * Translates the given point relatively to the view's frame into real screen coordinates
	 * by using View.getLocationOnScreen()
	 * (which returns the View's top-left corner absolute position, the window title bar included)
	 * @param view
	 * @param offset If it's null or outside the view's bounds, the view's center will be used
	 * @return float array of size 2 containing x, y coordinates
	 */
	public static float[] getLocationInWindow(View view, PointF offset) {
		// Only offsets beyond the width or height fall back to the center; a negative offset is
		// used as given.
		final int[] viewPosition = new int[2];
		if(offset == null || offset.x > view.getWidth() || offset.y > view.getHeight()) {
			offset = new PointF(view.getWidth()/2.0f, view.getHeight()/2.0f);
			TTLog.log("Offset out of the view bounds, taking middle");
		}
		view.getLocationOnScreen(viewPosition);
		final float[] pointInView = new float[2];
		// The array starts at zero, so += stores the view's screen corner plus the offset.
		// Example: a view at (100, 200) that is 50 by 40, with no offset, gives (125, 220).
		pointInView[0] += viewPosition[0] + offset.x;
		pointInView[1] += viewPosition[1] + offset.y;
		return pointInView;
	}

	/**
	 * Translates the given point relatively to the view's frame into real screen coordinates
	 * by using View.getLocationOnScreen()
	 * @param view
	 * @param offset
	 * If it's null or outside the view's bounds, the view's center will be used
	 * @return float array of size 2 containing x, y coordinates
	 */
	public static float[] getLocationOnScreen(View view, PointF offset) {
		// Gives the same result as getLocationInWindow: the view's screen corner from
		// getLocationOnScreen plus the offset, with the center used when the offset is null or too
		// large.
		final int[] viewPosition = new int[2];
		if(offset == null || offset.x > view.getWidth() || offset.y > view.getHeight()) {
			offset = new PointF(view.getWidth()/2.0f, view.getHeight()/2.0f);
			TTLog.log("Offset out of the view bounds, taking middle");
		}
		view.getLocationOnScreen(viewPosition);
		final float[] pointInView = new float[2];
		pointInView[0] = offset.x + viewPosition[0];
		pointInView[1] = offset.y + viewPosition[1];
		return pointInView;
	}

	/**
	 * Injects one or more taps on the view at the given offset
	 * @param view
	 * @return True if tapped successfully, false otherwise
	 */
	public static boolean tap(float screenScale, View view, PointF offset, long interval, int tapNumber) {
		// All results are combined with AND, so any single failed tap makes the result false; with
		// tapNumber 0 no tap is sent and true is returned.
		boolean tapped = true;
		for (int i=0;i<tapNumber;i++){
			tapped &= tapWithRetry(screenScale, view, offset, interval, 0);
			try {
				// Waits half the double tap timeout after each tap, including the last, so that
				// consecutive taps fall within it.
				Thread.sleep(TTMotionEventGestureRecorder.doubleTapTimeout / 2);
			} catch (InterruptedException e) {
				TTLog.log("TTToucher injectInputEvent not possible on : " + view, e);
			}
		}
		return tapped;
	}

	private static boolean tapWithRetry(float screenScale, View view, PointF offset, long interval, int nRetry) {
		// The point is multiplied by this local scale of 1.0f and truncated to whole pixels; the
		// screenScale argument is not used in this computation.
		float scale = 1.0f;
		float[] point = getLocationInWindow(view, offset);
		point[0] = (int) (point[0] * scale);
		point[1] = (int) (point[1] * scale);
		TTLog.debug("TTToucher applying scale " + scale);
		// Each attempt recomputes the point, so a view that moved between attempts is tapped at
		// its new location.
		boolean tapped = injectTouch(new TTMotionEventPlayer(-1, point[0], point[1]), interval);
		if(!tapped) {
			TTLog.debug("TTToucher injectInputEvent not possible on : " + view + ", retrying...");
			// Retries recurse with nRetry raised by one, up to maxRetries, with retryDelayMillis
			// between attempts; an interrupted sleep stops retrying and leaves the result false.
			if(nRetry < maxRetries) {
				try {
					Thread.sleep(retryDelayMillis);
					nRetry++;
					tapped = tapWithRetry(scale, view, offset, interval, nRetry);
				} catch (InterruptedException e) {
					TTLog.log("TTToucher injectInputEvent retry was aborted", e);
				}
			}
			else {
				TTLog.debug("TTToucher injectInputEvent not possible on : " + view);
			}
		}
		return tapped;
	}

	/**
	 * Injects a pan
	 * @param screenScale The pan starting point as well as the deltas will be converted into screen coordinates
	 * @param view The view on which the pan starts
	 * @param offset The starting point within the view
	 * @param moves The first entry gives the starting interval, the following ones hold deltas and intervals
	 */
	public static void pan(float screenScale, View view, PointF offset, List<TTMotionEventPlayer> moves) {
		// Example with screenScale 2: a start point of (60, 150) becomes (120, 300), and a
		// following delta of (5, -3) moves to (130, 294).
		initInjector();
		int actionType = 0;
		TTMotionEventPlayer lastMove = null;
		float[] startingPoint = getLocationInWindow(view, offset);
		// The starting point is scaled and truncated to whole pixels, but the later deltas are
		// scaled without truncation.
		startingPoint[0] = (int) (startingPoint[0] * screenScale);
		startingPoint[1] = (int) (startingPoint[1] * screenScale);
		TTLog.debug("TTToucher applying scale " + screenScale);
		boolean firstAction = true;
		for (final Iterator<TTMotionEventPlayer> iter = moves.iterator(); iter.hasNext();){
			TTMotionEventPlayer move = iter.next();			
			// The first entry is always a down; later entries are moves except the last, which is
			// an up. A single-entry list therefore sends only a down, and two entries send a down
			// and an up.
			actionType = firstAction ? MotionEvent.ACTION_DOWN : iter.hasNext() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			if(firstAction) {
				// The first entry's own position is discarded and replaced by the starting point,
				// so only its interval matters.
				move.posX = startingPoint[0];
				move.posY = startingPoint[1];
				firstAction = false;
			}
			else {
				// Each position is the previous absolute position plus the scaled delta; the
				// entries of the caller's list are overwritten with these absolute values.
				move.posX = lastMove.posX + screenScale * move.posX;
				move.posY = lastMove.posY + screenScale * move.posY;
			}
			try {
				injectPointerEvent(move, actionType);
				Thread.sleep(move.interval);
				lastMove = move;
			} catch (Exception e) {
				// Any injection failure or interrupt ends the pan at once, without sending the
				// remaining moves or an up.
				TTLog.log("Unable to send motion event ", e);
				return;
			}
		}
	}

	/**
	 * Inject multitouch gesture movements into android by firing a list of MotionEvents.
	 * Unlike the single-touch injection schemes, the Multitouch injection requires an initial
	 * point from which to offset the entire event. A pseudo first event (action down at the
	 * starting point) starts the sequence.
	 *
	 * @param scale: The screen scale (not applied)
	 * @param view: The View of the gesture
	 * @param startingPoint: The PointerCoords object containing the main location (offset for the entire
	 * 		event.  All following points get offset by this location.
	 * @param recordableGestureList: The list of TTMultiTouchMotionEventPlayers from which to play
	 * @param initialEventDelta: The first event's interval value
	 */
	public static void multitouch(float scale, View view, MotionEvent.PointerCoords startingPoint, List<TTMultiTouchMotionEventPlayer> recordableGestureList, long initialEventDelta) {
		// Every event of the playback uses this time as its down time, and event times advance
		// from it by each playable's delay.
		final long initialTimeStamp = SystemClock.uptimeMillis();
		long eventTime = initialTimeStamp;
		// All coordinates are computed before injection starts, so the send loop does only timing
		// and event creation.
		List<TTMultiTouchPlayableMotionEvent> multitouchPlayback = prepareMultiTouchPlayableMotionEvents(scale, view, startingPoint, recordableGestureList, initialEventDelta);
		initInjector();
		long defferedLoopSleep = 0;
		long defferedEventCreate = 0;
		try {
			for (TTMultiTouchPlayableMotionEvent playable : multitouchPlayback) {
				// The event time advances by the recorded delay minus the creation cost measured
				// on the previous iteration; defferedLoopSleep stays 0 in this loop.
				long absoluteEventTime = playable.eventTimeDelta - (defferedLoopSleep + defferedEventCreate);
				eventTime += absoluteEventTime;
				long beforeCreation = System.currentTimeMillis();
				MotionEvent motionEvent = MotionEvent.obtain(initialTimeStamp, eventTime, playable.action, playable.pointerCount, playable.pointerIds, playable.pointerCoordinates, 0, 1.0f, 1.0f, 8, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
				long afterCreation = System.currentTimeMillis();
				defferedEventCreate = afterCreation - beforeCreation;
				// Sleeps the recorded delay minus the time spent creating this event. Example: a
				// delay of 16 ms and a creation cost of 2 ms sleeps 14 ms; no sleep happens when
				// the cost reaches the delay.
				if(playable.eventTimeDelta > 0 && playable.eventTimeDelta > (defferedLoopSleep + defferedEventCreate))
				{
					Thread.sleep(playable.eventTimeDelta - (defferedLoopSleep + defferedEventCreate));
				}
				// Events created here are not recycled after sending.
				sendMotionEvent(motionEvent);
			}
		}
		catch (Exception e)
		{
			// Any failure, including an interrupted sleep, stops the playback; the events already
			// sent are not followed by an up.
			TTLog.log("Unable to send motion event ", e);
			return;
		}
	}
	
	public static List<TTMultiTouchPlayableMotionEvent> prepareMultiTouchPlayableMotionEvents(
			float scale, View view, MotionEvent.PointerCoords startingPoint,
			List<TTMultiTouchMotionEventPlayer> recordableGestureList, long initialEventDelta) {
		List<TTMultiTouchPlayableMotionEvent> playables = new ArrayList<TTMultiTouchPlayableMotionEvent>();
		// Start with a pseudo event from which every following event is offset.
		List<PointerState> stateList = new ArrayList<PointerState>();
		// The pseudo start gesture has one pointer; its raw position is set to the starting point
		// by the first buildMultiTouchPlayable call and is the base for the later offsets.
		stateList.add(new PointerState(0, 0, 0.0f, 0.0f));
		
		// Obtain a gesture event to start from
		PointerGesture gestureEvent = new PointerGesture(stateList, 0, 0, initialEventDelta);
		// The start player's interval becomes the delay of the first recorded step, because each
		// playable takes its delay from the previous player.
		TTMultiTouchMotionEventPlayer startPlayer = new TTMultiTouchMotionEventPlayer(gestureEvent, initialEventDelta);
		
		// Obtain the first TTMultiTouchPlayableMotionEvent
		playables.add(buildMultiTouchPlayable(startingPoint, startPlayer, null));
		TTMultiTouchMotionEventPlayer eventPair = startPlayer;
		// Steps are built in order, since each one reads and updates the positions and ids left on
		// the previous step's gesture.
		for (TTMultiTouchMotionEventPlayer mtp : recordableGestureList)
		{
			TTMultiTouchPlayableMotionEvent playable = buildMultiTouchPlayable(startingPoint, mtp, eventPair);
			playables.add(playable);
			eventPair = mtp;
		}
		return playables;
	}

	private static void injectPointerEvent(TTMotionEventPlayer trigger, int actionType) throws IllegalAccessException, InvocationTargetException {
		try {
			// Only a down refreshes downTime, so every move and up of the same pan reports that
			// down's time.
			if(actionType == MotionEvent.ACTION_DOWN) {
				downTime = SystemClock.uptimeMillis();
			}
			if (inputManager != null) {
				// Inject results are ignored here; only exceptions reach the caller, which pan
				// treats as the end of the gesture.
				injectMethod.invoke(inputManager, createPointerEvent(trigger.posX, trigger.posY, actionType), 2);
			}
			else if (windowManager != null) {
				injectMethod.invoke(windowManager, createPointerEvent(trigger.posX, trigger.posY, actionType), true);
			}
			else {
				instrumentation.sendPointerSync(createPointerEvent(trigger.posX, trigger.posY, actionType));
			}
		} finally {
			// The event is released after sending on every path, including when the injection
			// throws.
			recycleLastEvent();
		}
	}

	private static void playMultiTouch(PointerCoords startCoord, final TTMultiTouchMotionEventPlayer mtp2, final TTMultiTouchMotionEventPlayer eventPair) throws IllegalAccessException, InvocationTargetException, Exception {
		try {
			// A null previous step marks the first event of a gesture, so the shared down time is
			// refreshed here before the event is built.
			if(eventPair == null) {
				downTime = SystemClock.uptimeMillis();
			}
			// The event is built by obtainMultiTouchEvent, which also updates the recorded
			// gestures' positions, ids and timestamps.
			final MotionEvent event = obtainMultiTouchEvent(startCoord, mtp2, eventPair);
			
			TTLog.log("Playing back Multitouch MotionEvent: " + event);
			
			if (inputManager != null) {
				// With the InputManager path, the event is dispatched to the current activity on
				// the UI thread instead of being injected; the runnable keeps a reference to the
				// event.
				TouchTestHelper.runOnUiThread(new Runnable()  {
					@Override
					public void run() {
						TTActivityManager.getInstance()
						.getCurrentActivity()
						.getActivity()
						.dispatchTouchEvent(event);
					}
					
				});
				// Records the event time on the current step, so the next step's time chains from
				// it.
				mtp2.gestureEvent.setTimestamp(event.getEventTime());
			}
			else if (windowManager != null) {
				injectMethod.invoke(windowManager, event, true);
			}
			else {
				instrumentation.sendPointerSync(event);
			}
		} finally {
			recycleLastEvent();
		}
	}

	public static void sendMotionEvent(MotionEvent pEvent)
	{
		// Sends the event as given, through whichever path initInjector set up; initInjector must
		// have run first, or every branch is null and the failure is only logged.
		TTLog.debug("TTToucher sendMotionEvent : " + pEvent);
		try {
			if (inputManager != null) {
				// The inject result is ignored, and exceptions are logged rather than thrown, so
				// callers cannot tell whether delivery succeeded.
				injectMethod.invoke(inputManager, pEvent, 2);
			} else if (windowManager != null) {
				injectMethod.invoke(windowManager, pEvent, true);
			} else {
				instrumentation.sendPointerSync(pEvent);
			}
		}  catch (Exception e) {
			TTLog.log("TTToucher sendMotionEvent error : " + e, e);
		}
	}


	private static void recycleLastEvent() {
		// Clearing the field after recycle stops a second call from recycling the same event
		// twice.
		if(lastEvent != null) {
			lastEvent.recycle();
			lastEvent = null;
		}
	}
}
