/*
 * Drives the app under test on behalf of scripts: key presses and typing, editor actions, menus,
 * orientation, simulated shakes and clearing preferences. It also keeps static state that
 * recording code shares. Most UI actions get the activity from TTActivityManager's current
 * activity and post their work through TouchTestHelper.runOnUiThread. The shared state covers
 * sensor listeners and automated views, which are held weakly in WeakHashMaps, along with the most
 * recent menu, a menu-open flag and a view-changed flag. It also holds a web page load counter and
 * flag, so a load completion can be matched to the load that started it.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.listener.TTShakeDetector;
import com.dalnonex.android.touchtest.recording.listener.text.TTOnEditorActionListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class contains function to automate touch events that are handled by various APIs.
 * Shaking a device falls into this category.
 */
public final class TTAutomation
{
    /**
     * Works as a weak set: only the keys matter and every value is null, so entries drop away once
     * a listener is collected. Each access synchronizes on the map itself, including the iteration
     * in shake.
     */
    private static Map<SensorEventListener, Object> sensorListeners = new WeakHashMap<SensorEventListener, Object>();
    /**
     * A weak set of views, used like sensorListeners and guarded by its own monitor.
     */
    private static Map<View, Object> automatedViews = new WeakHashMap<View, Object>();
    /**
     * Held weakly so a closed menu is not kept alive; getMostRecentMenu returns null once it has
     * been collected.
     */
    private static WeakReference<Menu> mostRecentMenu = null;

    /**
     * These flags are plain statics with no locking. A write on one thread is not guaranteed to be
     * seen at once on another.
     */
    private static boolean menuOpened = false;
    private static boolean viewChanged = false;

    // Indicate when a new web page has loaded completely
    private static volatile boolean webPageLoaded = false;
    /**
     * Starts at 0 and only goes up, through nextWebPageLoadedCounter. Reads and writes happen
     * inside synchronized static methods.
     */
    private static volatile int webPageLoadCounter = 0;
    
    /**
     * Assigned only here, the first time any listener is registered. It is never cleared on
     * removal.
     */
    private static TTShakeDetector shakeDetector;

    /**
     * Adds a sensor event listener.
     *
     * @param listener
     *            The sensor event listener to add.
     */
    public static void addSensorEventListener(SensorEventListener listener)
    {
        // WeakHashMap is not thread-safe, so adding and the lazy detector set-up happen under the
        // map's lock.
        synchronized (sensorListeners)
        {
            sensorListeners.put(listener,null);
            if(shakeDetector == null )
            {
                shakeDetector = TTShakeDetector.getInstance();
            }
        }
    }

    /**
     * Removes a sensor event listener.
     *
     * @param listener
     *            The sensor event listener to remove.
     */
    public static void removeSensorEventListener(SensorEventListener listener)
    {
        synchronized (sensorListeners)
        {
            sensorListeners.remove(listener);
        }
    }
    
    public static void addAutomatedView(View view)
    {
        synchronized (automatedViews)
        {
            automatedViews.put(view, null);
        }
    }
    
    public static boolean isAutomatedView(View view)
    {
        synchronized(automatedViews)
        {
            return automatedViews.containsKey(view);
        }
    }
    
    public static void removeAutomatedView(View view)
    {
        synchronized (automatedViews)
        {
            automatedViews.remove(view);
        }        
    }

    // Not exposed to scripters
    private static void pressKey(final int keyCode)
            throws Exception
    {
        // There must be a current activity with a live Activity, because neither value is checked
        // for null.
        TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
        final Activity activity = currentActivity.getActivity();

        // Down and up are dispatched in one UI-thread task, so the s_keyStrokeDelay pause runs on
        // the UI thread between them.
        TouchTestHelper.runOnUiThread( new Runnable(){
            public void run() {
                final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                activity.dispatchKeyEvent(down);
                try
                {
                    // Short pause between the down and up events.
                    Thread.sleep(s_keyStrokeDelay);
                } catch(java.lang.InterruptedException ex) {
                    // An interrupt is only printed. The up event is still sent, so the key is not
                    // left pressed.
                    ex.printStackTrace();
                }
                
                final KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                activity.dispatchKeyEvent(up);
                
            }
        });
    }

    /** Delay in milliseconds between simulated key strokes. */
    public static final long s_keyStrokeDelay = 200;

    /**
     * Sends each character on its own through Instrumentation.sendStringSync, which waits for the
     * app and must not run on the main thread. For example, "abc" makes three sends with a 200 ms
     * pause after each one, about 600 ms in all. Interrupts are ignored.
     */
    protected static void typeText(String text)
    {
        // Typing text is blocking and runs on the current thread
        Instrumentation inst = new Instrumentation();
        char[] chars = text.toCharArray();
        for( int i=0;i<chars.length;i++){
            inst.sendStringSync( String.valueOf(chars[i]));
            try
            {
                Thread.sleep(s_keyStrokeDelay);
            } catch(java.lang.InterruptedException ex) {
            }
        }
    }

    /**
     * Return the key code name for the provided character.
     */
    protected static String keyCodeName( String keyString )
    {
        // Punctuation and space map to fixed KeyEvent constant names. Anything else just gets the
        // prefix, with its case kept, so "7" gives "KEYCODE_7" and "a" gives "KEYCODE_a".
        String code;
        if( keyString.equals("'") ) code="KEYCODE_APOSTROPHE";
        else if( keyString.equals("@")) code = "KEYCODE_AT";
        else if( keyString.equals("\\")) code = "KEYCODE_BACKSLASH";
        else if( keyString.equals(",")) code = "KEYCODE_COMMA";
        else if( keyString.equals("=")) code = "KEYCODE_EQUALS";
        else if( keyString.equals("`")) code = "KEYCODE_GRAVE";
        else if( keyString.equals("[")) code = "KEYCODE_LEFT_BRACKET";
        else if( keyString.equals("-")) code = "KEYCODE_MINUS";
        else if( keyString.equals(".")) code = "KEYCODE_PERIOD";
        else if( keyString.equals("+")) code = "KEYCODE_PLUS";
        else if( keyString.equals("#")) code = "KEYCODE_POUND";
        else if( keyString.equals("]")) code = "KEYCODE_RIGHT_BRACKET";
        else if( keyString.equals(";")) code = "KEYCODE_SEMICOLON";
        else if( keyString.equals("/")) code = "KEYCODE_SLASH";
        else if( keyString.equals("*")) code = "KEYCODE_STAR";
        else if( keyString.equals(" ")) code = "KEYCODE_SPACE";
        else code = "KEYCODE_" + keyString;

        return code;
    }

    /**
     * Types the string as text instead of mapping it through keyCodeName. A string with several
     * characters is typed one character at a time.
     */
    public static void keyPress(String keyString)
            throws Exception
    {
        typeText(keyString);
    }
    
    public void capsLockOn()
            throws Exception
    {
        // KEYCODE_CAPS_LOCK was added in API 11, so older devices fall back to a caps-lock flag on
        // the driver.
        if (Build.VERSION.SDK_INT < 11) 
        {
            TouchTestDriver.getInstance().setCapsLockOn(true);
            return;
        }
        
        Instrumentation inst = new Instrumentation();

        Class<?> clazz = KeyEvent.class;
        Field field = null;
        try
        {
            // Reflection avoids a compile-time reference to the constant. The field is static, so
            // getInt takes a null instance.
            field = clazz.getField("KEYCODE_CAPS_LOCK");
            int code = field.getInt(null);
            try
            {
                // A SecurityException while injecting the key is swallowed, and the method returns
                // normally.
                inst.sendCharacterSync(code);
            } catch (SecurityException ex) {
            }
        } catch (NoSuchFieldException e)
        {
            TTLog.log("Unknown keycode: " + "KEYCODE_CAPS_LOCK", e);
        } catch (IllegalAccessException ex)
        {
            TTLog.log("Access denied while typing keycode: " + "KEYCODE_CAPS_LOCK", ex);
        }
    }
    /**
     * Simulates pressing the back-button.
     */
    public void back()
            throws Exception
    {
        // Reuses pressKey, which needs a current activity.
        pressKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Simulates pressing the menu-button.
     */
    public void menu()
            throws Exception
    {
        TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
        final Activity activity = currentActivity.getActivity();

        TouchTestHelper.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activity.openOptionsMenu();
            }
        });
    }

    /**
     * Dismisses any presented options menu or context menu.
     *
     * @throws Exception
     */
    public void dismiss()
            throws Exception
    {
        TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
        final Activity activity = currentActivity.getActivity();

        TouchTestHelper.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Both menu kinds are closed on every call, because the caller does not say which
                // one is showing.
                activity.closeOptionsMenu();
                activity.closeContextMenu();
            }
        });
    }

    /**
     * Sends the provided editor action to the element's listener, or presses the enter-button
     * when there is no listener or action.
     */
    public void keyboardReturn(final TTNativeElement elem, final String action)
            throws Exception
    {
        View view = null;
        TextView.OnEditorActionListener listener = null;
        // An editor-action listener is looked up only for TextView elements. Any other view, or a
        // null element, ends in a key press.
        if(elem != null)
        {
            view = elem.getView();
            if (view instanceof TextView)
            {
                listener = TTOnEditorActionListener.get(view);
            }
        }
        
        // Needs both a listener and an action; without either, ENTER is pressed instead.
        if(listener != null && action != null)
        {
            final TextView.OnEditorActionListener finalListener = listener;
            TouchTestHelper.runOnUiThread(new Runnable()
            {
            	@Override
                public void run()
                {
                    // A non-numeric or null action leaves 0, which EditorInfo defines as
                    // IME_ACTION_UNSPECIFIED.
                    int actionId = 0;
                    try {
                        actionId = Integer.parseInt(action);
                    } catch (Exception ex) {
                    }
                    // Titanium apps handle search and go as IME_ACTION_DONE
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) && TouchTestDriver.isTitaniumApp())
                    {
                        actionId = EditorInfo.IME_ACTION_DONE;
                    }
                    // The view is read again on the UI thread, and no KeyEvent is passed, the same
                    // as for an IME action.
                    finalListener.onEditorAction((TextView) elem.getView(), actionId, null);
                }
            });

        }
        else
        {
            pressKey(KeyEvent.KEYCODE_ENTER);
        }
    }

    /**
     * Sends the provided editor action to the element's listener, or presses the tab-button
     * when there is no listener or action.
     */
    public void keyboardTab(TTNativeElement elem, final String action)
            throws Exception
    {
    	View view = null;
        TextView.OnEditorActionListener listener = null;
        if(elem != null)
        {
        	view = elem.getView();
            if (view instanceof TextView)
        	{
        		listener = TTOnEditorActionListener.get(view);
        	}
        }
        
        // The reverse of keyboardReturn's test. If the listener or the action is missing, TAB is
        // pressed.
        if(listener == null || action == null)
        {
            pressKey(KeyEvent.KEYCODE_TAB);
        }
        else
        {
            final TextView.OnEditorActionListener finalListener = listener;
            final TextView textView = (TextView) view;
            TouchTestHelper.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Falls back to IME_ACTION_NEXT when parsing fails, not to the 0 that
                    // keyboardReturn uses. For example, "6" gives 6 and "x" gives NEXT.
                    int actionId = EditorInfo.IME_ACTION_NEXT;
                    try {
                        actionId = Integer.parseInt(action);
                    } catch (Exception ex) {
                    }
                    finalListener.onEditorAction(textView, actionId, null);
                }
            });
        }
    }



    /**
     * Reports the orientation the activity requested, not the actual display rotation.
     * Unspecified, sensor and other values give "UIInterfaceOrientationUnknown".
     */
    public String getInterfaceOrientation()
    {
        TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
        final Activity activity = currentActivity.getActivity();
        int rotation = activity.getRequestedOrientation();
        String orientation = "UIInterfaceOrientationUnknown";

        switch (rotation)
        {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                orientation = "UIInterfaceOrientationLandscapeRight";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                orientation = "UIInterfaceOrientationPortrait";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                orientation = "UIInterfaceOrientationLandscapeLeft";
                break;
            // The default case sitting in the middle has no effect, because every case ends with
            // break.
            default:
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                orientation = "UIInterfaceOrientationPortraitUpsideDown";
                break;
        }

        return orientation;
    }

    /**
     * Changes the interface orientation.
     *
     * @param orientation
     * Name of the orientation (portrait, portraitupsidedown, landscapeleft and
     *            landscaperight) as reported by getInterfaceOrientation.
     */
    public void setOrientation(String orientation)
    {
        // Matches substrings in order, which matters: "portraitupsidedown" contains "portrait", so
        // it has to be tested first. For example, "UIInterfaceOrientationPortraitUpsideDown"
        // becomes SCREEN_ORIENTATION_REVERSE_PORTRAIT.
        String lcaseOrientation = orientation.toLowerCase();

        if (lcaseOrientation.contains("landscapeleft"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        else if (lcaseOrientation.contains("landscaperight"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (lcaseOrientation.contains("portraitupsidedown"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        else if (lcaseOrientation.contains("portrait"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (lcaseOrientation.contains("faceup"))
        {
            // The faceup and facedown values and UNSPECIFIED reach the int overload, which acts
            // only on its four listed constants, so these requests leave the orientation
            // unchanged.
            setOrientation(2);
        }
        else if (lcaseOrientation.contains("facedown"))
        {
            setOrientation(3);
        }
        else
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void setOrientation(int orientation)
    {
        TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
        final Activity activity = currentActivity.getActivity();

        // Only the four fixed orientations are applied; any other int is ignored without notice.
        switch (orientation)
        {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                activity.setRequestedOrientation(orientation);
                break;
            default:
                break;
        }
    }

    public String getOrientation()
    {
        TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
        final Activity activity = currentActivity.getActivity();
        // Reads the display's current rotation, not the requested orientation. For example,
        // ROTATION_90 gives "UIDeviceOrientationLandscapeRight".
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        String orientation = "UIDeviceOrientationUnknown";

        switch (rotation)
        {
            case Surface.ROTATION_90:
                orientation = "UIDeviceOrientationLandscapeRight";
                break;
            case Surface.ROTATION_180:
                orientation = "UIDeviceOrientationPortraitUpsideDown";
                break;
            case Surface.ROTATION_270:
                orientation = "UIDeviceOrientationLandscapeLeft";
                break;
            case Surface.ROTATION_0:
                orientation = "UIDeviceOrientationPortrait";
                break;
            default:
                break;
        }

        return orientation;
    }

    public void shake()
            throws Exception
    {
    	// This is in milliseconds and is compared against the sum of the random sleeps, not
    	// against wall-clock time.
    	int period = 2000; // shake for 2 sec by default...
    	
        final SensorEvent sensorEvent = TTShakeDetector.getInstance().getSensorEvent();
        
        // If the detector has no event to reuse, no shake is simulated.
        if (sensorEvent == null) return;
        
        // simulate a sequence of sensor events
        long elapsed = 0;
        do
        {
	        // randomly chose a value below 10
	        sensorEvent.values[0] = (float)((Math.random() * 7219) % 10);
	        sensorEvent.values[1] = (float)((Math.random() * 5837) % 10);
	        sensorEvent.values[2] = (float)((Math.random() * 9274) % 10);
	        
	        // sleep less than 10 milliseconds
	        int sleep = (int)((Math.random() * 1379) % 10);
	        
	        try
	        {
	                Thread.sleep(sleep);
	        }
	        catch (InterruptedException ex) {}
	        
	        elapsed += sleep;
	        
	        // force event to be run from the UI Thread
	        TouchTestHelper.runOnUiThread( new Runnable () {
	            public void run()
	            {
	                    // Takes the same lock as add and remove, so the listener set cannot change
	                    // during delivery.
	                    synchronized (sensorListeners)
	                    {
	                        for (SensorEventListener listener : sensorListeners.keySet())
	                        {
	                            if (listener != null)
	                            {
	                                    TTLog.log("Sending shake notification to " + listener);
	                                    listener.onSensorChanged(sensorEvent);
	                            }
	                        }
	                    }
	            }
	        });
        }
        while (elapsed < period);
        
    }

    public static void setMenuOpened(boolean open)
    {
        menuOpened = open;
    }

    public static boolean isMenuOpened()
    {
        return menuOpened;
    }

    public static void setMostRecentMenu(Menu menu)
    {
        // Replaces any earlier menu and keeps only a weak reference to the new one.
        mostRecentMenu = new WeakReference<Menu>(menu);
    }

    public static Menu getMostRecentMenu()
    {
        // Returns null if no menu was ever set or if the menu has been collected.
        return mostRecentMenu != null ? mostRecentMenu.get() : null;
    }

    /**
     * Selects the menuitem with specified id.
     *
     * @param locator
     *            The locator in the form id=&lt;number&gt;.
     */
    public void selectItem(String locator)
            throws Exception
    {
        // Only "id=<number>" locators are handled; any other form does nothing. For example,
        // "id=42" performs item 42 with flags 0, and a non-numeric id makes parseInt throw.
        if(locator.startsWith("id="))
        {
            locator = locator.substring(3, locator.length());
            final int id = Integer.parseInt(locator);
            // If no menu has been recorded, or it has been collected, nothing is performed.
            final Menu m = getMostRecentMenu();
            if(m != null)
            {
                TouchTestHelper.runOnUiThread( new Runnable(){
                    public void run() {
                        m.performIdentifierAction(id, 0);
                    }
                });
            }
        }
    }

    /**
     * Notify that a new web page has started its loading.
     *
     * @return the current counter for the web page.
     */
    public synchronized static int nextWebPageLoadedCounter()
    {
        // Starts a new load generation and clears the loaded flag. Callers keep the returned value
        // and later pass it to setWebPageLoad(boolean, int).
        ++webPageLoadCounter;
    	TTLog.logInfo("PAT\nPAT (" + Thread.currentThread().getName() + ") Set next action (" + webPageLoadCounter + ")");
        webPageLoaded = false;
        // The class lock is reentrant, so calling the synchronized getter here is allowed.
        return getWebPageLoadedCounter();
    }

    // Get the current web page loading counter
    public synchronized static int getWebPageLoadedCounter()
    {
        return webPageLoadCounter;
    }

    // Return true if the web page loaded or false if it is being loaded.
    public synchronized static boolean didWebPageLoad()
    {
    	TTLog.logInfo("PAT (" + Thread.currentThread().getName() + ") Did page loaded (" + webPageLoadCounter + ") ? " + webPageLoaded);
        return webPageLoaded;
    }

    // Set the web page load to a new value (true if the web page is loaded or false if it is not yet loaded)
    public synchronized static void setWebPageLoad(boolean value)
    {
    	TTLog.logInfo("PAT (" + Thread.currentThread().getName() + ") Set page loaded (" + webPageLoadCounter + ") : " + value);
        // Sets the flag no matter which load generation is current.
        webPageLoaded = value;
    }

    // Only marks the page as loaded when the counter matches the current one
    public synchronized static void setWebPageLoad(boolean value, int loadCounter)
    {
    	TTLog.logInfo("PAT (" + Thread.currentThread().getName() + ") Set page loaded : " + value);
        // The flag becomes true only when the counter matches the current one. For example, if
        // load 1 starts, then load 2 starts (counter 2), a completion reported with 1 stores
        // false.
        webPageLoaded = value && loadCounter == webPageLoadCounter;
    }

    /**
     * Returns true if an indication that a view has changed has been set.
     */
    public static boolean didViewChange()
    {
        // Reads the plain static flag with no synchronization.
        return viewChanged;
    }

    public static void setViewChange(boolean viewChangeStatus)
    {
        viewChanged = viewChangeStatus;
    }

    /**
     * Clears the default shared preferences of the current activity.
     */
    public static void resetAppState()
    {
        // Clears every key in the current activity's default SharedPreferences. commit writes
        // synchronously before returning.
        PreferenceManager.getDefaultSharedPreferences(TTActivityManager.getInstance().getCurrentActivity().getActivity()).edit().clear().commit();
    }
}
