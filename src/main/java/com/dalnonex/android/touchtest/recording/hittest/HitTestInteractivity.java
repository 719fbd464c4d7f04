/*
 * Decides, for a touch hit test, whether a view blocks touches and whether it is likely to handle
 * them. isBackgroundOpaque reports whether a ViewGroup has a background colour. isInteractive
 * first accepts any Button or ImageButton. Otherwise it walks the class hierarchy looking for a
 * declared onTouchEvent and caches the outcome per class in a static map. If that fails it asks
 * the click, touch and long-click listener helpers, in that order. Those helpers read View
 * internals by reflection and store the Method and Field handles they look up in static fields
 * that every call shares.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.utils.TTUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks whether a view is opaque and whether it is interactive.
 */
public class HitTestInteractivity {

    /**
     * Checks if the view's background is opaque. The view's alpha is only
     * inspected for logging.
     */
    public static boolean isBackgroundOpaque(View view) {
        boolean isViewOpaque = true;
        // If reading the alpha throws, the exception is logged and isViewOpaque keeps its starting
        // value of true.
        try {
            // first check, is view alpha = 0?
            isViewOpaque = (TTUtils.getAlpha(view) != 0);
        } catch (Exception exc) {
            TTLog.logInfo("TTHitTestInteractivity: Unable get Alpha value of " + view, exc);
        }

        // Starts true, so views that are not ViewGroups, WebViews, and views whose colour lookup
        // throws are all reported as opaque.
        boolean isBackgroundOpaque = true;
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            // check the background transparency
            try {
                int bgColor = TTUtils.getAndroidBackgroundColor(view);
                // Only the NO_BACKGROUND value makes the result false; the colour's own alpha
                // channel is not examined.
                isBackgroundOpaque = (bgColor != TTUtils.NO_BACKGROUND);
                TTLog.logInfo("TTHitTestInteractivity: Background color is " + bgColor);
            } catch (Exception exc) {
                TTLog.logInfo("TTHitTestInteractivity: Unable get Background color of " + view, exc);
            }
        }

        TTLog.debug("TTHitTestInteractivity: isViewOpaque=" + isViewOpaque + ", isBackgroundOpaque=" +
                isBackgroundOpaque + " for " + view);

        // convey information on transparency
        return isBackgroundOpaque;
    }

    /**
     * Maps a concrete view class to whether some class between it and View declares onTouchEvent.
     * Each class is inspected once and the map is never cleared, so later views of that class skip
     * the reflective walk. Listener results are not stored here because they differ per instance.
     */
    private static Map<Class<? extends View>, Boolean> interactiveCache = new HashMap<Class<? extends View>, Boolean>();

    /**
     * Checks if view could be relevant to interact with. Tests whether the view's
     * class hierarchy declares onTouchEvent (results are cached per class), then
     * falls back on click, touch and long click listeners.
     */
    public static boolean isInteractive(View view) {
        // A view that is not shown, for example because it or an ancestor is not visible, is never
        // interactive, whatever its class or listeners.
        if (!view.isShown()) {
            return false;
        }

        // Boxed so that the same variable can later hold the cache lookup, where null means the
        // class has not been inspected yet.
        Boolean is = (view instanceof ImageButton || view instanceof Button);
        // short path if we know this is a touchable object
        if (is) {
            return is;
        }

        is = interactiveCache.get(view.getClass());
        if (is == null) {
            is = false;
            Class<?> klass = view.getClass();
            TTLog.debug("TTHitTestInteractivity: inspecting " + klass.getName() + "...");

            // The finally stores the result even if the walk throws, so each class is walked at
            // most once; on a throw, false is stored unless a match was already found.
            try {
                // traverse class hierarchy until View class is reached
                while (!View.class.equals(klass)) {

                    // if we come cross a class having onTouchEvent method,
                    // then we suppose we are touching this object...
                    try {
                        // getDeclaredMethod sees only methods declared by this exact class, not
                        // inherited ones, so every level is asked in turn. The loop stops before
                        // View itself, so a class that only inherits View's own onTouchEvent does
                        // not count. Example: for a hierarchy MyView, then MyBase, then View,
                        // where only MyBase declares it, the first lookup throws
                        // NoSuchMethodException and the second sets true.
                        klass.getDeclaredMethod("onTouchEvent", MotionEvent.class);
                        is = true;
                        TTLog.debug("TTHitTestInteractivity: " + klass.getName() + " interactive : " + is);
                        break;
                    } catch (NoSuchMethodException e) {
                    } catch (Exception e) {
                        TTLog.log("Unexpected error during hitTest", e);
                    }
                    TTLog.debug("TTHitTestInteractivity: " + klass.getName() + " interactive : " + is);

                    // test on superclass instead
                    klass = klass.getSuperclass();
                }
            } finally {
                // update cache
                interactiveCache.put(view.getClass(), is);
            }

        }

        // if is is still not true, then fallback on listener info
        if (is != null && is) {
            // A class-level match settles the answer without touching any listener field.
            return is;
        } else {
            // if class hierarchy does not implement onTouchEvent, then check if listeners
            // are defined, ie is user really interested in touching this object?
            is = hasClickListener(view);
            // The listener checks stop at the first one that finds a listener, so the later
            // reflective lookups run only when the earlier ones fail.
            if (is) {
                return is;
            }

            is = hasTouchListener(view);
            if (is) {
                return is;
            }

            is = hasLongClickListener(view);
            TTLog.debug("TTHitTestInteractivity: " + view.getClass().getName() + " interactive : " + is);
            return is;
        }
    }

    // Listener checks use reflection: from API 15 on, listeners are held in
    // View's ListenerInfo, before that directly in View's fields.

    private static Method hasOnClickListenersMethod;

    private static boolean hasClickListener(View view) {
        if (Build.VERSION.SDK_INT >= 15) {
            if (hasOnClickListenersMethod == null) {
                try {
                    // The handle is made accessible and kept for reuse. If the lookup throws, the
                    // field stays null, the method returns false, and the lookup is tried again on
                    // the next call.
                    hasOnClickListenersMethod = View.class.getDeclaredMethod("hasOnClickListeners");
                    hasOnClickListenersMethod.setAccessible(true);
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }

            if (hasOnClickListenersMethod != null) {
                try {
                    // The result is unboxed from the reflective return. Any exception from invoke
                    // or the cast is logged, and the method then returns false.
                    boolean result = (Boolean) hasOnClickListenersMethod.invoke(view);
                    if (result) {
                        TTLog.debug("TTHitTestInteractivity: " + view
                            + " has OnClickListener, it is interactive");
                        return true;
                    }
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }
        } else {
            if (onClickListenerField == null) {
                try {
                    // Below API 15 the click listener is a field of View itself, so it is read
                    // straight from the view.
                    onClickListenerField = View.class.getDeclaredField("mOnClickListener");
                    onClickListenerField.setAccessible(true);
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }

            if (onClickListenerField != null) {
                try {
                    // check if onClickListener is set,
                    // meaning this view is "interactive"
                    if (onClickListenerField.get(view) != null) {
                        TTLog.debug("TTWatchdogRecorder: " + view
                                + " has OnClickListener, it is interactive");
                        return true;
                    }
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }
        }

        return false;
    }

    private static Field onClickListenerField;

    /**
     * Declared on the ListenerInfo class from API 15 on, and on View below that; the handle found
     * first is reused for every later view.
     */
    private static Field onTouchListenerField;

    private static boolean hasTouchListener(View view) {
        if (Build.VERSION.SDK_INT >= 15) {

            // Both handles must be present, so if either is missing both are looked up again. The
            // field is found through the runtime class of this view's ListenerInfo object. If
            // getListenerInfo returns null, calling getClass throws; the exception is logged, and
            // the lookup runs again on the next call.
            if ((onTouchListenerField == null) || (listenerInfoMethod == null)) {
                try {
                    listenerInfoMethod = View.class.getDeclaredMethod("getListenerInfo");
                    listenerInfoMethod.setAccessible(true);
                    onTouchListenerField = listenerInfoMethod.invoke(view).getClass()
                            .getDeclaredField("mOnTouchListener");
                    onTouchListenerField.setAccessible(true);
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }

            if ((onTouchListenerField != null) && (listenerInfoMethod != null)) {
                try {
                    // check if onTouchListener is set, 
                    // meaning this view is "interactive"
                    if (onTouchListenerField.get(listenerInfoMethod.invoke(view)) != null) {
                        TTLog.debug("TTHitTestInteractivity: " + view
                                + " has OnTouchListener, it is interactive");
                        return true;
                    }
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }
        } else {
            if (onTouchListenerField == null) {
                try {
                    onTouchListenerField = View.class.getDeclaredField("mOnTouchListener");
                    onTouchListenerField.setAccessible(true);
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }

            if (onTouchListenerField != null) {
                try {
                    // check if onTouchListener is set, 
                    // meaning this view is "interactive"
                    if (onTouchListenerField.get(view) != null) {
                        TTLog.debug("TTHitTestInteractivity: " + view
                                + " has OnTouchListener, it is interactive");
                        return true;
                    }
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }
        }

        return false;
    }

    /**
     * Holds the long-click listener field, found on ListenerInfo from API 15 on and on View below;
     * once set, it is reused for later views.
     */
    private static Field onLongClickListenerField;

    private static boolean hasLongClickListener(View view) {
        if (Build.VERSION.SDK_INT >= 15) {

            // listenerInfoMethod is shared with hasTouchListener, so whichever helper runs first
            // may set it. It is looked up again here whenever this helper's own field is still
            // null.
            if ((onLongClickListenerField == null) || (listenerInfoMethod == null)) {
                try {
                    listenerInfoMethod = View.class.getDeclaredMethod("getListenerInfo");
                    listenerInfoMethod.setAccessible(true);
                    onLongClickListenerField = listenerInfoMethod.invoke(view).getClass()
                            .getDeclaredField("mOnLongClickListener");
                    onLongClickListenerField.setAccessible(true);
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }

            if ((onLongClickListenerField != null) && (listenerInfoMethod != null)) {
                try {
                    // check if onLongClickListener is set, 
                    // meaning this view is "interactive"
                    if (onLongClickListenerField.get(listenerInfoMethod.invoke(view)) != null) {
                        TTLog.debug("TTHitTestInteractivity: " + view
                            + " has OnLongClickListener, it is interactive");
                        return true;
                    }
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }
        } else {
            if (onLongClickListenerField == null) {
                try {
                    // Below API 15 the long-click listener is read from View's own field, just as
                    // the click and touch listeners are.
                    onLongClickListenerField = View.class.getDeclaredField("mOnLongClickListener");
                    onLongClickListenerField.setAccessible(true);
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }

            if (onTouchListenerField != null) {
                try {
                    // check if onLongClickListener is set, 
                    // meaning this view is "interactive"
                    if (onLongClickListenerField.get(view) != null) {
                        TTLog.debug("TTHitTestInteractivity: " + view
                                + " has OnLongClickListener, it is interactive");
                        return true;
                    }
                } catch (Exception e) {
                    TTLog.log("TTHitTestInteractivity: unexpected error", e);
                }
            }
        }

        return false;
    }

    /**
     * Handle to View.getListenerInfo for API 15 and later. It is set lazily by either
     * hasTouchListener or hasLongClickListener and used by both for each view they read.
     */
    private static Method listenerInfoMethod;
}
