package com.dalnonex.android.proxy;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.Window;

import java.util.List;

/**
 * Base of the window callback proxies: passes the window callbacks that the proxy does not
 * handle itself on to the original callback, returned by {@link #getCallback()}.
 */
public abstract class TTAbstractWindowCallback implements Window.Callback {

    /**
     * May return null; every forwarding method below checks for null before each call, so a
     * subclass must return the same value both times it is asked within one call.
     */
    public abstract Window.Callback getCallback();

    /**
     * @see       android.view.Window.Callback#dispatchKeyShortcutEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // With no callback the shortcut is reported as not handled.
        if (null != getCallback()) {
            return getCallback().dispatchKeyShortcutEvent(event);
        }
        return false;
    }

    /**
     * @see       android.view.Window.Callback#dispatchGenericMotionEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // With no callback the generic motion event is reported as not handled.
        if (null != getCallback()) {
            return getCallback().dispatchGenericMotionEvent(event);
        }
        return false;
    }

    /**
     * @see       android.view.Window.Callback#onSearchRequested(android.view.SearchEvent)
     */
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // With no callback the search request is reported as not handled.
        if (null != getCallback()) {
            return getCallback().onSearchRequested(searchEvent);
        }
        return false;
    }

    /**
     * @see       android.view.Window.Callback#onWindowStartingActionMode(android.view.ActionMode.Callback)
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // With no callback no action mode is returned.
        if (null != getCallback()) {
            return getCallback().onWindowStartingActionMode(callback);
        }
        return null;
    }

    /**
     * @see       android.view.Window.Callback#onWindowStartingActionMode(android.view.ActionMode.Callback, int)
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Same as the single-argument overload, with the mode type passed through unchanged.
        if (null != getCallback()) {
            return getCallback().onWindowStartingActionMode(callback, type);
        }
        return null;
    }

    /**
     * @see       android.view.Window.Callback#onActionModeStarted(android.view.ActionMode)
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        // The void notifications are dropped when there is no callback.
        if (null != getCallback()) {
            getCallback().onActionModeStarted(mode);
        }
    }

    /**
     * @see       android.view.Window.Callback#onActionModeFinished(android.view.ActionMode)
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (null != getCallback()) {
            getCallback().onActionModeFinished(mode);
        }
    }

    /**
     * @see       android.view.Window.Callback#onProvideKeyboardShortcuts(java.util.List, android.view.Menu, int)
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        if (null != getCallback()) {
            getCallback().onProvideKeyboardShortcuts(data, menu, deviceId);
        }
    }

    /**
     * @see       android.view.Window.Callback#onPointerCaptureChanged(boolean)
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        if (null != getCallback()) {
            getCallback().onPointerCaptureChanged(hasCapture);
        }
    }
}
