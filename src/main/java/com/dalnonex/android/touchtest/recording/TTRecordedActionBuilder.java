/*
 * Fills the parameter map of one TTRecordedAction through chained setters. On build, it serializes
 * the map to JSON with JsonCodec and stores the result as the action's string value. Setters that
 * take strings or objects skip null arguments and leave the key absent, while setters that take
 * primitives always write their key. Each setter overwrites any earlier value under the same key,
 * and several setters share keys.
 */
package com.dalnonex.android.touchtest.recording;

import com.dalnonex.lib.json.JsonCodec;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverCommonException;
import com.dalnonex.android.touchtest.locator.Locator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for {@link TTRecordedAction}
 *
 */
public class TTRecordedActionBuilder{
	
	/**
	 * Each builder wraps exactly one action, and build returns that same instance, not a new one.
	 */
	private TTRecordedAction recordedAction = new TTRecordedAction();

	public TTRecordedActionBuilder() {
		recordedAction.parameters = new HashMap<String, Object>();
	}
	public TTRecordedActionBuilder setAction(String action){
		recordedAction.action = action;
		// The action name is kept both in its own field and under the action key, so it appears in
		// the JSON.
		recordedAction.parameters.put("action", action);
		return this;
	}
	
	public TTRecordedActionBuilder setLocator(String locator){
		if(locator!=null)
			recordedAction.parameters.put("locator", locator);
		return this;
	}
	
	public TTRecordedActionBuilder setLocators(String[] locators){
		if(locators!=null)
			recordedAction.parameters.put("locators", locators);
		return this;
	}
	
	/**
	 * Stores the locator's JSON form under the same key as the string-array overload, so the last
	 * call wins.
	 */
	public TTRecordedActionBuilder setLocators(Locator locators){
		if(locators!=null)
			recordedAction.parameters.put("locators", locators.toJson());
		return this;
	}
	
	public TTRecordedActionBuilder setOptionLocator(String optionLocator){
		if(optionLocator!=null)
			recordedAction.parameters.put("optionLocator", optionLocator);
		return this;
	}
	
	public TTRecordedActionBuilder setScreenshot(String screenshot){
		if(screenshot!=null)
			recordedAction.parameters.put("screenshot", screenshot);
		return this;
	}
	
	public TTRecordedActionBuilder setTolerance(String tolerance){
		if(tolerance!=null)
			recordedAction.parameters.put("tolerance", tolerance);
		return this;
	}
	
	public TTRecordedActionBuilder setCaptureMode(String captureMode){
		if(captureMode!=null)
			recordedAction.parameters.put("captureMode", captureMode);
		return this;
	}
	
	public TTRecordedActionBuilder setUid(String uid){
		if(uid!=null)
			recordedAction.parameters.put("uid", uid);
		return this;
	}
	
	public TTRecordedActionBuilder setSupplementName(String supplementName){
		if(supplementName!=null)
			recordedAction.parameters.put("supplementName", supplementName);
		return this;
	}
	
	public TTRecordedActionBuilder setDirection(String direction){
		if(direction!=null)
			recordedAction.parameters.put("direction", direction);
		return this;
	}
	
	/**
	 * Primitive setters store boxed values and have no null check.
	 */
	public TTRecordedActionBuilder setScale(float scale){
		recordedAction.parameters.put("scale", scale);
		return this;
	}
	
	public TTRecordedActionBuilder setAngle(float angle){
		// The angle is stored under the radians key.
		recordedAction.parameters.put("radians", angle);
		return this;
	}
	
	public TTRecordedActionBuilder setPrecision(String precision){
		if (precision != null) recordedAction.parameters.put("precision", precision);
		return this;
	}
	/**
	 * Shares the precision key with the string overload.
	 */
	public TTRecordedActionBuilder setPrecision(Map<String, String> precision){
		if (precision != null) recordedAction.parameters.put("precision", precision);
		return this;
	}
	
	/**
	 * A float offset and a string offset both go under the offset key.
	 */
	public TTRecordedActionBuilder setOffset(float offset){
		recordedAction.parameters.put("offset", offset);
		return this;
	}

	public TTRecordedActionBuilder setOffset(String offset){
		if (offset != null) recordedAction.parameters.put("offset", offset);
		return this;
	}

	public TTRecordedActionBuilder setValue(String value){
		if (value != null) recordedAction.parameters.put("value", value);
		return this;
	}

	/**
	 * Both setOptions overloads write the value key, so they replace anything set by setValue, and
	 * setValue replaces them.
	 */
	public TTRecordedActionBuilder setOptions(String value){
		if (value != null) recordedAction.parameters.put("value", value);
		return this;
	}
	public TTRecordedActionBuilder setOptions(Map<String, String> value){
		if (value != null) recordedAction.parameters.put("value", value);
		return this;
	}
	
	/**
	 * Always written, so a zero delay still appears in the JSON.
	 */
	public TTRecordedActionBuilder setDelay(long delay){
		recordedAction.parameters.put("delay", delay);
		return this;
	}
	
	public TTRecordedActionBuilder setCenter(String center){
		if(center!=null)
			recordedAction.parameters.put("center", center);
		return this;
	}
	
	public TTRecordedActionBuilder setSpan(String span){
		if(span!=null)
			recordedAction.parameters.put("span", span);
		return this;
	}
	
	public TTRecordedActionBuilder setTop(String top){
		if(top!=null)
			recordedAction.parameters.put("top", top);
		return this;
	}
	
	public TTRecordedActionBuilder setLeft(String left){
		if(left!=null)
			recordedAction.parameters.put("left", left);
		return this;
	}
	
	public TTRecordedActionBuilder setOrientation(String orientation){
		if(orientation!=null)
			recordedAction.parameters.put("orientation", orientation);
		return this;
	}
	
	public TTRecordedActionBuilder setSource(String source){
		if(source!=null)
			recordedAction.parameters.put("source", source);
		return this;
	}
	
	/**
	 * The key action code is stored as a boxed int and is always written.
	 */
	public TTRecordedActionBuilder setKeyAction(int keyAction){
		recordedAction.parameters.put("keyAction", keyAction);
		return this;
	}
	
	public TTRecordedAction build(){
		// A setter called after build changes the parameter map but not the stored JSON string
		// until build runs again.
		recordedAction.stringValue = serialize(recordedAction.parameters);
		TTLog.log("Built: " + recordedAction.stringValue);
		return recordedAction;
	}
	
	static String serialize(Map<String, Object> parameters) {
		try {
			return new JsonCodec().toJson(parameters);
		} catch (IOException e) {
			// An IOException from the codec is rethrown unchecked, with the codec's message
			// attached as an argument.
			throw new TouchTestDriverCommonException("TouchTestDriverException.JSONSerializationFailure", e, new Object[] {e.getMessage()});
		}
	}

}
