/*
 * Collects the MotionEvents of one touch gesture (one down, any number of moves, one up) together
 * with the view it belongs to, and turns them into a JSON array. Events come in through add, which
 * sorts them by action type and refuses all but a first down until a down is stored. A gesture
 * counts as complete only once both a down and an up are stored, and only complete gestures
 * produce JSON. Each event's coordinates are written relative to the view's current position on
 * screen through MotionEventJson.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.gesture.MotionEventJson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TTGestureAction {

	private Object extraInfo;
	private String action;
	private View view;
	private int xOffset;
	private int yOffset;

	private MotionEvent downEvent;
	private List<MotionEvent> moveEvents;
	private MotionEvent upEvent;
	private boolean valid;

	/**
	 * Protected so subclasses can set it directly; each of the down, move and up setters also
	 * updates it.
	 */
	protected MotionEvent mostRecentEvent;
	private String optionName;

	// ////////////////////////////////////////////////////////////////////////
	// PUBLIC

	public TTGestureAction() {
		action = "unknown";
		view = null;
		downEvent = null;
		moveEvents = new LinkedList<MotionEvent>();
		upEvent = null;
		valid = true;
		xOffset = 0;
		yOffset = 0;
	}

	public void setExtraInfo(Object info) {
		extraInfo = info;
	}

	public Object getExtraInfo() {
		return extraInfo;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setOptionName(String optionName) {
		this.optionName = optionName;
	}

	public String getOptionName() {
		return optionName;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public int getXOffset() {
		return xOffset;
	}

	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
	}

	public int getYOffset() {
		return yOffset;
	}

	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isComplete() {
		// Both sides are plain null checks, so the non-short-circuit & gives the same result as
		// &&.
		return (downEvent != null & upEvent != null);
	}

	public void setDownEvent(MotionEvent motionEvent) {
		downEvent = motionEvent;
		mostRecentEvent = motionEvent;
	}

	public MotionEvent getDownEvent() {
		return downEvent;
	}

	public void addMoveEvent(MotionEvent motionEvent) {
		moveEvents.add(motionEvent);
		mostRecentEvent = motionEvent;
	}

	public void setUpEvent(MotionEvent motionEvent) {
		upEvent = motionEvent;
		mostRecentEvent = motionEvent;
	}

	public MotionEvent getUpEvent() {
		return upEvent;
	}

	public List<MotionEvent> getMoveEvents() {
		return moveEvents;
	}

	public MotionEvent getMostRecentEvent() {
		return mostRecentEvent;
	}

	public void add(MotionEvent event) {
		// getAction returns the raw action value, so pointer-indexed actions such as a second
		// finger's down do not match these cases and fall to default.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A second down is logged and dropped, so the first down is kept.
			if (getDownEvent() != null) {
				TTLog.log("ACTION_DOWN already assigned.");
				return;
			}
			setDownEvent(event);
			return;
		case MotionEvent.ACTION_UP:
			if (getDownEvent() == null) {
				TTLog.log("No ACTION_DOWN while adding ACTION_UP");
				return;
			}
			// There is no check for an earlier up, so a repeated up replaces the stored one.
			setUpEvent(event);
			return;
		case MotionEvent.ACTION_MOVE:
			if (getDownEvent() == null) {
				TTLog.log("No ACTION_DOWN while adding ACTION_MOVE");
				return;
			}
			addMoveEvent(event);
			return;
		default:
			// Any other action, for example a cancel, is stored among the move events once a down
			// exists.
			if (getDownEvent() == null) {
				TTLog.log("No ACTION_DOWN while adding MotionEvent: " + event.getAction());
				return;
			}
			addMoveEvent(event);
			return;
		}
	}

	/**
	 * Shifts the locations of all events of the gesture by the given offsets.
	 */
	public void offsetLocation(float xOffset, float yOffset) {
		// Shifts the stored MotionEvent objects in place, so calling this twice doubles the shift.
		if (downEvent != null) {
			downEvent.offsetLocation(xOffset, yOffset);
		}
		for (MotionEvent moveEvent : moveEvents) {
			moveEvent.offsetLocation(xOffset, yOffset);
		}
		if (upEvent != null) {
			upEvent.offsetLocation(xOffset, yOffset);
		}
	}

	/**
	 * Convert the gesture to JSON.
	 * 
	 * @return The JSON array string for the gesture.
	 */
	public String toJSON() {
		StringBuilder json = new StringBuilder();
		// An incomplete gesture gives an empty string, not "[]".
		if (downEvent == null || upEvent == null) {
			return "";
		}
		// Elements run down, then moves in arrival order, then up; a gesture with two moves gives
		// four elements.
		json.append("[");
		json.append(eventToJSON(downEvent));
		for (MotionEvent event : moveEvents) {
			json.append(",");
			json.append(eventToJSON(event));
		}
		json.append(",");
		json.append(eventToJSON(upEvent));
		json.append("]");
		return json.toString();
	}

	protected String eventToJSON(MotionEvent event) {
		int x = 0;
		int y = 0;
		if (view != null) {
			int[] location = new int[2];
			// The view's position is read again for each event when the JSON is built, so a view
			// that moved after recording changes the output; with no view the reference point
			// stays (0, 0).
			view.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
		}
		return MotionEventJson.toJson(event, x, y);
	}

	/**
	 * The single entry's key is the argument, not the optionName field.
	 */
	public Map<String, String> getPrecision(String optionName) {
		Map<String, String> preamble = new HashMap<String, String>();
		preamble.put(optionName, toJSON());
		return preamble;
	}

}
