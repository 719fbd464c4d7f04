/*
 * Groups several gestures into one and writes the events of every complete sub-gesture into one
 * flat JSON array. Offsets are passed on to each sub-gesture, and the inherited down, move and up
 * fields are not used by either method.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

public class TTMultiGestureAction extends TTGestureAction {

	List<TTGestureAction> actions = new LinkedList<TTGestureAction>();

	public TTMultiGestureAction() {}

	/**
	 * The view and most recent event are copied from the last added action when it is added, so
	 * events that action receives later are not reflected here.
	 */
	public void add(TTGestureAction action) {
		actions.add(action);
		setView(action.getView());
		mostRecentEvent = action.getMostRecentEvent();
	}

	@Override
	public void offsetLocation(float xOffset, float yOffset) {
		for (TTGestureAction action : actions) {
			action.offsetLocation(xOffset, yOffset);
		}
	}

	@Override
	public String toJSON() {
		StringBuilder json = new StringBuilder();
		json.append("[");
		boolean first = true;
		for (TTGestureAction action : actions) {
			// Incomplete gestures are skipped; if none is complete the result is "[]". Every event
			// goes through this object's eventToJSON, so positions use the last added action's
			// view.
			if (!action.isComplete()) {
				continue;
			}

			if (first == false) {
				json.append(",");
			}
			first = false;

			json.append(eventToJSON(action.getDownEvent()));
			for (MotionEvent event : action.getMoveEvents()) {
				json.append(",");
				json.append(eventToJSON(event));
			}
			json.append(",");
			json.append(eventToJSON(action.getUpEvent()));
		}
		json.append("]");
		return json.toString();
	}

}
