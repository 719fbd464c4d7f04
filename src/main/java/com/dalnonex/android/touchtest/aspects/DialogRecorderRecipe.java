/*
 * Reports Android dialog activity to a TTDialogRecorderHelper and puts TTDialogOnKeyListener
 * wrappers around dialog key listeners. Builder create and show, Dialog.show and setContentView,
 * Activity onCreateDialog and showDialog, builder setView and button clicks each pass the dialog,
 * view, id or button index to the helper. One helper instance is held in a field, so all advice of
 * this aspect instance shares any state it keeps. Each pointcut excludes join points within this
 * class, so the aspect's own calls are never advised by it.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.dalnonex.android.touchtest.recording.TTDialogRecorderHelper;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.content.DialogInterface.TTDialogOnKeyListener;

import java.lang.reflect.Field;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.ProceedingJoinPoint;

@Aspect
public class DialogRecorderRecipe {

    /**
     * Helper class for backing {@code DialogRecorderRecipe} aspect.
     */
    private TTDialogRecorderHelper helper = new TTDialogRecorderHelper();

    @Pointcut("(execution(* android.content.DialogInterface.OnClickListener.onClick(..)) && (args(android.content.DialogInterface, int) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe)))")
    void DialogInterface_OnClickListener() {
    }

    @Before("(DialogInterface_OnClickListener() && args(android.content.DialogInterface, int))")
    public void beforeOnClick(JoinPoint thisJoinPoint) {
        // The button index arrives boxed in the argument array and is unboxed here, for example
        // DialogInterface.BUTTON_POSITIVE (-1) or the position of a clicked list item.
        Object[] args = thisJoinPoint.getArgs();
        DialogInterface dialogInterface = (DialogInterface) args[0];
        int whichButton = (Integer) args[1];
        helper.beforeClick(dialogInterface, whichButton);
    }

    @Pointcut("(call(* android.app.AlertDialog$Builder.show(..)) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe))")
    void AlertDialog_Builder_show() {
    }

    /**
     * Runs only when show() returns normally, and binds the returned dialog to the parameter.
     */
    @AfterReturning(pointcut = "AlertDialog_Builder_show()", returning = "dialog")
    public void afterBuilderShow(Dialog dialog) {
        helper.afterShow(dialog);
    }

    @Pointcut("(call(* android.app.AlertDialog$Builder.create(..)) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe))")
    void AlertDialog_Builder_create() {
    }

    @AfterReturning(pointcut = "AlertDialog_Builder_create()", returning = "dialog")
    public void afterBuilderCreate(Dialog dialog) {
        // Dialogs that are not AlertDialogs skip list and key-listener handling but still reach
        // afterShow below.
        if (dialog instanceof AlertDialog) {
            ListView listView = ((AlertDialog) dialog).getListView();
            if (listView != null) {
                // Listeners go on only when the dialog has a list view.
                TTRecorder.getInstance().injectListeners(listView);
            }

            // The list view is passed on even when it is null.
            helper.onSetView(listView);
            // Stays null if the field cannot be read, and the wrapper is then built around null.
            DialogInterface.OnKeyListener appListener = null;
            try {
                // create() has installed the key listener set on the builder: keep it inside ours
                Field keyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                keyListenerField.setAccessible(true);
                // The current listener must be read before setOnKeyListener below; reading it
                // afterwards would return the wrapper itself.
                appListener = (DialogInterface.OnKeyListener) keyListenerField.get(dialog);
            } catch (Exception e) {
                // no such field: there is no key listener to keep
            }
            dialog.setOnKeyListener(new TTDialogOnKeyListener(appListener));
        }
        // Reached for every dialog returned from create(), whatever its type.
        helper.afterShow(dialog);
    }

    /**
     * Around advice swaps the listener argument for a wrapper holding the original, so the real
     * setOnKeyListener stores the wrapper.
     */
    @Around("(call(void android.content.DialogInterface.setOnKeyListener(android.content.DialogInterface.OnKeyListener)) && (args(listener) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe)))")
    public void aroundSetOnKeyListener(DialogInterface.OnKeyListener listener, ProceedingJoinPoint joinPoint)
            throws Throwable {
        proceedSetOnKeyListener(new TTDialogOnKeyListener(listener), joinPoint);
    }

    static void proceedSetOnKeyListener(DialogInterface.OnKeyListener takeover, ProceedingJoinPoint joinPoint)
            throws Throwable {
        // The one-element array replaces the single bound argument.
        joinPoint.proceed(new Object[] { takeover });
    }

    /**
     * Matches calls to {@code show()} on any {@code Dialog} object.
     */
    @Pointcut("(call(* android.app.Dialog.show(..)) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe))")
    void Dialog_show() {
    }

    @After("Dialog_show()")
    public void afterDialogShow(JoinPoint thisJoinPoint) {
        Dialog dialog = (Dialog) thisJoinPoint.getTarget();
        helper.afterShow(dialog);
    }

    @Pointcut("(execution(* android.app.Activity.onCreateDialog(..)) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe))")
    void Activity_onCreateDialog() {
    }

    @Around("Activity_onCreateDialog()")
    public Object aroundOnCreateDialog(ProceedingJoinPoint thisJoinPoint) throws Throwable {
        // The activity's own onCreateDialog runs first, so the helper receives the dialog it
        // built, which may be null.
        Object ret = proceedOnCreateDialog(thisJoinPoint);
        Object[] args = thisJoinPoint.getArgs();
        // args[0] is the dialog id that was passed to onCreateDialog.
        helper.afterOnCreateDialog((Integer) args[0], (Dialog) ret);
        // The dialog is returned unchanged, so the activity receives what it built.
        return ret;
    }

    static Object proceedOnCreateDialog(ProceedingJoinPoint joinPoint) throws Throwable {
        return joinPoint.proceed();
    }

    /**
     * args(int) limits matching to the showDialog overload that takes only an id.
     */
    @Pointcut("(call(* android.app.Activity.showDialog(..)) && (args(int) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe)))")
    void Activity_showDialog() {
    }

    @After("Activity_showDialog()")
    public void afterShowDialog(JoinPoint thisJoinPoint) {
        Object[] args = thisJoinPoint.getArgs();
        helper.afterShowDialog((Integer) args[0]);
    }

    @Pointcut("(call(* android.app.AlertDialog$Builder.setView(android.view.View)) && (args(android.view.View) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe)))")
    void AlertDialog_Builder_setView() {
    }

    /**
     * Before advice hands the view to the helper before the builder receives it.
     */
    @Before("(AlertDialog_Builder_setView() && args(android.view.View))")
    public void beforeBuilderSetView(JoinPoint thisJoinPoint) {
        Object[] args = thisJoinPoint.getArgs();
        View view = (View) args[0];
        helper.onSetView(view);
    }

    @Pointcut("(call(* android.app.Dialog.setContentView(..)) && !within(com.dalnonex.android.touchtest.aspects.DialogRecorderRecipe))")
    void Dialog_setContentView() {
    }

    @After("Dialog_setContentView()")
    public void afterDialogSetContentView(JoinPoint thisJoinPoint) {
        Dialog theDialog = (Dialog) thisJoinPoint.getTarget();
        // Taken after setContentView, so the decor view already contains the new content.
        View view = theDialog.getWindow().getDecorView();
        helper.onSetView(view);
    }

}
