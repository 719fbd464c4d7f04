/*
 * Reports preference clicks by advising the body of PreferenceActivity.onPreferenceTreeClick.
 * Before the body runs, the screen and the clicked preference are taken from the call's arguments
 * and handed to the preference helper's two-argument beforeClick.
 */
package com.dalnonex.android.touchtest.aspects;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dalnonex.android.touchtest.recording.TTPreferenceRecorderHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class PreferenceActivityRecorderRecipe {
    private TTPreferenceRecorderHelper helper = new TTPreferenceRecorderHelper();
    
    @Pointcut("(execution(* android.preference.PreferenceActivity.onPreferenceTreeClick(..)) && " +
            "(args(android.preference.PreferenceScreen, android.preference.Preference) && !within(com.dalnonex.android.touchtest.aspects.PreferenceActivityRecorderRecipe)))")
    void PreferenceActivity_onPreferenceTreeClick() {}
    
    @Before("(PreferenceActivity_onPreferenceTreeClick() && args(android.preference.PreferenceScreen, android.preference.Preference))")
    public void beforePreferenceTreeClick(JoinPoint thisJoinPoint) {
        // Arguments are read by position from getArgs; the args pattern ensures index 0 is the
        // screen and index 1 is the preference.
        Object[] args = thisJoinPoint.getArgs();
        PreferenceScreen preferenceScreen = (PreferenceScreen) args[0];
        Preference preference = (Preference) args[1];
        helper.beforeClick(preferenceScreen, preference);
    }
}
