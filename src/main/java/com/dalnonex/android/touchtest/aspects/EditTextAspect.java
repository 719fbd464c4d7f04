/*
 * Reports EditText setText calls to a TTEditTextRecorderHelper both before and after they run, and
 * wraps key listeners set on an EditText in TTOnKeyListener. Both setText advices share one
 * pointcut, so each matched call produces a beforeSetText followed by an afterSetText call on the
 * same helper.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.widget.EditText;

import com.dalnonex.android.touchtest.recording.TTEditTextRecorderHelper;
import com.dalnonex.android.touchtest.recording.listener.view.TTOnKeyListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * {@code EditTextAspect} is an Aspect which advises EditText methods.
 */
@Aspect
public class EditTextAspect {

    private TTEditTextRecorderHelper helper = new TTEditTextRecorderHelper();

    /**
     * Matches setText calls on an EditText target, except calls made inside support
     * Fragment.onActivityResult or inside this aspect.
     */
    @Pointcut("(call(* setText(..)) && (!withincode(* android.support.v4.app.Fragment.onActivityResult(..)) && (target(android.widget.EditText) && !within(com.dalnonex.android.touchtest.aspects.EditTextAspect))))")
    void EditText_setText() {
    }

    @Before("EditText_setText()")
    public void beforeSetText(JoinPoint thisJoinPoint) {
        // get the EditText
        EditText editText = (EditText) thisJoinPoint.getTarget();
        helper.beforeSetText(editText);
    }

    @After("EditText_setText()")
    public void afterSetText(JoinPoint thisJoinPoint) {
        // get the EditText
        EditText editText = (EditText) thisJoinPoint.getTarget();
        helper.afterSetText(editText);
    }

    @Around("(call(void android.widget.EditText.setOnKeyListener(android.view.View.OnKeyListener)) && (args(listener) && !within(com.dalnonex.android.touchtest.aspects.EditTextAspect)))")
    public void aroundSetOnKeyListener(View.OnKeyListener listener, ProceedingJoinPoint joinPoint) throws Throwable {
        // setOnKeyListener proceeds with the wrapper in place of the app's listener, which the
        // wrapper receives.
        proceedSetOnKeyListener(new TTOnKeyListener(listener), joinPoint);
    }

    static void proceedSetOnKeyListener(View.OnKeyListener takeover, ProceedingJoinPoint joinPoint) throws Throwable {
        // The one-element array replaces the bound listener argument.
        joinPoint.proceed(new Object[] { takeover });
    }

}
