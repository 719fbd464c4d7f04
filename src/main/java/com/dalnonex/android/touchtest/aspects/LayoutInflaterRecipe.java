/*
 * Reports each layout inflated from a resource id to a helper once LayoutInflater.inflate has
 * returned, passing the inflater, the id, the returned view and the root group. Only the (int,
 * ViewGroup) and (int, ViewGroup, boolean) overloads reach the advice; forms taking a parser fail
 * the int argument pattern.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonex.android.touchtest.recording.TTLayoutInflaterHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class LayoutInflaterRecipe {
    private TTLayoutInflaterHelper helper = new TTLayoutInflaterHelper();
    
    @Pointcut("(call(android.view.View android.view.LayoutInflater.inflate(..)) && " +
            "!within(com.dalnonex.android.touchtest.aspects.LayoutInflaterRecipe))")
    void LayoutInflater_inflate() {}
    
    /**
     * Runs only when inflate returns normally, with its result bound to view; an exception skips
     * the helper.
     */
    @AfterReturning(pointcut="(LayoutInflater_inflate() && args(int, android.view.ViewGroup))",
            returning="view", argNames="view")
    public void afterInflateWithRoot(View view, JoinPoint thisJoinPoint) {
        LayoutInflater target =(LayoutInflater) thisJoinPoint.getTarget();
        Object[] args = thisJoinPoint.getArgs();
        // The args pattern ensures args[0] is the int resource id, so the unboxing cast holds.
        int resourceId = (Integer) args[0];
        ViewGroup root = (ViewGroup) args[1];
        helper.afterInflate(target, resourceId, view, root);
    }
    
    @AfterReturning(pointcut="(LayoutInflater_inflate() && args(int, android.view.ViewGroup, boolean))",
            returning="view", argNames="view")
    public void afterInflateWithRootAndAttach(View view,
            JoinPoint thisJoinPoint) {
        LayoutInflater target =(LayoutInflater) thisJoinPoint.getTarget();
        Object[] args = thisJoinPoint.getArgs();
        int resourceId = (Integer) args[0];
        ViewGroup root = (ViewGroup) args[1];
        // The attach flag in args[2] is not read; this overload is reported the same way as the
        // two-argument one.
        System.out.println("====> after LayoutInflater_inflate(int, ViewGroup, boolean) <====");
        helper.afterInflate(target, resourceId, view, root);
    }
}
