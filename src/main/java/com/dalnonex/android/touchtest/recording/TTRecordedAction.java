package com.dalnonex.android.touchtest.recording;

import java.util.Map;

/**
 * TTRecordedAction represents individual action and used as internal storage for actions recorded in TouchTest.
 * It is created in {@link TTRecordedActionBuilder} and keeps serialized object which represents as json and 
 * attributes of action - string identify recorded action itself (gesture,button pressing) etc. and parameters - 
 * may helpful on finding the object on a screen.
 *
 */
public class TTRecordedAction{
	
	/**
	 * These fields are package-private and filled in by TTRecordedActionBuilder. stringValue is
	 * the JSON of parameters as it stood when build() ran.
	 */
	String stringValue;
	String action;
	
	Map<String, Object> parameters;
	
	// time the action was recorded at, in milliseconds
	long timestamp;
	
	public String getAction() {
		return action;
	}

	/**
	 * @return the parameters of the action, as serialized
	 */
	public Map<String, Object> getMap() {
		// Returns the map itself, not a copy.
		return parameters;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The builder never sets this, so it stays 0 until this setter is called.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return serialized representation of the instance
	 */
	public String getStringValue() {
		return stringValue;
	}
	/**
	 * @return readable description of the action and its serialized representation
	 */
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("[")
			.append("action:").append(action)
			.append("stringValue:").append(stringValue).append("]");
		return strBuilder.toString();
	}



}
