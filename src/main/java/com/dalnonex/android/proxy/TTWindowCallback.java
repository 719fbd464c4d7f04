/*
 * Wraps a window's Window.Callback, or stands in for a PopupWindow, so that key, touch and menu
 * events can be seen for test recording and automation before each call is forwarded unchanged to
 * the wrapped callback. While TTRecorder is recording and TTTouchLocator is off,
 * dispatchTouchEvent and onTouch pass touches to the gesture recorder. dispatchKeyEvent passes
 * every key to TTRecorder. The menu callbacks share the menuKeyPressed field and TTAutomation's
 * menu-opened flag, so a selection is recorded only after a menu key, and a dismiss only when a
 * panel closes while the menu is still marked open. When no callback is wrapped, or it has been
 * collected, the forwarding methods return false or null.
 */
package com.dalnonex.android.proxy;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;

import java.lang.ref.WeakReference;
import java.util.List;

public class TTWindowCallback extends TTAbstractWindowCallback implements View.OnTouchListener {

    /**
     * Held weakly so the proxy does not keep the wrapped callback reachable; once it is collected,
     * getCallback() yields null and nothing is forwarded.
     */
    WeakReference<Window.Callback> callbackRef = null;
    WeakReference<Window> windowRef = null;
    WeakReference<PopupWindow> popupRef = null;

    /**
     * Prefers the callback already installed on the window over the one passed in, so events keep
     * reaching whatever was handling this window; the argument is used only when the window has
     * none.
     */
    public TTWindowCallback(Window window, Window.Callback callback) {

        //If window already has a window callback, we will use it as the delegate callback.
        if(window.getCallback() != null)
            callbackRef = new WeakReference<Window.Callback>(window.getCallback());
        else
            callbackRef = new WeakReference<Window.Callback>(callback);

        windowRef = new WeakReference<Window>(window);
    }

    /**
     * Popup form: no callback is wrapped, so getCallback() returns null for this instance and
     * calls are not forwarded.
     */
    public TTWindowCallback(PopupWindow popupWindow) {
        popupRef = new WeakReference<PopupWindow>(popupWindow);
    }

    /**
     * Checks both the reference and its referent, returning null when no callback was wrapped or
     * it has been garbage-collected.
     */
    public Window.Callback getCallback() {
        Window.Callback callback = null;
        if(null != callbackRef && null != callbackRef.get()) {
            callback = callbackRef.get();
        }
        return callback;
    }

    /**
     * Set when a menu key event passes through dispatchKeyEvent, and cleared when an item is
     * selected or a panel closes. It marks that the open menu came from the menu key, which
     * decides whether onMenuItemSelected records the selection.
     */
    private boolean menuKeyPressed;

    /**
     * Dispatches the passed KeyEvent to the target View
     * @see       android.view.Window.Callback#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key action is not checked, so both the down and the up event of the menu key set the
        // flag.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) menuKeyPressed = true;
        // The recorder sees every key event before the wrapped callback handles it, whether or not
        // that callback consumes it.
        TTRecorder.getInstance().dispatchKeyEvent(event);
        if (null != getCallback()) {
            return getCallback().dispatchKeyEvent(event);
        }
        return false;
    }

    /**
     * Dispatches the passed MotionEvent to the target View
     * @see       android.view.Window.Callback#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Gestures are built before the event is forwarded, so the recorder sees each touch before
        // the app's own handler does.
        if (callbackRef.get() != null && TTRecorder.isRecording()){
            if(! TTTouchLocator.isEnabled()){
                List newGestures = TTMotionEventGestureRecorder.createMultiTouchGestures(event);

                // Gestures are resolved against the current activity's decor view rather than
                // against this window's views.
                TTMotionEventGestureRecorder.getInstance().processEvents(
                        TTActivityManager.getInstance().getCurrentActivity().getDecorView(),
                        event, newGestures);
            }


        }

        if (null != getCallback()) {
            return getCallback().dispatchTouchEvent(event);
        }
        return false;
    }

    /**
     * Listener form of the same recording as dispatchTouchEvent, without the callback check;
     * returning false leaves the touch unconsumed, so the view's own handling still runs.
     */
    public boolean onTouch(View v, MotionEvent event) {

        if(TTRecorder.isRecording()){
            if(! TTTouchLocator.isEnabled()){
                List newGestures = TTMotionEventGestureRecorder.createMultiTouchGestures(event);

                TTMotionEventGestureRecorder.getInstance().processEvents(
                        TTActivityManager.getInstance().getCurrentActivity().
                                getDecorView(), event, newGestures);
            }


        }
        return false;
    }

    /**
     * Dispatches the passed MotionEvent to the target View
     * @see       android.view.Window.Callback#dispatchTrackballEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (null != getCallback()) {
            return getCallback().dispatchTrackballEvent(event);
        }
        return false;
    }

    /**
     * Dispatches the passed AccessibilityEvent to the target View
     * @see       android.view.Window.Callback#dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (null != getCallback()) {
            return getCallback().dispatchPopulateAccessibilityEvent(event);
        }
        return false;
    }

    /**
     * Returns the panel View for the passed panel id
     * @see       android.view.Window.Callback#onCreatePanelView(int)
     */
    @Override
    public View onCreatePanelView(int featureId) {
        if (null != getCallback()) {
            return getCallback().onCreatePanelView(featureId);
        }
        return null;
    }

    /**
     * @see       android.view.Window.Callback#onCreatePanelMenu(int, android.view.Menu)
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Remembers the menu and marks it open for automation before the wrapped callback fills it
        // in.
        TTAutomation.setMostRecentMenu(menu);
        TTAutomation.setMenuOpened(true);
        if (null != getCallback()) {
            return getCallback().onCreatePanelMenu(featureId, menu);
        }
        return false;
    }

    /**
     * @see       android.view.Window.Callback#onPreparePanel(int, android.view.View, android.view.Menu)
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (null != getCallback()) {
            return getCallback().onPreparePanel(featureId, view, menu);
        }
        return false;
    }

    /**
     * @see       android.view.Window.Callback#onMenuOpened(int, android.view.Menu)
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        TTAutomation.setMostRecentMenu(menu);
        TTAutomation.setMenuOpened(true);
        if (null != getCallback()) {
            return getCallback().onMenuOpened(featureId, menu);
        }
        return false;
    }

    /**
     * @see       android.view.Window.Callback#onMenuItemSelected(int, android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // A selection is recorded by item id only when the menu key opened the menu; the flag is
        // then cleared, so one key press records at most one selection.
        if (menuKeyPressed) {
            menuKeyPressed = false;
            TTRecorder.getInstance().recordSelectItem(item.getItemId());
        }
        // Clearing the open flag here means that a later onPanelClosed for the same menu does not
        // also record a dismiss.
        TTAutomation.setMenuOpened(false);
        if (null != getCallback()) {
            return getCallback().onMenuItemSelected(featureId, item);
        }
        return false;
    }

    /**
     * @see       android.view.Window.Callback#onWindowAttributesChanged(android.view.WindowManager.LayoutParams)
     */
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        if (null != getCallback()) {
            getCallback().onWindowAttributesChanged(layoutParams);
        }
    }

    /**
     * @see       android.view.Window.Callback#onContentChanged()
     */
    @Override
    public void onContentChanged() {
        if (null != getCallback()) {
            getCallback().onContentChanged();
        }
    }

    /**
     * @see       android.view.Window.Callback#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (null != getCallback()) {
            getCallback().onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * @see       android.view.Window.Callback#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
        if (null != getCallback()) {
            getCallback().onAttachedToWindow();
        }
    }

    /**
     * @see       android.view.Window.Callback#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow() {
        if (null != getCallback()) {
            getCallback().onDetachedFromWindow();
        }
    }

    /**
     * @see       android.view.Window.Callback#onPanelClosed(int, android.view.Menu)
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        // Resets the menu-key flag and records a dismiss only if the menu is still marked open,
        // for example when it closes without a selection.
        menuKeyPressed = false;
        if (TTAutomation.isMenuOpened()) TTRecorder.getInstance().recordDismiss();
        TTAutomation.setMenuOpened(false);
        if (null != getCallback()) {
            getCallback().onPanelClosed(featureId, menu);
        }
    }

    /**
     * @see       android.view.Window.Callback#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested() {
        if (null != getCallback()) {
            return getCallback().onSearchRequested();
        }
        return false;
    }
}
