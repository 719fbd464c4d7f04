/*
 * Intercepts ListPreference.onDialogClosed and, before its body runs, passes the preference and
 * whether the dialog was confirmed to the preference helper.
 */
package com.dalnonex.android.touchtest.aspects;

import android.preference.ListPreference;

import com.dalnonex.android.touchtest.recording.TTPreferenceRecorderHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ListPreferenceRecorderRecipe {
    private TTPreferenceRecorderHelper helper = new TTPreferenceRecorderHelper();

    /**
     * An execution pointcut advises the method body itself, so getTarget is the ListPreference
     * whose dialog closed.
     */
    @Pointcut("(execution(* android.preference.ListPreference.onDialogClosed(..)) && " +
              "(args(Boolean) && !within(com.dalnonex.android.touchtest.aspects.ListPreferenceRecorderRecipe)))")
    void ListPreference_onDialogClosed() {}
   
    @Before("(ListPreference_onDialogClosed() && args(Boolean))")
    public void beforeDialogClosed(JoinPoint thisJoinPoint) {
        ListPreference target = (ListPreference) thisJoinPoint.getTarget();
        Object[] args = thisJoinPoint.getArgs();
        // Unboxes the single boolean argument, which is true for a positive result.
        boolean positiveResult = (Boolean) args[0];
        helper.beforeClick(target, positiveResult);
    }
    
}
