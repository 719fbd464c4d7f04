/*
 * Turns web actions recorded as a JSON array into recorded actions queued with TTRecorder, and
 * keeps a single pending text-entry value and locator for callers to set, read and clear. The
 * touchTestWeb flag picks the action names: plain names when it is true, web-prefixed names
 * otherwise. JSON is parsed by parseRecordedActions, which falls back to an empty list on failure,
 * so nothing gets queued.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.util.Log;

import com.dalnonex.lib.json.JsonCodec;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TouchTestWebDriver
{    
    private final String logTag = TouchTestWebDriver.class.getSimpleName();

    protected Activity activity;
    protected boolean pendingType = false;
    protected String pendingTypeValue = "";
    protected String pendingTypeLocator = "";
    protected Map<String, String> extraParams;
    protected String pageUrl;
    /**
     * Defaults to false, so unless it is changed, recorded actions get the web-prefixed names such
     * as webType.
     */
    protected boolean touchTestWeb = false;


    /**
     * Adds the web actions from a JSON recorded action string to the recorded action queue
     * (both native action and web action will be added to the same queue that will be played back at playback time)
     * @param recordedActions - the JSON array of recorded actions
     */
    public void addJSONRecordedAction(String recordedActions)
    {
        //example: [{"action":"type","locator":"id=passwd-id","value":"abc"}]

        Log.i(logTag, "recordedActions: (" + recordedActions + ")");

        // Empty input, the literal text null and an empty JSON array are all skipped before any
        // parsing.
        if(recordedActions == null || recordedActions.equals("") || recordedActions.equals("null") || recordedActions.equals("[]"))
            return;

        Collection<Map<String, String>> actions = parseRecordedActions(recordedActions);

        for(Map<String, String> action : actions)
        {
            TTRecordedAction recordedAction = null;

            String actionName = action.get("action");

            // Entries with a missing or blank action name are skipped, as is doubleClick, which is
            // never queued.
            if(actionName == null || actionName.trim().length() == 0 || actionName.equals("doubleClick"))
                continue;

            // For input [{"action":"type","locator":"id=a","value":"x"}] with touchTestWeb false,
            // this branch builds a webType action with locator id=a and value x; the else-if chain
            // below then matches nothing, so that action is kept.
            if(actionName.equals("type"))
            {
                recordedAction = new TTRecordedActionBuilder().setAction(touchTestWeb ? "type" : "webType")
                        .setLocator(action.get("locator"))
                        .setValue(action.get("value"))
                        .build();
            }
            if(actionName.equals("typePassword"))
            {
                recordedAction = new TTRecordedActionBuilder().setAction(touchTestWeb ? "typePassword" : "webTypePassword")
                        .setLocator(action.get("locator"))
                        .setValue(action.get("value"))
                        .build();
            }
            else if(actionName.equals("select"))
            {
                // For select, the entry's value is used as the option locator rather than as a
                // value.
                recordedAction = new TTRecordedActionBuilder().setAction(touchTestWeb ? "select" : "webSelect")
                        .setLocator(action.get("locator"))
                        .setOptionLocator(action.get("value"))
                        .build();
            }
            else if(actionName.equals("selectFrame"))
            {
                // A frame selection carries only the locator.
                recordedAction = new TTRecordedActionBuilder().setAction(touchTestWeb ? "selectFrame" : "webSelectFrame")
                        .setLocator(action.get("locator"))
                        .build();
            }

            // Any action name not matched above leaves this null, and the entry is dropped
            // silently.
            if(recordedAction != null)
            {
                Log.i(logTag, "recordedAction : " + recordedAction);
                TTRecorder.addRecordedAction(null, recordedAction);
            }
        }
    }


    private Collection<Map<String, String>> parseRecordedActions(String actionsString)
    {
        Collection<Map<String, String>> actions = new ArrayList<Map<String,String>>();
        JsonCodec jsonCodec = new JsonCodec();

        try
        {
            // The target class is ArrayList, taken from the empty list created above; if decoding
            // throws, that empty list is returned and the caller queues nothing.
            actions = jsonCodec.fromJson(actionsString, actions.getClass());
        }
        catch(Exception ex)
        {
            System.out.println("Cannot read JSON : " + actionsString + " : " + actions.getClass());
            ex.printStackTrace();
        }

        return actions;
    }
    
    public boolean isPendingType()
    {
        return this.pendingType;
    }
    
    public String getPendingTypeValue()
    {
        return this.pendingTypeValue;
    }
    
    public String getPendingTypeLocator()
    {
        return this.pendingTypeLocator;
    }
    
    public void setPendingType(String typeString, String locator)
    {
        this.pendingTypeValue = typeString;
        this.pendingTypeLocator = locator;
        this.pendingType = true;
    }
    
    public void clearPendingType()
    {
        // Reusing setPendingType blanks the value and locator but also sets the flag to true, so
        // the flag must be reset afterwards.
        this.setPendingType("", "");
        this.pendingType = false;
    }

	public boolean isTouchTestWeb()
    {
		return touchTestWeb;
	}		
}
