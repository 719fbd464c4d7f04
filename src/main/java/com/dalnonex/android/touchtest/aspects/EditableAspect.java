/*
 * Hands an Editable to a shared recording helper around five kinds of edit call: insert, replace,
 * append, delete and clear. For each kind, before advice passes the target Editable to
 * beforeEditable, and after advice passes the same Editable to afterEditable, so the helper sees
 * the Editable on both sides of the edit. Calls made from inside this aspect are not matched.
 */
package com.dalnonex.android.touchtest.aspects;

import android.text.Editable;

import com.dalnonex.android.touchtest.recording.TTEditableRecorderHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class EditableAspect {
    /**
     * AspectJ keeps one instance of this aspect by default, so all ten advice methods share this
     * helper.
     */
    private TTEditableRecorderHelper helper = new TTEditableRecorderHelper();

    /**
     * The trailing '..' also matches the insert overload that takes start and end offsets into the
     * text.
     */
    @Pointcut("(call(* android.text.Editable.insert(..)) && " +
            "(args(int, CharSequence, ..) && !within(com.dalnonex.android.touchtest.aspects.EditableAspect)))")
    void Editable_insert() {}
    

    @Before("Editable_insert()")
    public void beforeInsert(JoinPoint thisJoinPoint) {
        // For a call pointcut, getTarget is the Editable the call was made on, not the caller.
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.beforeEditable(editable);
    }
    
    @After("Editable_insert()")
    public void afterInsert(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.afterEditable(editable);
    }
    

    @Pointcut("(call(* android.text.Editable.replace(..)) && " +
            "(args(int, int, CharSequence, ..) && !within(com.dalnonex.android.touchtest.aspects.EditableAspect)))")
    void Editable_replace() {}
    
    @Before("Editable_replace()")
    public void beforeReplace(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.beforeEditable(editable);
    }

    @After("Editable_replace()")
    public void afterReplace(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.afterEditable(editable);
    }
    

    /**
     * Two alternatives are needed because append(char) has no CharSequence argument; the first
     * alternative covers both CharSequence forms.
     */
    @Pointcut("(call(* android.text.Editable.append(..)) && " +
            "((args(CharSequence, ..) || args(char)) && !within(com.dalnonex.android.touchtest.aspects.EditableAspect)))")
    void Editable_append() {}
    
    @Before("Editable_append()")
    public void beforeAppend(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.beforeEditable(editable);
    }

    @After("Editable_append()")
    public void afterAppend(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.afterEditable(editable);
    }
    

    
    /**
     * Only the two-int delete(start, end) form is matched.
     */
    @Pointcut("(call(* android.text.Editable.delete(..)) && " +
            "(args(int, int) && !within(com.dalnonex.android.touchtest.aspects.EditableAspect)))")
    void Editable_delete() {}

    @Before("Editable_delete()")
    public void beforeDelete(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.beforeEditable(editable);
    }

    @After("Editable_delete()")
    public void afterDelete(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.afterEditable(editable);
    }


    /**
     * clear() takes no arguments, so no args filter is needed.
     */
    @Pointcut("(call(* android.text.Editable.clear()) && " +
            "!within(com.dalnonex.android.touchtest.aspects.EditableAspect))")
    void Editable_clear() {}

    @Before("Editable_clear()")
    public void beforeClear(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.beforeEditable(editable);
    }

    @After("Editable_clear()")
    public void afterClear(JoinPoint thisJoinPoint) {
        Editable editable = ((Editable) thisJoinPoint.getTarget());
        helper.afterEditable(editable);
    }
}
