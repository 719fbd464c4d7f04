/*
 * Keeps the process-wide TouchTest session state and starts a session when an activity is launched
 * with a TouchTest URI. beforeActivityCreate and setNewIntent record incoming intent data.
 * startSession then parses launch parameters from the query text after the marker, checks session
 * id and driver version, binds TouchTestService to run the task thread, and pushes the activity as
 * current. Weak maps keyed by activities and views hold visited, suspended, tagged and locator-id
 * marks without keeping those objects alive. Static am, ht and gl accept untyped arguments, and
 * the last methods load and inject the TouchTest JavaScript into web views.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.recording.listener.TTOnOrientationChangedListener;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClient;
import com.dalnonex.android.touchtest.recording.listener.webkit.WebViewClientCallback;
import com.dalnonex.android.touchtest.taskhandler.IOUtils;
import com.dalnonex.android.touchtest.taskhandler.TTGetTasks;
import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorNativeActions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

public class TouchTestDriver extends TouchTestWebDriver implements WebViewClientCallback {

    /**
     * startSession accepts only a Version launch parameter equal to this exact string; any other
     * value, or none, shows an update alert and ends startSession.
     */
    private static final String supportedVersion = "51";
    
    // Internal TouchTestDriver definitions
    private static final String uriMarker = "??TTD?";
    public static final String TTD_SHARED_PREFERENCES =  "TouchTestDriver_Preferences";
    public static final String TTD_SHARED_PREFERENCE_SESSION_ID = "_TTD_SessionID_";
    public static final String TTD_SHARED_PREFERENCE_LAST_ACTIVITY = "_TTD_LastActivity_";
    /**
     * Set by isStaleSession when the saved session id matches an intent's id; while it is false,
     * startSession writes each new session id to shared preferences.
     */
    private boolean sessionIdMatched = false;

    private boolean sessionStarted = false;

    /**
     * Written under uriLock; weak keys let finished activities be collected without explicit
     * removal.
     */
    private Map<Activity, Uri> activityUris = new WeakHashMap<Activity, Uri>();
    /**
     * Values are the string "true"; a missing key parses as false in isActivityVisited.
     */
    private Map<Activity, String> visitedActivities = new WeakHashMap<Activity, String>();

    private Map<View, String> visitedViews = new WeakHashMap<View, String>();
    private Map<View, String> suspendedViews = new WeakHashMap<View, String>();
    private Map<View, String> touchTestIds = new WeakHashMap<View, String>();
    private Map<View, String> xPathIds = new WeakHashMap<View, String>();
    /**
     * Next number handed out by getNextXPathId; it starts at 1 and returns there on resetXPathIds.
     */
    private int xPathCounter = 1;

    private Object uriLock = new Object();

    /**
     * Activities on which startSession completed, newest on top; popActivity keeps the inherited
     * current activity in step with the top.
     */
    private Stack<Activity> activityStack;

    private long initTimestamp;
    private final Object initLock = new Object();
    private boolean driverInitialized;

    private View keyboardOwnerView;

    private boolean capsLockOn;
    
    private TouchTestApi touchTestApi;

    private static TTOnOrientationChangedListener orientationListener;

    public Activity getActivity() {
        return activity;
    }

    /**
     * The holder class defers creating the singleton until getInstance first runs, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class LazyHolder {
        private static final TouchTestDriver instance = new TouchTestDriver();
    }

    private TouchTestDriver() {
        activityStack = new Stack<Activity>();
    }

    public static TouchTestDriver getInstance() {
        return LazyHolder.instance;
    }
    
    public void setTouchTestApi(TouchTestApi ttApi) {
		touchTestApi = ttApi;
	}
	
	public TouchTestApi getTouchTestApi() {
		return touchTestApi;
	}
    
    public long getInitTimestamp() {
        return initTimestamp;
    }

    public static boolean isTitaniumApp() {
        @SuppressWarnings("rawtypes")
        final Class tiClass = TTClassHelper
                .getViewClassOrNull("ti.modules.titanium.ui.widget.searchbar.TiUISearchBar");
        boolean isTestApp = false;

        // Check if running TouchTest test app
        @SuppressWarnings("rawtypes")
        final Class testAppClass = TTClassHelper
                .getViewClassOrNull("com.example.android.apis.DalnonexComplexLayout");
        try {
            if (testAppClass != null) {
                isTestApp = TTActivityManager.getInstance().getCurrentActivity().getActivity()
                        .getClass() == testAppClass;
            }
        } catch ( Exception e ) {
            isTestApp = false; // This is not a showstopper so we'll not report
                               // it, but to be ready for any gotcha.            
        }
        // True when the Titanium search bar class can be loaded, or when the current activity's
        // class is exactly the test app class.
        return tiClass != null || isTestApp;
    }

    public Activity popActivity() {
        // Throws EmptyStackException when nothing was pushed. After the pop, the inherited current
        // activity becomes the new top, or null when the stack is empty.
        Activity popped = activityStack.pop();
        this.activity = activityStack.isEmpty() ? null : activityStack.peek();
        TTLog.log("====> stack.pop:"+popped + ", peek:"+this.activity);
        return popped;
    }

    public Activity peekActivity() {
        // Throws EmptyStackException on an empty stack rather than returning null.
        return activityStack.peek();
    }

    public Map<String, String> getSessionSettings() {
        return this.extraParams;
    }

    private void markActivityVisited(Activity activity) {
        visitedActivities.put(activity, String.valueOf(Boolean.TRUE));
    }

    public boolean isActivityVisited(Activity activity) {
        return Boolean.parseBoolean(visitedActivities.get(activity));
    }
    
    public void markViewVisit(View view) {
        visitedViews.put(view, String.valueOf(Boolean.TRUE));
    }
    
    public boolean isViewVisited(View view) {
        return Boolean.parseBoolean(visitedViews.get(view));
    }

    public void beforeActivityCreate(Activity activity) {
        // For normal startup we don't have to do any work, the intent is in the activity already.
        // However, it needs some finagling in the case of new intent, be verbose!
        Uri uri = activity.getIntent().getData();
        TTLog.log("beforeActivityCreate() activity:'" + activity + ", intent.getData(): " + (uri != null ? uri.toString() : "NULL"));
        if( uri == null ) {
            // Without data on the activity's own intent, the intent last passed to setNewIntent is
            // used instead.
            if(getNewIntent() != null) {
                uri = getNewIntent().getData();
                TTLog.log("beforeActivityCreate() grabbing intent from onNewIntent:'" + activity + ", intent.getData(): " + (uri != null ? uri.toString() : "NULL"));
            }
        }
        
        // Only a missing URI tags the activity; a URI without the marker is logged but leaves the
        // activity untagged.
        if (uri == null) {
            /* ignore non-TouchTest activities */
            getInstance().tagActivity(activity);
            TTLog.log("Activity " + activity + " launched without a URI.");
        } else {
            // Make sure this is actually aware of the TouchTest app and isn't some normal uri.
            if (!uri.toString().contains(uriMarker)) {
                TTLog.log("Activity " + activity + " launched without a TouchTest aware URI: " + uri);
            } else {
                TTLog.log("Storing URI " + uri + " for activity " + activity);
                synchronized (uriLock) {
                    activityUris.put(activity, uri);
                }

                final String query = uri.getQuery();
                
                // The parameters are the query text after the marker. Query
                // "x=1??TTD?SessionID=s1&Version=51" has the marker at index 3, so the substring
                // starts at 9 and gives "SessionID=s1&Version=51".
                final String paramStr = query.substring(query.indexOf(uriMarker)
                        + uriMarker.length());
                TTLog.log("Driver param string: " + paramStr);
                this.pageUrl = paramStr;
                // The map stored here is what getSessionSettings returns until the next parse
                // replaces it.
                extraParams = TouchTestHelper.getLaunchParams(paramStr);
            }
        }
        
        // FIXME: This seems like a pretty dangerous place to put our crash logger, as it will get reset by anbody else in the chain.
        Thread.currentThread().setUncaughtExceptionHandler(new TTUncaughtExceptionHandler());
    }

    public void initDriver(Context context) {
        synchronized (initLock) {
            // Runs once per process: later calls, from any thread, keep the first timestamp and
            // touch locator actions.
            if (!driverInitialized) {
                // uptimeMillis counts milliseconds since boot, excluding deep sleep, so the value
                // is only comparable with other uptimeMillis readings.
                initTimestamp = SystemClock.uptimeMillis();
                TTTouchLocator.setTouchLocatorActions(new TTTouchLocatorNativeActions());
                driverInitialized = true;
            }
        }
    }

    public void startSession( final Activity activity ) {
        TTLog.log("startSession("+activity+") <start>");
        Uri uri = activity.getIntent().getData();
        TTLog.log("startSession, uri =" + uri);
        boolean useNewIntent = false; 
        // A new intent carrying the marker replaces the activity's own URI and lets the same
        // activity start a session again below.
        if(getNewIntent() != null) {
            if (doesContainTouchTestDetails(getNewIntent())) {
                uri = getNewIntent().getData();
                // Flag represents we are processing an activity that has issued a new intent.
                useNewIntent = true;
                TTLog.log("startSession, getNewIntent().getData() =" + uri);
            } else {
                TTLog.log("==================================================================");
                TTLog.log("WARNING: newIntent() is called with out any data.                 ");
                TTLog.log("             This could be caused by Hierarchy of activites       ");
                TTLog.log("             launching another or itself w/ new Intent()          ");
                TTLog.log("==================================================================");
            }
        }
        
        // Without a URI, the activity is tagged and the method returns before the orientation
        // listener and last-activity switch below run.
        if (uri == null) {
            // Ignore activities without the TouchTest aware URI. This is probably a non-TouchTest activity.
            getInstance().tagActivity(activity);
            return;
        }
    
        // Get ready for tagging this activity. but don't bother if already a touchtest activity.
        markActivityVisited(activity);
        // Returns without restarting when this activity already holds the session and no new
        // intent arrived; setNewIntent clears the current activity so that this case no longer
        // matches.
        if (activity == this.activity && !useNewIntent) {
            // FIXME: This should really be smarter. As in, it should check if
            // the intent has been updated versus checking if
            // this is the same activity we previously did startSession on.
            return;
        } else if (!uri.toString().contains(uriMarker)) {
            // FIXME: This same check is done way up at the beforeActivityCreate.
            // Are we seeing both path play out?
            return;
        } else {
            TTLog.log("TouchTestDriver.startSession(uri=" + uri + ", activity=" + activity + ")");

            final String query = uri.getQuery();
            final String paramStr = query.substring(query.indexOf(uriMarker)
                    + uriMarker.length());
            TTLog.log("Driver param string: " + paramStr);
            this.pageUrl = paramStr;
            extraParams = TouchTestHelper.getLaunchParams(paramStr);

            final String version = extraParams.get("Version");
            final String sessionID = extraParams.get("SessionID");
            final String startRecordingTask = extraParams.get("Task");
            // A missing or empty SessionID ends the call before anything is stored or started.
            if (sessionID == null || sessionID.isEmpty()) {
                TTLog.log("Uri is missing Session ID. TouchTestDriver session ends now.");
                return;
            }
            
            // Make sure this activity belongs to current test only
            if (!sessionIdMatched) {
                final SharedPreferences settings = activity.getSharedPreferences(TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = settings.edit();
                editor.putString(TTD_SHARED_PREFERENCE_SESSION_ID, sessionID);
                editor.commit();
            }
            

            // Checked after the session id is saved, so a version mismatch still overwrites the
            // stored id but never sets sessionStarted.
            if (version == null || version.isEmpty() || !supportedVersion.equals(version)) {
                TTLog.log("Version " + version + " does not match expected (" + supportedVersion
                        + ").  Exiting.");

                try {
                    new AlertDialog.Builder(activity).setTitle("App Update Required")
                            .setMessage(
                                    "This app needs to be re-built using the latest version of TouchTest Driver.")
                            .create()
                            .show();
                } catch (Exception e) {
                    // An alert that cannot be shown is only logged; the method still returns
                    // without starting a session.
                    TTLog.log("Failed to show alert.", e);
                }
                return;
            }

            TouchTestCache.getInstance().setSessionSettings(extraParams);

            sessionStarted = true;

            // touchtest activity, check if it should be untagged
            untagActivity(activity);
            
            // Task=Recording, in any letter case, starts recording before the task thread and
            // activity manager are set up.
            if ("Recording".equalsIgnoreCase(startRecordingTask)) {
                TTRecorder.initializeRecording();
            }

            final TTGetTasks getTasksThread = new TTGetTasks(extraParams);
            // The shutdown flag set by TTLaunchDeviceAgent is cleared before the service starts
            // the new task thread.
            TTShutdownEvent.getSharedManager().setSystemShuttingDown( false );
            // BIND_AUTO_CREATE starts the service if it is not running. The task thread starts
            // only once onServiceConnected delivers the binder, which happens asynchronously after
            // this call returns.
            activity.bindService(new Intent(activity, TouchTestService.class),
                    new ServiceConnection() {
                        @Override
                        public void onServiceConnected(final ComponentName className,
                                final IBinder service) {
                            ((TouchTestService.TouchTestServiceBinder) service).startSession(getTasksThread);
                        }

                        @Override
                        public void onServiceDisconnected(final ComponentName className) {
                            TTLog.log("TouchTest service is no longer available.");
                        }
                    },
                    Context.BIND_AUTO_CREATE);
            
            // The activity becomes current, is pushed on the stack and cached, and the resource
            // tables are loaded once, all before the activity manager is initialized with the
            // recording state.
            this.activity = activity;
            TTR.init(activity);
            TTLog.log("====> stack.push:" + activity);
            activityStack.push(activity);
            TouchTestCache.getInstance().setActivity(activity);
            TTActivityManager.getInstance().init(activity, TTRecorder.isRecording());
            touchTestWeb = activity != null && TouchTestHelper.isTouchTestWeb(activity);
        }
        
        //
        // Attach in order to observe when the current application orientation changes.  We only want to do this once.
        //
        if( orientationListener == null ) {
            TTLog.log("Attaching orientation listener...");
            orientationListener = TTOnOrientationChangedListener.init(activity);
            // The listener is static, so it is created and set up once per process, from the first
            // activity that completes startSession. Later sessions keep its enabled or disabled
            // state.
            if ( activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ) {
                //
                // The app is designed to allow for orientation changes, so we need to enable the listener.
                //
                TTLog.log("Enabled orientation listener on activity '" + activity.getLocalClassName() + "'.");
                orientationListener.enable();
            } else {
                //
                // The app is designed not to allow for orientation changes, so we need to disable the listener.
                //
                TTLog.log("Disabled orientation listener on activity '" + activity.getLocalClassName() + "'.  The getRequestOrientation() call returned with "+ activity.getRequestedOrientation());
                orientationListener.disable();
            }
        } else {
            // Reached on every successful session start after the first, since the listener then
            // already exists.
            TTLog.log("Not attaching orientation listener to activity '" + activity.getLocalClassName() + "' because the orientation changed listener is null.");
        }

        //
        // If another activity was recorded as being in the foreground when the agent was launched,
        // switch back to it.
        //
        
        final SharedPreferences settings = activity.getSharedPreferences(TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String lastActivity = settings.getString(TTD_SHARED_PREFERENCE_LAST_ACTIVITY, "");
        // Switches back to the activity TTLaunchDeviceAgent recorded, unless none was recorded or
        // it is this activity.
        if( lastActivity != null && !lastActivity.isEmpty() && !lastActivity.equals(activity.getClass().getName()) ) {

            final SharedPreferences.Editor editor = settings.edit();
            editor.putString(TTD_SHARED_PREFERENCE_LAST_ACTIVITY, "");
            // The name is cleared and committed before the switch, so the next session start does
            // not launch the same activity again.
            editor.commit();

            // Switch to the last activity we thought was in the foreground
            final Intent startIntent = new Intent();
            // The app's package plus the stored fully qualified class name form an explicit
            // intent, so no intent filter is needed.
            startIntent.setClassName(activity.getPackageName(), lastActivity);
            activity.startActivity(startIntent);
        }
    }

    public void startActivity(Intent intent) {
        // Delegates to the inherited current activity, so a current activity must be set.
        activity.startActivity(intent);
    }

    public void suspendRecording(View view) {
        suspendedViews.put(view, String.valueOf(true));
    }

    public boolean isRecordingSuspended(View view) {
        // Boolean.valueOf on a missing entry gives false, so only views passed to suspendRecording
        // and not yet resumed report true.
        return Boolean.valueOf(suspendedViews.get(view));
    }

    public void resumeRecording(View view) {
        suspendedViews.remove(view);
    }

    public void setTouchTestId(View view, String touchTestId) {
        if (touchTestIds.containsKey(view)) {
            TTLog.log("TouchTestDriver.setTouchTestId() - touchTestId:'"+touchTestIds.get(view)+"' already in the map. New touchTestId is " + touchTestId);
        }
        // A repeat id for the same view is logged and then replaces the old one.
        touchTestIds.put(view, touchTestId);
    }

    public String getTouchTestId(View view) {
        return touchTestIds.get(view);
    }
    
    public void setXPathId(View view, String xPathId) {
        // Stored with an "id=" prefix: setXPathId(view, "7") stores "id=7", which getXPathId
        // returns as is.
        xPathId = "id=" + xPathId;
        if (xPathIds.containsKey(view)) {
            TTLog.log("TouchTestDriver.setXPathId() - xPathId:'"+xPathIds.get(view)+"' already in the map. New xPathId is " + xPathId);
        }
        xPathIds.put(view, xPathId);
    }
    
    public String getXPathId(View view) {
        final String xPathId = xPathIds.get(view);
        if (xPathId != null) {
            TTLog.log("TouchTestDriver.getXPathId() - xPathId: " + xPathId);
        }
        return xPathId;
    }
    
    public void resetXPathIds() {
        this.xPathCounter = 1;
        this.xPathIds.clear();
    }
    
    public int getNextXPathId() {
        // Post-increment: after a reset, the calls return 1, 2, 3 and so on.
        return this.xPathCounter++;
    }
    
    public void setKeyboardOwner(View view) {
        keyboardOwnerView = view;
    }

    public View getKeyboardOwner() {
        return keyboardOwnerView;
    }

    public void setCapsLockOn(boolean onOrOff) {
        this.capsLockOn = onOrOff;
    }

    public boolean isCapsLockOn() {
        return this.capsLockOn;
    }

    protected Intent newIntent; // set in setNewIntent(Activity activity, Intent intent)

    public Intent getNewIntent() {
        return newIntent;
    }
    
    public void setNewIntent(Activity activity, Intent intent) {
        this.newIntent = intent;
        TTLog.log("TouchTestDriver.setNewIntent() data: " + (intent.getData() != null ? intent.getData().toString() : "NULL"));
        synchronized(uriLock) {
            // The URI entry moves from the current activity to the given one, and clearing the
            // current activity below lets startSession run again for that activity.
            activityUris.remove(this.activity);
            activityUris.put(activity, intent.getData());
        }
        this.activity = null;
    }

    /**
     * Activities seen without a TouchTest URI; the set is backed by a WeakHashMap, so tagged
     * activities can still be collected.
     */
    private Collection<Activity> taggedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    
    protected void tagActivity(Activity activity) {
        taggedActivities.add(activity);
    }
    
    protected void untagActivity(Activity activity) {
        taggedActivities.remove(activity);
    }
    
    public boolean isTagged(Activity activity) {
        return taggedActivities.contains(activity);
    }
    

    public boolean isSingleInstance(Activity activity) {
        final PackageManager pm = activity.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            // Only the four standard launch modes are mapped; any other value, or a failed lookup,
            // falls through to false.
            switch(info.launchMode) {
                case ActivityInfo.LAUNCH_MULTIPLE:          return false;
                case ActivityInfo.LAUNCH_SINGLE_INSTANCE:   return true;
                case ActivityInfo.LAUNCH_SINGLE_TASK:       return true;
                case ActivityInfo.LAUNCH_SINGLE_TOP:        return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A component the package manager cannot find is logged and treated as not
            // single-instance.
            TTLog.log(e.getMessage(), e);
        }
        return false;
    }

    public boolean doesContainTouchTestDetails(final Intent intent) {
        // A null intent, or one without data, gives false.
        Uri dataObj = intent != null ? intent.getData() : Uri.EMPTY;
        if (dataObj != null && dataObj.toString().contains(uriMarker)) return true;
        return false;
    }

    public boolean isStaleSession(final Activity activity, final Intent intent) {
        // Returns true when the intent's SessionID equals the id saved by startSession, for
        // example saved "s1" and SessionID=s1. A match also sets sessionIdMatched, so startSession
        // stops saving ids. An intent with no SessionID never matches, and an intent without the
        // marker gives false.
        if (doesContainTouchTestDetails(intent)) {
            // Get SessionID from intent and saved settings
            Uri dataObj = intent != null ? intent.getData() : Uri.EMPTY;
            String query = dataObj.getQuery();
            String paramString = query.substring(query.indexOf(uriMarker)
                    + uriMarker.length());
            Map<String, String> launchParams = TouchTestHelper.getLaunchParams(paramString);
            String sessionID = launchParams.get("SessionID");
            SharedPreferences preferences = activity.getSharedPreferences(TTD_SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);
            String sessionIdSaved = preferences.getString(
                    TTD_SHARED_PREFERENCE_SESSION_ID, "");
            if (sessionIdSaved.equals(sessionID)) {
                sessionIdMatched = true;
            }
            return sessionIdSaved.equals(sessionID);
        }
        return false;
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    
	
	/**
	 * Initialize activity manager with the given activity.
	 */
	static void am(Object act, Object lam) {
		// Non-activity arguments are ignored; init receives true for the flag that startSession
		// fills from TTRecorder.isRecording().
		if (act instanceof Activity) {
			// init the activity manager (calling this multiple times should be ok)
			TTActivityManager.getInstance().init((Activity)act, true);
		}
	}
	
	/**
	 * Dispatch touch event to touch locator
	 * @param root - Root view
	 * @param event - MotionEvent
	 * @return touch viewtarget
	 */
	static Object ht(Object root, Object event) {
		// Returns null unless given a View root and a MotionEvent; otherwise returns the view the
		// hit test manager finds for the event.
		if (root instanceof View && event instanceof MotionEvent) {
			// Dispatch touch event to touch locator
			return HitTestManager.getInstance().findViewAt((View)root, ((MotionEvent)event));
		}
		return null;
	}
	
	/**
	 * Returns the main locator value
	 * @param from - Root view
	 * @param to - viewtarget
	 * @return locator value
	 */
	static Object gl(Object from, Object to) {
		// Returns null for non-View arguments; otherwise returns the value of the tap locator
		// TTRecorder builds from the root to the target view.
		if (from instanceof View && to instanceof View) {
		    return TTRecorder.getAllLocator((View)from, (View)to, true, "tap", true).getValue();
		}
		return null;
	}

	// The TouchTest JavaScript injected into the app's web views, a resource of the library
	private static final String touchTestJavaScriptResource = "/com/dalnonex/android/touchtest/resources/touchtest.js";
	/**
	 * Lazily loaded cache, guarded by this object's monitor through the synchronized getter.
	 */
	private String touchTestJavaScript;

	/**
	 * Returns the TouchTest JavaScript, loaded from the library's resources on first use.
	 */
	public synchronized String getTouchTestJavaScript() {
		// A missing resource or a read failure leaves the cache null, so each later call tries the
		// load again. Once opened, the stream is closed in every case.
		if (touchTestJavaScript == null) {
			InputStream in = getClass().getResourceAsStream(touchTestJavaScriptResource);
			if (in == null) {
				TTLog.log("TouchTest JavaScript " + touchTestJavaScriptResource + " not found");
				return null;
			}
			try {
				touchTestJavaScript = IOUtils.toString(in, "UTF-8");
			} catch (IOException e) {
				TTLog.log("Unable to read TouchTest JavaScript " + touchTestJavaScriptResource, e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		return touchTestJavaScript;
	}

	public boolean hasTouchtestJavaScript() {
		// Calling this loads the script on first use.
		return getTouchTestJavaScript() != null;
	}

	/**
	 * Called when a TTWebViewClient is installed on a web view: a page the web view already shows
	 * gets no onPageFinished from it, so the TouchTest JavaScript is injected into that page now.
	 */
	public void injectAppropriateJavaScript(WebView webView, TTWebViewClient client) {
		String url = webView.getUrl();
		// Pages with no URL or about:blank are left alone, as is every page when the script cannot
		// be loaded.
		if (url != null && !"about:blank".equals(url) && hasTouchtestJavaScript()) {
			TTLog.log("Injecting TouchTest JavaScript into the page already shown by WebView w/ [id=" + webView.getId() + ", url: " + url + "]");
			// The null callback discards the value the script evaluates to.
			webView.evaluateJavascript(getTouchTestJavaScript(), null);
			watch(client);
		}
	}

	/**
	 * Called by a TTWebViewClient whose page finished while the TouchTest JavaScript is not available.
	 */
	public void notifyMe(TTWebViewClient client, WebView webView, String url) {
		TTLog.log("TouchTest JavaScript not available, page not instrumented in WebView w/ [id=" + webView.getId() + ", url: " + url + "]");
	}

	/**
	 * Called once the page of the given client carries the TouchTest JavaScript.
	 */
	public void watch(TTWebViewClient client) {
		TTLog.log("Watching web view client " + client);
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		TTLog.log("Page finished in WebView w/ [id=" + webView.getId() + ", url: " + url + "]");
	}
	
	
}
