/*
 * Records taps on preferences as tap actions whose locator is built from the preference key, and
 * invalidates any gesture precision recording first.
 */
package com.dalnonex.android.touchtest.recording;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;

/**
 * The class is used to advice the ListPreference & PreferenceScreen Hooking
 *
 */
public final class TTPreferenceRecorderHelper  {

/**
* @Advice Before a click on a preference of a PreferenceScreen
*/
  public void beforeClick(PreferenceScreen ps,Preference preference){
    if(TTRecorder.isRecording()){
    	TTGestureManager.getInstance().invalidatePrecisionRecording();
    	String screenPrefKey = preference.getKey();
    	TTLog.log("======> Recorded action: [" + "tap on " + screenPrefKey + "]");
        // The locator has the form pref=<key>; a null key becomes pref=null through string
        // concatenation.
        TTRecordedAction rac = new TTRecordedActionBuilder()
        .setAction("tap")
        .setLocator("pref=" + screenPrefKey)
        .build();
        TTRecorder.addRecordedAction(null, rac);
    }
  }
  
  public void beforeClick(ListPreference preference, boolean result){
	    if(TTRecorder.isRecording()){
	    	TTGestureManager.getInstance().invalidatePrecisionRecording();
	    	String prefKey = preference.getKey();
	    	TTLog.log("======> Recorded action: [" + "tap on " + prefKey + "]");
	        // The locator is key=chosen value, or key=cancel when result is false. For example,
	        // key theme with value dark gives theme=dark.
	        TTRecordedAction rac = new TTRecordedActionBuilder()
	        .setAction("tap")
	        .setLocator(prefKey + "=" + (result?preference.getValue():"cancel"))
	        .build();
	        TTRecorder.addRecordedAction(null, rac);
	    }
	  }
}
