/*
 * Records user interactions in the app under test as an ordered queue of TTRecordedAction objects,
 * and derives a locator string for the view each action targets. The static record* entry points
 * check that recording is on and the touch locator is off. They then build an action with
 * TTRecordedActionBuilder and pass it to addRecordedAction, which merges successive type actions,
 * drops duplicate keyboard-return events and appends to the queue under recordingLock.
 * initializeRecording must run before any action is queued because it creates the queue, and
 * getRecordedActions drains it. Locators come from trying locator strategies in preference order,
 * with an index appended when several views in the hierarchy match the same value.
 */
package com.dalnonex.android.touchtest.recording;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.PointF;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.dalnonex.lib.json.JsonCodec;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TTXmlResourceParser;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.Locator.LocatorType;
import com.dalnonex.android.touchtest.locator.LocatorOptions;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.recording.listener.widget.AbsListView.TTOnScrollListener;
import com.dalnonex.android.touchtest.taskhandler.TTDataTransporter;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.utils.RecursiveViewIterator;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds one eagerly created instance, but nearly all state is static, so instance methods and
 * static methods work on the same recording session.
 */
public final class TTRecorder {
	private static TTRecorder instance = new TTRecorder();
	
	/**
	 * Guards the recording flag and the action queue during start, stop, add and drain.
	 * isRecording also takes this monitor, which works inside the other synchronized blocks
	 * because Java monitors are reentrant.
	 */
	private static final Object recordingLock = new Object();

	private static boolean recording = false;
	/**
	 * Completed actions in recording order. Null until initializeRecording runs, replaced by a
	 * fresh list on each initialization, and emptied by getRecordedActions.
	 */
	static Collection<TTRecordedAction> recordedActions;
	/**
	 * The most recent non-wait action appended by addAction, stamped with its append time. Used to
	 * give a keyboard return the locator of the preceding type, and to reject duplicates that
	 * follow a keyboard return.
	 */
	private static TTRecordedAction lastRecordedAction;
	/**
	 * A type action held back while the user keeps typing into the same view. It reaches the queue
	 * only when a non-type action arrives or typing moves to a different view.
	 */
	private static TTPendingAction pendingAction;
	/**
	 * Set after an action is queued and cleared when a duplicate is rejected. While it is false,
	 * addRecordedAction drops waitForViewChange, so a view change that no recorded action preceded
	 * is not recorded.
	 */
	private static boolean didRecordAnAction = false;
    /**
     * Duplicate rejection window in milliseconds after a keyboard return. Example: keyboard return
     * at t and a tap on the same locator at t+250 drops the tap; the same tap at t+700 is kept.
     */
    private static long rejectWindowMillis = 600;
	
	/**
	 * A WeakHashMap used as a weak set with null values, so an entry disappears once nothing else
	 * references the Editable. Every access synchronizes on the map itself.
	 */
	private static Map<Editable, Object> editableElements = new WeakHashMap<Editable, Object>();
	
	/**
	 * The same weak-set pattern as the Editable map, keyed by EditText views.
	 */
	private static Map<EditText, Object> editTextElements = new WeakHashMap<EditText, Object>();
	
	/**
	 * Per-view sets of listeners this recorder has installed, with views held as weak keys; see
	 * setInstalledListener for how each set is built.
	 */
	private static Map<View, Set<Object>> installedListeners = new WeakHashMap<View, Set<Object>>();
	
	// Scheduled executor thread, time based
	static ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);

	/**
	 * Forwards TTViewChange notifications to respondToViewChange. Registered in
	 * initializeRecording and removed in stopRecording.
	 */
	private static TTViewChangeListener viewChangeListener = new TTViewChangeListener() {
		@Override
		public void onViewChange(){
			TTRecorder.getInstance().respondToViewChange();
		}
	};
	
	/**
	 * TabHosts on which tabs were added, held through weak references. addTabHostElement and
	 * removeTabHostElement change it only while holding s_tabHostElementLock.
	 */
	public static List<WeakReference<TabHost>> s_tabHostElements = new ArrayList<WeakReference<TabHost>>();
	public static final Object s_tabHostElementLock = new Object();
	
	/**
	 * Last KeyEvent object seen for each key code. dispatchKeyEvent uses it to skip an event
	 * object that is dispatched a second time.
	 */
	private HashMap<Integer, KeyEvent> pressedKeys = new HashMap<Integer, KeyEvent>();
	// a collection of listViews that need to have scrollListeners installed on them
	private Collection<ListView> listViews;

	/**
	 * Decides which listeners go on each view during injectAppropriateListeners. Set by the
	 * constructor.
	 */
	private TTAttachListener attachListener;
	
	// Auto screenshot settings
	private static boolean autoCaptureScreenshot = false;
	/**
	 * Delay in milliseconds before an automatic screenshot after an action. Replaced by
	 * updateRecordingSetting and restored to 300 by resetRecordingSetting.
	 */
	static long autoCaptureScreenshotDelay = 300;
	
	/**
	 * Single worker thread that submitAutoCapture uses to hand scheduling off the caller's thread.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Returns the first installed listener on the view that is an instance of classType. Returns
	 * null when none matches or the view has no listener set.
	 */
	public Object getInstalledListenerOfType(View view, Class<?> classType) {
		Set<Object> listeners = getInstalledListeners(view);
		return findListenerOfType(listeners, classType);
	}
	
	public static TTRecordedAction getLastRecordedAction(){
		return lastRecordedAction;
	}
	
	public static void setDidRecordAnAction(boolean value){
		didRecordAnAction = value;
	}
	
	/**
	 * Linear scan with isInstance, so an instance of a subclass also matches. When several match,
	 * the one returned depends on the set's iteration order, which a WeakHashMap-backed set does
	 * not fix.
	 */
	private Object findListenerOfType(Set<Object> listeners, Class<?> classType){
		Object returnObj = null;
		if(listeners == null){
			return null;
		}
		
		for(Object listener : listeners){
			if(classType.isInstance(listener)){
				returnObj = listener;
				break;
			}
		}
		
		return returnObj;
	}
	
	public Set<Object> getInstalledListeners(View view){
		return installedListeners.get(view);
	}
	
	/**
	 * Returns whether the listener was stored; null view or listener gives false. A view that
	 * already holds a listener of the new listener's class, or a subclass of it, is left alone.
	 * Example: a second instance of the same listener class on one view returns false and is not
	 * added.
	 */
	public boolean setInstalledListener(View view, Object newListener){
		if(view == null || newListener == null){
			return false;
		}

		if(installedListeners.containsKey(view)){
			Set<Object> listeners = getInstalledListeners(view);
			if(findListenerOfType(listeners, newListener.getClass()) == null){
				listeners.add(newListener);
				return true;
			}
			return false;
		}
		
		// The per-view set is backed by a WeakHashMap, so a listener that nothing else references
		// can be collected and drop out of the set.
		Set<Object> listeners = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
		listeners.add(newListener);
		installedListeners.put(view, listeners);
		return true;
	}
	
	/**
	 * Appends without a duplicate check, so a TabHost added twice appears twice until it is
	 * removed.
	 */
	public static void addTabHostElement(TabHost tabhost) {
		TTLog.log("Adding the weak reference of TabHost object on which addTab was called.");
		synchronized (s_tabHostElementLock) {
			s_tabHostElements.add(new WeakReference<TabHost>(tabhost));
		}
	}
	
	public static void removeTabHostElement(TabHost tabhost) {
		TTLog.log("Removing the weak reference of TabHost object on which addTab was called.");
		synchronized (s_tabHostElementLock) {
			// Matches are collected first and removed afterwards, because removing inside the
			// for-each would throw ConcurrentModificationException. Matching is by identity, so
			// for a non-null tabhost, references already cleared by the collector stay in the
			// list.
			ArrayList<WeakReference<TabHost>> itemsToRemove = new ArrayList<WeakReference<TabHost>>();

			for(WeakReference<TabHost> program : s_tabHostElements){
			    if(program.get() == tabhost){
			    	itemsToRemove.add(program);
			    }
			}
			
			for(WeakReference<TabHost> p : itemsToRemove){
				s_tabHostElements.remove(p);
			}
		}
	}

	/**
	 * On API level 11 and above, the attach listener class is loaded by name and built through its
	 * public no-argument constructor by reflection; below that it is constructed directly. If
	 * reflection fails, the exception is logged and attachListener stays unset.
	 */
	private TTRecorder() {
        injectedLayouts = new ArrayList<String>();
        
        if(TTDevice.getAPILevel() >= 11 ){
        	try{
				Class<? extends TTRecorderAttachListener> listenerClazz = Class.forName("com.dalnonex.android.touchtest.recording.TTRecorderAttachListener").asSubclass(TTRecorderAttachListener.class);
				setTTAttachListener(listenerClazz.getConstructor().newInstance());
        	}catch(Exception e){
        		TTLog.logInfo("Unable to start the app using TTD", e);
				e.printStackTrace();
        	}
        }else{
        	setTTAttachListener(new TTRecorderAttachListener());
        }
    }
	
	/**
	 * Names of included layouts already processed by injectListeners(int, Activity), so each
	 * include name is injected once for the life of the singleton.
	 */
	private Collection<String> injectedLayouts;
	
	public void setTTAttachListener(TTAttachListener listener){
		this.attachListener = listener;
	}

	/**
	 * Returns the eagerly created singleton, which is never null.
	 */
	public static TTRecorder getInstance() {
		return instance;
	}
	
	// set isrecording's value using this method
    public static void setIsRecording(boolean isRecording){
    	recording = isRecording;
	}
    
    /**
     * getter method for listViews
     * @return the list views
     */
    public Collection<ListView> getListViews(){
        // Returns null until addListView has been called once.
        return listViews;
    }
    
    /**
     * add a listView to this list
     * @param listView
     */
    public void addListView(ListView listView){
        // The list is created on first use, holds strong references and accepts the same ListView
        // more than once.
        if (listViews == null)  listViews = new ArrayList<ListView>();

        listViews.add(listView);
    }
	
	/**
	 * Reads the flag under recordingLock.
	 */
	public static boolean isRecording() {
		synchronized (recordingLock) {
			return recording;
		}
	}
	
	/**
	 * Starting while already recording keeps the existing queue and only refreshes the
	 * auto-capture settings from the task. Each call starts a new thread running a
	 * TTDataTransporter for the given headers.
	 */
	public static void startRecording(Map<String, String> headers, Task task) {
		TTLog.log("Start Recording, isRecording=" + recording);
		
		synchronized (recordingLock) {
			if (!isRecording()) {
				initializeRecording();
			}
			
			updateRecordingSetting(task);
			
			TTDataTransporter touchTestData = new TTDataTransporter(headers, "Recording");
			new Thread(touchTestData).start();
		}	
	}
	
	/**
	 * Creates the queue, registers the view change listener, and makes sure the
	 * TTScrollableViewHelper singleton exists, since its return value is unused. It takes no lock
	 * itself; startRecording calls it inside recordingLock.
	 */
	public static void initializeRecording() {
		recording = true;
		recordedActions = new ArrayList<TTRecordedAction>();
	
		TTViewChange.getInstance().addListener(viewChangeListener);
		
		TTScrollableViewHelper.getInstance();
	}
	
	/**
	 * recordingStopped goes through addAction rather than addRecordedAction because the flag is
	 * already false here, and addRecordedAction would discard the action. Calling this when not
	 * recording does nothing.
	 */
	public static void stopRecording() {
		synchronized (recordingLock) {
			if (isRecording()){
				TTLog.log("Stopping Recording.");
				recording = false;
	            TTViewChange.getInstance().removeListener(viewChangeListener);
				addAction(new TTRecordedActionBuilder()
			                .setAction("recordingStopped")
	                        .build());
			}
		}
	}
	
	/**
	 * Builds a waitForViewChange with no source view. addRecordedAction drops it unless an action
	 * was recorded before it.
	 */
	public void respondToViewChange() {
		
		// view will not be able to be located, since we don't have the reference here
		if (isRecording()){
			if (!TTTouchLocator.isEnabled()) {
				TTLog.log("View changed during recording");
				TTRecordedAction action = new TTRecordedActionBuilder()
	                .setAction("waitForViewChange")
	                .build();
				TTLog.log("Recorded action: " + action.toString());
				addRecordedAction(null, action);
			}
		}
	}
	
	/**
	 * Appends with no recording or locator checks, and throws if initializeRecording has not
	 * created the queue. An action whose name starts with waitFor, in any case, is queued but does
	 * not become lastRecordedAction. Keyboard-return mapping and duplicate rejection therefore
	 * keep comparing against the last real user action.
	 */
	public static void addAction(TTRecordedAction action){
		if (!action.getAction().toLowerCase().startsWith("waitfor")) {
			lastRecordedAction = action;
			lastRecordedAction.setTimestamp(System.currentTimeMillis());
		}
		recordedActions.add(action);
	}
	
	/**
	 * Single gate for recorded actions; the view matters only as the source of type actions. Order
	 * of steps: drop everything while the touch locator is on, drop unsolicited view-change waits,
	 * and hold type actions pending. Otherwise, flush any pending type, then adjust or reject
	 * keyboard-return follow-ups, append the action, and finally schedule an automatic screenshot
	 * if enabled.
	 */
	public static void addRecordedAction(View view, TTRecordedAction action) {
		
		//Ignore the action when it is done on Touch Test Locator
		if (TTTouchLocator.isEnabled()) {
			return;
		}
				
		synchronized (recordingLock) {
			if (isRecording()) {
				
				// All actions fired by a view change are ignored unless otherwise specified
				if (action.getAction().equals("waitForViewChange") && !didRecordAnAction) {
					return;	
				}
				
				// Handling of TYPE actions
				if (action.getAction() == "type") {
					if (pendingAction == null) {
						TTLog.log("Initiating a new TYPE action.");
						// The first type since the last flush starts a new pending action.
						pendingAction = new TTPendingAction(view, action);
					}
					else if (pendingAction.getSource() == view) {	
						// The source view is compared by identity, and each update replaces the
						// pending action, so only the latest text survives. Example: updates "h",
						// "he", "hel" on one field end as a single type with value "hel".
						TTLog.log("Updating the current TYPE action.");
						pendingAction = new TTPendingAction(view, action);
					}
					else {
						// Typing moved to another view, so the previous view's type is queued
						// before the new one starts pending.
						TTLog.log("Previous TYPE action has completed; starting a new one.");
						addAction(pendingAction.getAction());
						pendingAction = new TTPendingAction(view, action);
					}
				}
				else {					
					// All actions other than type actions will move the pending action to the recorded actions queue
					if (pendingAction != null){
						TTLog.log("Moving pending action: " + pendingAction + " to Recorded queue");
						addAction(pendingAction.getAction());
						pendingAction = null;
						didRecordAnAction = true;
					}
					
					// Map the keyboard return to the textfield used for typing
					if (action.getAction() == "keyboardReturn" && lastRecordedAction != null && lastRecordedAction.getAction() == "type") {
						String actionLocatorVal = (String) action.getMap().get("locator");
						// when "keyboardReturn" has empty "locator", use the locator from "type" action
						if(actionLocatorVal == null || actionLocatorVal.isEmpty()){
							String typeActionLocatorVal = (String) lastRecordedAction.getMap().get("locator");
							// if locator exists for "type" action, use that locator on keyboard return action
							if(typeActionLocatorVal != null && !typeActionLocatorVal.isEmpty()) {
								TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
								builder.setAction(action.getAction());
								builder.setLocator(typeActionLocatorVal);
								Integer keyAction = (Integer) action.getMap().get("keyAction");
								if(keyAction != null){
									builder.setKeyAction(keyAction);
								}
								action = builder.build();
							}
						}
					}
					
					// The keyboard return event was captured for the editText along with an onClickListener, 
					// which leads to the recording of the duplicate events. Reject one of the duplicate event
					if (lastRecordedAction != null && lastRecordedAction.getAction() == "keyboardReturn" && action.getAction() == "tap") {
						String previousActionLocatorVal =  (String)lastRecordedAction.getMap().get("locator");
						String currentActionLocatorVal =  (String)action.getMap().get("locator");
						
						if (currentActionLocatorVal != null && previousActionLocatorVal != null) {
							// Time elapsed since addAction stamped the keyboard return.
							long timeDiff = System.currentTimeMillis() - lastRecordedAction.getTimestamp();
							if (currentActionLocatorVal.equals(previousActionLocatorVal) && (timeDiff < rejectWindowMillis)) {
								// Clearing the flag also makes a waitForViewChange that follows
								// the rejected tap get dropped.
								didRecordAnAction = false;
								TTLog.log("Rejecting Tap event captured by onClickListener after the keyboard return event.");
								return;
							}							
						}
					}
					
					
					// A second keyboard return inside the window is rejected whatever its locator.
					if (lastRecordedAction != null && lastRecordedAction.getAction() == "keyboardReturn" && action.getAction() == "keyboardReturn") {
						long timeDiff = System.currentTimeMillis() - lastRecordedAction.getTimestamp();
						if (timeDiff < rejectWindowMillis) {
							didRecordAnAction = false;
							TTLog.log("Rejecting the duplicate keyboard return event captured by onClickListener after the keyboard return event.");
							return;							
						}
					}
					
					// Only accepted non-type actions reach this append.
					addAction(action);
					didRecordAnAction = true;

					TTLog.log("Recorded action: " + action);
				}
				
				// Auto capture a screenshot, if enabled
				submitAutoCapture();
			} else {
				TTLog.log("addRecordedAction() called while recording is not enabled!");
			}
		}
	}
	
	/**
	 * Drains the queue: under the lock it copies the actions into a new list and clears the
	 * original, so each action is returned once. Returns an empty collection when recording was
	 * never initialized. A type still pending is not included.
	 */
	public static Collection<Object> getRecordedActions() {
		synchronized (recordingLock) {
			Collection<Object> result = new ArrayList<Object>();

			if (recordedActions != null) {
				result.addAll(recordedActions);

				recordedActions.clear();
			}

			return result;
		}
	}
	
	/**
	 * Injects touch event listeners on the views of a layout and its included layouts.
	 * @param layoutId  The layout resource id
	 * @param root the activity that owns the layout
	 */
	public void injectListeners(int layoutId, Activity root) {
		// Finds views by parsing the layout XML for the ids of the listed tags and looking each
		// one up in root. Each tag pass gets its own parser from getLayout. Resources come from
		// the application context of the activity tracked by TTActivityManager, not from root.
		TTLog.log("injectListeners on layout: id=" + layoutId);
		Context context = 
				TTActivityManager.getInstance().getCurrentActivity().getActivity().getApplicationContext();
		XmlResourceParser layout = context.getResources().getLayout(layoutId);
		// The resource name is used only for logging.
		String layoutFileName = TTR.getString("layout", layoutId);
		TTLog.log("layoutFileName=" + layoutFileName);
		// text views
		for (Integer elementId : TTXmlResourceParser.getElementsByTagName(layout, "TextView", "EditText")) {
			// The cast assumes the id belongs to a TextView; an id not present in root yields
			// null, which is passed on to injectAppropriateListeners.
			TextView tv = (TextView) root.findViewById(elementId);
			injectAppropriateListeners(tv);
		}

		// finds scrollviews 
		for (Integer elementId : TTXmlResourceParser.getElementsByTagName(context.getResources().getLayout(layoutId), "ScrollView")) {
			ScrollView scrollView= (ScrollView) root.findViewById(elementId);

			injectAppropriateListeners(scrollView);
		}
		
		// Number pickers extend a LinearLayout
		for (Integer elementId : TTXmlResourceParser.getElementsByTagName(context.getResources().getLayout(layoutId), "NumberPicker")) {
			LinearLayout numberPickerLayout= (LinearLayout) root.findViewById(elementId);

			injectAppropriateListeners(numberPickerLayout);
		}

		// included layouts
		for (String layoutString : TTXmlResourceParser.getIncludedLayouts(context.getResources().getLayout(layoutId))) {
			try {
				// An include name is turned into an id by scanning the fields of the app's
				// R.layout class and comparing field names.
				Class rClass = TTR.getRInnerClass(TTActivityManager.getInstance().getCurrentActivity().getActivity(), "layout");
					for (Field field : rClass.getDeclaredFields()) {
						int id = -1;
						if (field.getName().equals(layoutString)) {
							// a layout is only injected once
							if(injectedLayouts.contains(layoutString)){
								continue;
							}
							
							// R fields are static, so the object passed to getInt is ignored.
							id = field.getInt(rClass);
							if(id != -1){
								injectListeners(id, root);
							}
							
							injectedLayouts.add(layoutString);
						}
					}
					
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
		}
		
	}
		
	/**
	 * Reads AbsListView's private mOnScrollListener field to see whether a listener is already
	 * set. A TTOnScrollListener is installed only when none is, so this method does not replace an
	 * existing listener. If the field cannot be read, the value stays null and the recorder's
	 * listener is installed.
	 */
	public void injectListeners(AbsListView view) {
		if(view == null){
			TTLog.log("Encountered null list view while trying to inject listeners.");
			return;
		}
		TTLog.log("injectListeners on listView: " + view);
		// GetOnScrollListener
		AbsListView.OnScrollListener scrollListener = null;
		
		try{
			Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
			field.setAccessible(true);
			scrollListener = (AbsListView.OnScrollListener) field.get(view);
			
		}catch(Exception e){
				TTLog.log("TTOnScrollListener unable to detect installed listener : " + e);
		}
		
		if(scrollListener == null){
			view.setOnScrollListener(new TTOnScrollListener(view));
		}

	}
	
	/**
	 * Recurses through a view hierarchy and sends the views of interest to attachAppropriateListener(View);
	 * @param rootView  The root view of an hierarchy
	 */
	public void injectAppropriateListeners(View rootView) {
		// loading onclick names connected to a layout file - so that we only need to set our onTouchListener.
		final Map methodsByXML = TTXmlResourceParser.getOnClickMethods();
		// recurse view hierarchy
		final RecursiveViewIterator iterator = new RecursiveViewIterator(rootView, new RecursiveViewIterator.ViewProcessor() {
			@Override
			public boolean process(View view) {
				// Each visited view gets listeners from the attach listener, given the map of
				// onClick methods declared in layout XML.
				attachListener.attachAppropriateListener(view, methodsByXML);
				// The flag is handed back to RecursiveViewIterator to steer the traversal; its
				// effect is defined by the attach listener and the iterator.
				return attachListener.isOverTraversingView();
			}
		});
		
		// The processor does all the work during next(), whose return values are discarded.
		while (iterator.hasNext()) {
			// view hierarchy traversal occurs through the iterator
			iterator.next();
		}
		
	}

	/**
	 * Gets keycodes for pressed keys and sends them to addRecordedAction(View, TTRecordedAction);
	 */
	public void dispatchKeyEvent(KeyEvent event){
		// Records only the Back and Menu keys.
		if(!isRecording() || TTTouchLocator.isEnabled()) {
			return;
		}
		
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		int flags = event.getFlags();
		
		KeyEvent keyEvent = pressedKeys.get(keyCode);
		// Compares by reference, so only the identical event object is skipped, not a new event
		// for the same key.
		if(keyEvent != null && keyEvent == event){
			return;
		}
		
		// The event is stored before the key-code filter, so the last event of every key is kept,
		// recorded or not.
		pressedKeys.put(keyCode,  event);
		
		Map<String, String> options = new HashMap<String, String>();
		String actionName = "";
		
		// Any key other than Back or Menu returns here without recording.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			actionName = "back";
			break;
		case KeyEvent.KEYCODE_MENU:
			actionName = "menu";
			break;
		default:
			return;
		}
		
		switch(action){
		case KeyEvent.ACTION_DOWN:
			TTLog.log(Integer.toString(keyCode) + " button down");
			// A down event carrying FLAG_LONG_PRESS immediately records longPress with a keyCode
			// option; a plain down event records nothing.
			if((flags & KeyEvent.FLAG_LONG_PRESS) > 0){
	        	// add onLongPress
				actionName = "longPress";
				options.put("keyCode", Integer.toString(keyCode));
				TTLog.log(Integer.toString(keyCode) + " button long pressed");
	        	TTRecordedAction aRecordedAction = new TTRecordedActionBuilder()
	        		.setAction(actionName)
	        		.setLocator("")
	        		.setOptions(options)
	        		.build();
	        	TTLog.log("Recorded action: " + aRecordedAction.toString());
	        	addRecordedAction(null, aRecordedAction);
	        }
			break;
		case KeyEvent.ACTION_UP:
			// A canceled release records nothing.
			if((flags & KeyEvent.FLAG_CANCELED) > 0){
				// ignore canceled key events
				return;
			}
			// A release carrying the long-press flag also records longPress. Otherwise the name
			// stays back or menu; for example, a short Back press records one back action on
			// release.
			if((flags & KeyEvent.FLAG_LONG_PRESS) > 0){
				// add onLongPress
				actionName = "longPress";
				options.put("keyCode", Integer.toString(keyCode));
			}
			TTLog.log(Integer.toString(keyCode) + " button pressed");
			TTRecordedAction aRecordedAction = new TTRecordedActionBuilder()
    		.setAction(actionName)
    		.setLocator("")
    		.setOptions(options)
    		.build();
	        TTLog.log("Recorded action: " + aRecordedAction.toString());
	        addRecordedAction(null, aRecordedAction);
			
			break;
		case KeyEvent.ACTION_MULTIPLE:
			TTLog.log(Integer.toString(keyCode) + " button pressed multiple");
			break;
		default:
			break;
		}
	}
	
	
	/**
     * Add editText to hashmap
     * @param editText
     */
    public static void addEditTextElement(EditText editText) {
        // WeakHashMap is not thread-safe, so every access to it synchronizes on the map.
        synchronized (editTextElements) {
            editTextElements.put(editText, null);
        }
    }

    public static boolean hasEditTextElement(EditText editText) {
        synchronized (editTextElements) {
            return editTextElements.containsKey(editText);
        }
    }

    /**
     * Remove editText from hashmap
     * @param editText
     */
    public static void removeEditTextElement(EditText editText) {
        synchronized (editTextElements) {
            editTextElements.remove(editText);
        }
    }

    /**
     * Add editable to hashmap
     * @param editable
     */
    public static void addEditableElement(Editable editable) {
        synchronized (editableElements) {
            editableElements.put(editable, null);
        }
    }

    public static boolean hasEditableElement(Editable editable) {
        synchronized (editableElements) {
            return editableElements.containsKey(editable);
        }
    }

    /**
     * Remove editable from hashmap
     * @param editable
     */
    public static void removeEditableElement(Editable editable) {
        synchronized (editableElements) {
            editableElements.remove(editable);
        }
    }

	/**
	 * In web mode the action is keyPress, otherwise webKeyboardReturn, with value Return-Key. The
	 * driver's pending type is cleared after the action is queued.
	 */
	public static void recordKeyboardReturn(WebView webView) {
		if(!isRecording() || TTTouchLocator.isEnabled()) {
			return;
		}
		TTLog.log("recordKeyboardReturn on webView:" + webView);
		
		TTRecordedAction action = new TTRecordedActionBuilder()
			.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "keyPress" : "webKeyboardReturn")
			.setValue("Return-Key")
			.build();
		TTLog.log("Recorded action: [" + action.getAction() + "]");
		addRecordedAction(webView, action);
		
		TouchTestDriver.getInstance().clearPendingType();
	}
	
	/**
	 * Tab counterpart of the WebView keyboard return: keyPress in web mode, otherwise
	 * webKeyboardTab, with value Tab-Key, then the pending type is cleared.
	 */
	public static void recordKeyboardTab(WebView webView) {
		if(!isRecording() || TTTouchLocator.isEnabled()) {
			return;
		}
		TTLog.log("recordKeyboardTab on webView:" + webView);
		
		TTRecordedAction action = new TTRecordedActionBuilder()
			.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "keyPress" : "webKeyboardTab")
			.setValue("Tab-Key")
			.build();
		TTLog.log("Recorded action: [" + action.getAction() + "]");
		addRecordedAction(webView, action);
		
		TouchTestDriver.getInstance().clearPendingType();
	}
	
	public static void recordKeyboardReturn(View view, int keyAction) {
		// WebViews are excluded here; the WebView overload records their keyboard return.
		if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView)) {
			return;
		}
		TTLog.log("recordKeyboardReturn on view:" + view);
		
		// The keyboardReturn label makes the TEXT strategy build a text locator with an index; see
		// getLocatorByStrategy.
		Locator locator = locatorOf(view, true, "keyboardReturn");
		TTRecordedAction action = new TTRecordedActionBuilder()
			.setAction("keyboardReturn")
			.setLocator(locator.toJson())
			.setKeyAction(keyAction)
			.build();
		TTLog.log("Recorded action: [keyboardReturn, locator: " + locator + ", keyAction: " + keyAction + "]");
		addRecordedAction(view, action);
	}
	
	public static void recordTapWithOptions(View view, Map<String, String> options){
		if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView)) {
    		return;
    	}
		
		// clear out any pending motion event gestures
		TTMotionEventGestureRecorder.getInstance().cancelRecording(view);
		TTLog.log("recordTapWithOptions on view:" + view + ", with options:" + options);
		// The tap label also makes addStrategyRecursively skip clickable children when searching a
		// container for a fallback locator.
		Locator locator = locatorOf(view, true, "tap");
         	
		TTRecordedAction action = new TTRecordedActionBuilder()
    		.setAction("tap")
    		.setLocator(locator.toJson())
    		.setOptions(options)
    		.build();
		TTLog.log("Recorded action: [tap, locator: " + locator.toJson() + ", options: " + options + "]");
		addRecordedAction(view, action);
	}
	
    public static void recordSetSwitch(View view , boolean isChecked){
        if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView)) {
            return;
        }

        // clear out any pending motion event gestures
        TTMotionEventGestureRecorder.getInstance().cancelRecording(view);

        // The switch state is recorded as the value on or off.
        String currentSelection = isChecked ? "on" : "off";
        TTLog.log("recordSetSwitch on view:" + view + ", with current selection: " + currentSelection);
        Locator locator = locatorOf(view, true,"setSwitch");

        TTRecordedAction action = new TTRecordedActionBuilder()
        .setAction("setSwitch")
        .setLocator(locator.toJson())
        .setValue(currentSelection)
        .build();

        TTLog.log("Recorded action: [setSwitch, locator: " + locator.toJson() + ", selection: " + currentSelection + "]");
        addRecordedAction(view, action);
    }
	
	public static void recordDoubleTapWithOptions(View view, Map<String, String> options) {
		if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView)) {
    		return;
    	}
		
		// clear out any pending motion event gestures
		TTMotionEventGestureRecorder.getInstance().cancelRecording(view);
		TTLog.log("recordDoubleTapWithOptions on view:" + view + ", with options:" + options);
		// The doubleTap label gives the same text-locator behaviour as a tap label; only the
		// action name differs from recordTapWithOptions.
		Locator locator = locatorOf(view, true,"doubleTap");
		TTRecordedAction action = new TTRecordedActionBuilder()
    		.setAction("doubleTap")
    		.setLocator(locator.toJson())
    		.setOptions(options)
    		.build();
		TTLog.log("Recorded action: [doubleTap, locator: " + locator.toJson() + ", options: " + options + "]");
		addRecordedAction(view, action);
	}
	
	public static void recordSwipeWithPrecision(View view, Map<String, String> options) {
		if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView)) {
    		return;
    	}
		
		// With no label, the TEXT strategy takes its type branch; see locatorOf(View).
		Locator locator = locatorOf(view);
		TTLog.log("recordSwipeWithOptions on view:" + view + ", with precision:" + options);

		// The direction is recorded empty, and the gesture data travels in the precision options.
		addRecordedAction(view, new TTRecordedActionBuilder()
    		.setAction("swipe")
    		.setLocator(locator.toJson())
    		.setDirection("")
            .setPrecision(options)
    		.build());
	}
	
	public static void recordTypeWithOptions(Locator locator, EditText view, Map<String, String> options) {
		// The caller supplies the locator. The value is the field's whole current text, and the
		// options are only logged. Because the EditText is passed as the source, repeated calls
		// for one field collapse into one pending type in addRecordedAction.
		if(!isRecording() || TTTouchLocator.isEnabled()) {
    		return;
    	}
		TTLog.log("recordTypeWithOptions on view:" + view + ", with options:" + options);

		TTRecordedAction action = new TTRecordedActionBuilder()
    		.setAction("type")
    		.setLocator(locator.toJson())
    		.setValue(view.getText().toString())
    		.build();
		TTLog.log("Recorded action: [type, locator: " + locator + ", options: " + options + "]");
		addRecordedAction(view, action);
	}
	
	/**
	* Record scrollToVisible for AbsListView
	*/
	public static void recordScrollToVisible(AbsListView listView) 
	{
	// Records a value that identifies the first visible row. The locator is "//" plus the list's
	// class name, for example //android.widget.ListView.
	if (!isRecording() || TTTouchLocator.isEnabled()){
	return;
	}
	//If the scrolling is in progress, cancel it to make the view fixed at the first visible position
	listView.setSelection(listView.getFirstVisiblePosition());

	// A ListView may mix ascii text and other views. The current approach is to take
	// the first item in the visible range and use its text content as the root.
	if (listView.getChildAt(0) instanceof TextView) {
	// When the first visible child is itself a TextView, the value is "text=" plus its text.
	TextView tv = (TextView) listView.getChildAt(0);

	String retLocator = "text=" + tv.getText();
	TTRecordedAction action = new TTRecordedActionBuilder()
	.setAction("scrollToVisible")
	.setLocator("//" + listView.getClass().getName())
	.setValue(retLocator)
	.build();
	TTLog.log("======> Recorded action: [scrollToVisible" + "//" + listView.getClass().getName() + ", " + retLocator + "]");
	addRecordedAction(listView, action);
	} 
	else {
	// descend through the first children to the first leaf view
	View v = listView.getChildAt(0);
	// Follows only the first child at each level down to a leaf.
	while(v != null && (v instanceof ViewGroup)) {
	v = ((ViewGroup)v).getChildAt(0);
	}

	if (v instanceof TextView) {
	String retLocator = "text=" + ((TextView)v).getText();
	TTRecordedAction action = new TTRecordedActionBuilder()
	.setAction("scrollToVisible")
	.setLocator("//" + listView.getClass().getName())
	.setValue(retLocator)
	.build();
	TTLog.log("======> Recorded action: [scrollToVisible" + "//" + listView.getClass().getName() + ", " + retLocator + "]");
	addRecordedAction(listView, action);
	}
	else {
	// Fallback value position=N, for example position=12. It is replaced by the child's locator
	// JSON whenever a first child exists, since locatorOf returns null only for a null view.
	String retLocator = "position=" + listView.getFirstVisiblePosition();
	Locator locator = locatorOf(listView.getChildAt(0), true, "scrollToVisible");
	if (locator != null) {
	retLocator = locator.toJson();
	}
	TTRecordedAction action = new TTRecordedActionBuilder()
	.setAction("scrollToVisible")
	.setLocator("//" + listView.getClass().getName())
	.setValue(retLocator)
	.build();
	TTLog.log("======> Recorded action: [scrollToVisible" + "//" + listView.getClass().getName() + ", " + retLocator + "]");
	addRecordedAction(listView, action);
	}
	}
	}
	
	public static void recordScroll(View view, float offset){
		if(!isRecording() || TTTouchLocator.isEnabled()) {
    		return;
    	}

		// Any precision gesture in progress is invalidated before the scroll is recorded.
		TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
		
		// Built without recursion; for a WebView this locator is only logged.
		Locator locator = getLocatorForView(view, false, "scroll");
    	TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
    	String actionName = "scroll";

    	TTRecordedAction action;
    	if (view instanceof WebView) {
			String scrollTop = null;
			String scrollLeft = null;

			// Read the current scroll position of the page
			String javascriptMsg = "tt_getScrollPos()";
			// The page's scroll position comes from a JavaScript helper as JSON with top and left
			// keys.
			String returnResult = TTAUTJavaScriptEvaluator.getInstance().getValue((WebView)view, javascriptMsg);

			if (returnResult != null && !returnResult.isEmpty()) {
				Map map;
				try {
					JsonCodec jsonCodec = new JsonCodec();
					map = jsonCodec.fromJson(returnResult, Map.class);
					scrollTop = String.valueOf(map.get("top"));
					scrollLeft = String.valueOf(map.get("left"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If the page reports 0,0 but a nonzero offset was given, the offset becomes top.
				// Example: offset 120 gives top "120.0" and left "0". An empty result or a parse
				// failure leaves both values null.
				if (scrollTop != null && scrollLeft != null && scrollTop.equals("0") && scrollLeft.equals("0") &&
						offset != 0) {
					scrollTop = String.valueOf(offset);
					scrollLeft = "0";
				}
			}

			// TouchTest Web support
			actionName = TouchTestDriver.getInstance().isTouchTestWeb() ? "scroll" : "webScroll";

    		// The web locator is fixed to the page body, not to the scrolled view.
    		action = builder
    			.setAction(actionName)
                .setLocator("{\"locators\":{\"xpath\":{\"xpath_position\":\"//body\"},\"tagname\":\"body[0]\"},\"selected\":\"xpath.xpath_position\"}")
    			.setTop(scrollTop)
    			.setLeft(scrollLeft)
    			.build();

			TTLog.log("======> Recorded action: ["
				+ actionName + " locator=" + locator
				+ ", top=" + scrollTop
				+ ", left=" + scrollLeft + "]");
    	} else {
    		// Native views record the raw offset with the view's locator.
    		action = builder
    			.setAction(actionName)
    			.setLocator(locator.toJson())
    			.setOffset(offset)
    			.build();

    		TTLog.log("======> Recorded action: ["
    				+ actionName + " locator=" + locator
    				+ ", offset=" + offset + "]");
    	}
    	
    	addRecordedAction(view, action);
	}
	
	public static void recordStepper(View view, float valOffset){
		if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView)) {
    		return;
    	}
		
		// clear out any pending motion event gestures
		TTMotionEventGestureRecorder.getInstance().cancelRecording(view);
		// No label, so the TEXT strategy takes its type branch; see locatorOf(View).
		Locator loc = locatorOf(view);

		TTLog.log("NumberPicker.onValueChangeListener " +
				"[View=" + view + ", new value=" + valOffset + "]");

			// The new picker value is carried in the offset field.
			addRecordedAction(view,
				new TTRecordedActionBuilder()
				.setAction("setStepper")
				.setLocator(loc.toJson())
				.setOffset(valOffset)
				.build());
	}
	
	public static void recordPan( View view, String sPrecisionGestureVals ){
		// Ignored for WebViews and for views whose parent is a ListView. The touch-locator check
		// is not repeated here, but addRecordedAction drops the action while the locator is on.
		if(!isRecording() || view instanceof WebView || view.getParent() instanceof ListView ) {
    		return;
    	}
		
		Locator loc = locatorOf(view);
		
		addRecordedAction(view,
				new TTRecordedActionBuilder()
				.setAction("pan")
				.setLocator(loc.toJson())
	    		.setPrecision(sPrecisionGestureVals)
	    		.setOffset(0f)
				.build());		
	}
	
	public static void recordPinch( View view, float scale, String precision )
	{
		if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView)) {
    		return;
    	}
		
		// No label, so the TEXT strategy takes its type branch; see locatorOf(View).
		Locator loc = locatorOf(view);
		
		addRecordedAction(view,
				new TTRecordedActionBuilder()
				.setAction("pinch")
				.setLocator(loc.toJson())
	    		.setScale(scale)
	    		.setPrecision(precision)
				.build());
	}
	
	public static void recordRotate( View view, float angle, String precision )
	{
		if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView))
        {
    		return;
    	}
		
		Locator loc = locatorOf(view);
		
		addRecordedAction(view,
				new TTRecordedActionBuilder()
				.setAction("rotate")
				.setLocator(loc.toJson())
	    		.setAngle(angle)
	    		.setPrecision(precision)
				.build());
	}
	
	/**
	 * Blocks the calling thread until the map settles. The cast throws ClassCastException for any
	 * view that is not a MapView.
	 */
	public static void recordSetMapRegion(View view){
		if(!isRecording() || TTTouchLocator.isEnabled()) {
    		return;
    	}
		
		long waitTime = 300;
		
		MapView map = (MapView)view;
		Locator locator = getLocatorForView(map, false, "setMapRegion");
		TTRecordedActionBuilder builder = new TTRecordedActionBuilder();

		// Coordinates come from E6 integers divided by 1E6; for example, latitude 37422000 becomes
		// 37.422.
		String start_mapCenter = ( map.getMapCenter().getLatitudeE6() / 1E6f ) + "" + "," + ( map.getMapCenter().getLongitudeE6() / 1E6f ) + "";
		String start_mapSpan = ( map.getLatitudeSpan() / 1E6f ) + "" + "," + ( map.getLongitudeSpan() / 1E6f ) + "";
		
		String old_mapCenter = "";
		String old_mapSpan = "";
		
		String current_mapCenter = "";
		String current_mapSpan = "";
		
		// wait until the map stops moving
		do {
			// Sleeps 300 ms, then 400, 500 and so on. The first comparison is against empty
			// strings, so at least two samples and 700 ms pass before the loop can end;
			// interruption is swallowed.
			try {
				Thread.sleep( waitTime );
				waitTime += 100;
			} catch (InterruptedException e) {
				
			}
			
			// Shifts the previous sample into current before taking a new one; the loop ends when
			// two consecutive samples match.
			current_mapCenter = old_mapCenter;
			current_mapSpan = old_mapSpan;
			
			old_mapCenter = ( map.getMapCenter().getLatitudeE6() / 1E6f ) + "" + "," + ( map.getMapCenter().getLongitudeE6() / 1E6f ) + "";
			old_mapSpan = ( map.getLatitudeSpan() / 1E6f ) + "" + "," + ( map.getLongitudeSpan() / 1E6f ) + "";
			
			TTLog.log("SetRegionMap : map still moving (" + old_mapCenter + "/" + old_mapSpan + ")...");
			TTLog.log("                                (" + current_mapCenter + "/" + current_mapSpan + ")...");
			
		} while ( current_mapCenter.equals(old_mapCenter) != true || current_mapSpan.equals(old_mapSpan) != true );
		
		addRecordedAction(map,
				builder.setAction("setMapRegion")
				.setLocator(locator.toJson())
				.setCenter( current_mapCenter )
				.setSpan( current_mapSpan )
				.build()); 
	}
	
	/**
	 * The seek position is recorded as a decimal string value.
	 */
	public static void recordSetSlider(View view, int seekval){
		if(!isRecording() || TTTouchLocator.isEnabled() || (view instanceof WebView)) {
    		return;
    	}
		
		// clear out any pending motion event gestures
		TTMotionEventGestureRecorder.getInstance().cancelRecording(view);
		Locator locator = locatorOf(view);

		addRecordedAction(view,
    		new TTRecordedActionBuilder()
			.setAction("setSlider")
            .setLocator(locator.toJson())
			.setValue(Integer.toString(seekval))
			.build());
	}
	
	/**
	 * In web mode the action is setOrientation with an orientation field; otherwise the action
	 * name is the new orientation string itself.
	 */
	public static void recordOrientationChange( String oldOrientation, String newOrientation )
	{
    	if(!isRecording() || TTTouchLocator.isEnabled() ) {
    		return;
    	}
    	
    	TTLog.log("onOrientationChanged [old orientation=" + oldOrientation + "to new orientation=" + newOrientation + "]");
    	
    	TTRecordedAction action = null;
    	
    	// TouchTest Web support
    	if (TouchTestDriver.getInstance().isTouchTestWeb()) {
    		action = new TTRecordedActionBuilder()
    			.setAction("setOrientation")
    			.setOrientation(newOrientation)
    			.build();
    	} else {
			action = new TTRecordedActionBuilder()
				.setAction(newOrientation)
				.build();
    	}

		TTLog.log("======> Recorded action: [" + newOrientation + "]");
    	addRecordedAction( null, action);
	}
	
	/**
	 * 
	 * @param view
	 * @return a locator
	 */
	protected static Locator locatorOf(View view) {
		// Passes no label, and the TEXT strategy treats a null label like type, producing an
		// unindexed "text=" locator with the full text.
		return locatorOf(view, true);
	}
	
	/**
	 * 
	 * @param view
	 * @param recursive
	 * @return a locator
	 */
	protected static Locator locatorOf(View view, boolean recursive) {
		return locatorOf(view, recursive, null);
	}
	
	/**
	 * 
	 * @param view
	 * @param recursive
	 * @param action
	 * @return a locator, or null when view is null
	 */
	protected static Locator locatorOf(View view, boolean recursive, String action) {
    	// Returns null only for a null view.
    	if (view == null) {
    		return null;
    	}

    	return getLocatorForView(view, recursive, action);
    }
	
	/**
	 * getLocatorForView
	 * 
	 * logs the request and returns all locators found by getAllLocator()
	 * 
	 * @param view
	 * @param recursive
	 * @param action
	 * @return
	 */
	public static Locator getLocatorForView(View view, boolean recursive, String action) {
		// Logs the request and delegates to getAllLocator.
		TTLog.log("getLocatorForView [view: " + view + ", recursive: "+ recursive + ", action: " + action + "]");
		return getAllLocator(view, recursive, action);
	}
	
	/**
	 * getAllLocator()
	 * 
	 * action is optional, it is used to communicate the action name to decorate the 
	 * last part of the returned locator
	 * 
	 * The index of a locator is the position of the view in the list of matched elements from the rootElement
	 * 
	 * @param view
	 * @param recursive
	 * @param action
	 * @return
	 */
	public static Locator getAllLocator(View view, boolean recursive, String action) {
		// No application root and optimal off, so fallback strategies run whenever recursive is
		// true.
		return getAllLocator(null, view, recursive, action, false);
	}
	
	/**
	 * Collects every preferred strategy that yields a non-empty value into one Locator. A value
	 * from TEXT, ID or PLACEHOLDER marks the result optimal for the rest of the loop. With optimal
	 * set, the loop stops after TEXT once an optimal value exists and fallbacks never run.
	 * Fallbacks run only when optimal is off and recursive was passed through setEnabled.
	 */
	public static Locator getAllLocator(View appView, View view, boolean recursive, String action, boolean optimal) {
		LocatorOptions options = new LocatorOptions();
    	options.setEnabled(recursive);
    	options.setLabel(action);
    	
    	Locator locator = new Locator();
    	
    	boolean optimalFound = false;
    	
    	// Iterate the order (not the set)
    	for (LocatorType type : options.getPreferredTypes()) {
    		// EditText and CompoundButton get no TEXT locator here. If an optimal value already
    		// exists, the method returns at once, skipping the later preferred types and the
    		// fallbacks; otherwise it skips only TEXT.
    		if (type == LocatorType.TEXT && (view instanceof EditText || view instanceof CompoundButton))
    			if (optimalFound)
    				return locator;
    			else
    				continue;
    		
    		String foundLocator = getLocatorByStrategy(appView, view, type, options.getLabel());
    		if(foundLocator != null){
    			if(!foundLocator.isEmpty()){
    		    	locator.addLocator(view, foundLocator, type);
    		    	
    		    	// Once set, optimalFound stays true for the rest of the loop.
    		    	if (optimalFound || type == LocatorType.TEXT 
    		    		|| type == LocatorType.ID || type == LocatorType.PLACEHOLDER) {
    		    		optimalFound = true;
    		    	}
    			}
    		}
    		
    		if (optimal && optimalFound && type == LocatorType.TEXT) {
    			break;
    		}
    	}

		if(!optimal && options.isEnabled()){
			// Fallback types already present, and TEXT for editable or checkable views, are
			// skipped; the others are searched through the view and its descendants.
			for(LocatorType type : options.getFallbackTypes()){
				// Special case to use text for EditText as fallback no matter if optimal locator is found
				if (type == LocatorType.TEXT && (view instanceof EditText || view instanceof CompoundButton) 
					|| locator.hasLocator(type)) {
					continue;
				}
				
				addStrategyRecursively(appView, view, type, locator, options);
			}
    	}
    	
    	return locator;
	}

	
	/**
	 * addStrategyRecursively
	 * 
	 * Add the view's locator to the locator object if found,
	 * otherwise search the children of the view
	 * 
	 * @param appView - application decorView for hierarchy
	 * @param view - application view defined by user to find in application hierarchy
	 * @param type
	 * @param locator
	 * @param options
	 */
	protected static boolean addStrategyRecursively(View appView, View view, LocatorType type, Locator locator, LocatorOptions options) {
		// Tries the strategy on the view itself and, if that yields nothing and the view is a
		// ViewGroup, tries its children depth first. With the tap label, clickable children are
		// skipped. A value found is added, and its type selected, only while the locator is not
		// reliable, so later finds are ignored once it is.
		String foundLocator = getLocatorByStrategy(appView, view, type, options.getLabel());
		
		if(foundLocator == null || foundLocator.isEmpty()){
			if (view instanceof ViewGroup){
				ViewGroup viewGroup = (ViewGroup)view;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					// skip clickable children if action TAP is requested
					if (options.getLabel() == "tap" && viewGroup.getChildAt(i).isClickable()) {
						continue;
					}
					
					if (addStrategyRecursively(appView, viewGroup.getChildAt(i), type, locator, options)){
						return true;				
					}
						
				}
				return false;
			}
		}else{
			if(!locator.isReliable()){
				TTLog.log("Setting optimal strategy in recursion: " + Locator.typeName(type));
				locator.addLocator(view, foundLocator, type);
		    	locator.setType(type);
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param appView
	 * @param view
	 * @param type
	 * @param action
	 * @return
	 */
	protected static String getLocatorByStrategy(View appView, View view, LocatorType type, String action) {
		
		// Returns null when the ID strategy finds no name or no match, an empty string when a
		// strategy yields nothing, and otherwise a locator value. Outside CLASSNAME, an index
		// suffix is added only when it is above 0 (0 is the first match). Example: content
		// description Save, where this view is the third of three matches, gives Save[2].
		String result = "";
		long startTime = System.currentTimeMillis();
    	
        try {
        	switch (type) {
            
	        case ACCESSIBILITY_LABEL:
	        	if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
	        		String label = view.getContentDescription().toString();
	        		int labelIndex = getLocatorIndexForStrategy(appView, view, LocatorType.ACCESSIBILITY_LABEL, label);
	        		
	        		return(labelIndex > 0 ? label + "[" + labelIndex + "]" : label);
	        	}
	        	break;
	        	
	        case ID:
		            // first check the TouchTest resource created during registration
		            String rndId = TouchTestDriver.getInstance().getTouchTestId(view);
		            // A TouchTest id registered for the view takes precedence over resource names.
		            if (rndId != null) {
		                return rndId;
		            }
	            
					// The view id's name is looked up first among string resources, then among id
					// resources.
					String found = TTR.getString("string", view.getId());
					
	            	if(found==null){
	            		found = TTR.getString("id", view.getId());
	            	}
	            	
	            	if (found == null) {
	            		return null;
	            	}
	            	
			    	int idIndex = getLocatorIndexForStrategy(appView, view, LocatorType.ID, found);
			    	
			    	// A name that no element in the hierarchy matches yields null, so ID is not
			    	// used.
			    	if(idIndex == -1)
			    		return null;
	            	
			    	return(idIndex > 0 ? found + "[" + idIndex + "]" : found);
			    	
				case CLASSNAME:
					// remove the "android.widget." prefix
	            	String foundClassName = view.getClass().getName();
	            	String className = "";
	            	
	            	// For example android.widget.Button becomes Button, while other packages keep
	            	// the full class name.
	            	if(foundClassName.startsWith("android.widget.")){
	            		className = foundClassName.substring("android.widget.".length());
	            	}else{
	            		className = foundClassName;
	            	}
	            	
	            	int resultIndex = getLocatorIndexForStrategy(appView, view, type, className);
	            	
	            	// A plain Button past index 5 first tries the PARENT_PATH strategy and uses
	            	// its value if it is non-empty.
	            	if(resultIndex > 5 && className.equals("Button")){
	            		String parentPathLocator = getLocatorByStrategy(appView, view, LocatorType.PARENT_PATH, action);
	            		
	            		if(parentPathLocator.length() > 0){
	            			return parentPathLocator;
	            		}
	            	}
	            	
	            	//Temporary fix for camera views
	            	if(className.equals("PLCameraView")){
	            		className = "PLCameraButton";
	            	}
	            	
	            	// CLASSNAME always carries an index, even 0; for example, the second TextView
	            	// gives TextView[1].
	            	return className + "[" + resultIndex +"]";
	                
				case PLACEHOLDER:
					if (view instanceof EditText) {
				        EditText editText = (EditText) view;
				        // check if text is available
				        if (editText.getHint() != null && editText.getHint().length() > 0) {
				        	// EditText hint text is the placeholder value.
				        	String placeholderText = editText.getHint().toString();
				        	int placeholderIndex = getLocatorIndexForStrategy(appView, view, type, placeholderText);
					    	
					    	return(placeholderIndex > 0 ? placeholderText + "[" + placeholderIndex + "]" : placeholderText);
				        }
					}
					break;
	            
	            case TAG:
                    Object tag = view.getTag();
                    // Only String and Number tags produce a locator; other tag objects give the
                    // empty result.
                    if (tag instanceof String || tag instanceof Number) {
                    	String tagText = tag.toString();
				    	int tagIndex = getLocatorIndexForStrategy(appView, view, type, tagText);
				    	
				    	result = tagIndex > 0 ? tagText + "[" + tagIndex + "]" : tagText;
							    	
				    	return result;
                    }
                    break;

	            case TEXT: 
	                // trim longer strings to 80 characters
                	int textLength = 80;

                	// Labels other than type use the trimmed, indexed forms below; a null label
                	// falls into the type branch.
                	if(action != null && !action.equalsIgnoreCase("type")){
    	                if (view instanceof TextView) {
	    					TextView textView = (TextView) view;

	    					String text;
	    					if (textView.getText() != null && (text = textView.getText().toString()) != null && text.length() > 0){

	    						// It is possible to have a multi-line TextView/EditText
	    						// Use only first and last line of text for multi-line text view
	    						String[] lines = text.split("[\\r\\n]+");
	    						if (lines.length > 1) {
	    							if (lines[0].length() > 0) {
		    							// The first line is cut to at most 80 characters.
		    							String startText = lines[0].substring(0, lines[0].length() > textLength ? textLength : lines[0].length());
		    							int startsWithIndex = getLocatorIndexForStrategy(appView, view, LocatorType.TEXT_STARTS_WITH, startText);
		    							
		    							// When the start text is ambiguous (index above 0), the
		    							// last line is tried, and textEndsWith wins if its index
		    							// is lower. Example: start index 3 and end index 0 give
		    							// textEndsWith=Total with no suffix.
		    							if(startsWithIndex > 0){
			    							if (lines[lines.length - 1].length() > 0) {
			    								// Keeps the last 80 characters of the last line.
			    								String endText = lines[lines.length - 1].substring(lines[lines.length - 1].length() > textLength ? lines[lines.length - 1].length() - textLength : 0);
						    					int endsWithIndex = getLocatorIndexForStrategy(appView, view, LocatorType.TEXT_ENDS_WITH, endText);
	
						    					if(endsWithIndex < startsWithIndex){
			    									result = "textEndsWith=" + endText;
			    									
			    									if(endsWithIndex > 0){
				    									result += "[" + endsWithIndex + "]";
			    									}
	
				    								return result;
				    							}
					    					}
		    							}
		    							
		    							result = "textStartsWith=" + startText;
					    						
				    					if(startsWithIndex > 0){
				    						result += "[" + startsWithIndex + "]";
				    					}
				    					
				    					return result;
		    						} else {
				    					// With an empty first line, the last line alone is used.
				    					if (lines[lines.length - 1].length() > 0) {
					    					String endText = lines[lines.length - 1].substring(lines[lines.length - 1].length() > textLength ? lines[lines.length - 1].length() - textLength : 0);
					    					int endsWithIndex = getLocatorIndexForStrategy(appView, view, LocatorType.TEXT_ENDS_WITH, endText);
					    					result = "textEndsWith=" + endText;
					    					
					    					if(endsWithIndex > 0){
					    						result += "[" + endsWithIndex + "]";
					    					}
					    					
					    				} else {
											result = "";
					    				}
		    						}
	    						} else {
	    							// For single line text views
	    							if (text.length() > textLength) {
	    								text = text.substring(0, textLength);
	    								int startsWithIndex = getLocatorIndexForStrategy(appView, view, LocatorType.TEXT_STARTS_WITH, text);
	    								result = "textStartsWith=" + text;
	    								
	    								if(startsWithIndex > 0){
						    				result += "[" + startsWithIndex + "]";
	    								}
	    							} else {
	    								int textIndex = getLocatorIndexForStrategy(appView, view, LocatorType.TEXT, text);
	    								result = "text=" + text;
	    								
	    								if(textIndex > 0){
						    				result += "[" + textIndex + "]";
	    								}	    								
	    							}
	    						}
	    					}
    	                } 
                	}else{
                	// added for type case
    	                if (view instanceof TextView) {
	    					// The type branch records the full text as "text=" with no trimming
	    					// and no index.
	    					TextView tView = (TextView) view;
	    					if(tView.getText() != null){
	    						String val = tView.getText().toString();
	    						result = "text=" + val;
	    					}
    	                }
                	}
    				
	                break;
    			
			// Walks up at most five ancestors looking for one with a TouchTest id, stopping before
			// an ancestor whose parent is not a View. The result is //Class[@touchTestId='id']/
			// followed by the path from that ancestor.
			case XPATH_ID:
					if(!(view.getParent() instanceof View)){
						return result;
					}

					int level = 0;
					int maxLevel = 5;
					
					TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();

					View parent = (View)view.getParent();

					while(parent != null && level < maxLevel && (parent.getParent() instanceof View)){
						if(touchTestDriver.getTouchTestId(parent) != null){
							TTNativeElement element = TTNativeElement.elementWithView(view, true);
							result = "//" + parent.getClass().getSimpleName() + "[@touchTestId=" + "\'" + touchTestDriver.getTouchTestId(parent) + "\']/" + element.getXPathFromParent(parent);
							break;
						}
						parent = (View)parent.getParent();
						
						level++;
					}
			    break;
			    
			// Walks up until an ancestor's class name has index 0 among the root's matches, so the
			// path starts at the first view of that class. It stops at a self-parented view or
			// when the parent is not a View, giving the empty result if nothing qualifies.
			case XPATH_CLASSNAME:
					if(!(view.getParent() instanceof View)){
						return result;
					}
					
					View tempView = (View)view.getParent();
					String tempLocator = "";
					boolean success = false;
					
					while(tempView != null && tempView != tempView.getParent()){
						tempLocator = tempView.getClass().getSimpleName();
						
						TTLog.log("XPATH_CLASSNAME, view: " + view.getClass().getSimpleName() + ", parent: " + tempLocator);
						
						int classNameIndex = getLocatorIndexForStrategy(appView, tempView, LocatorType.CLASSNAME, tempLocator);
						
						if(classNameIndex == 0){
							success = true;
							break;
						}
						tempView = tempView.getParent() instanceof View ? (View)tempView.getParent() : null;
					}
					
					if(success){
						TTNativeElement element = TTNativeElement.elementWithView(view, true);
						result = "//" + tempLocator + "/" + element.getXPathFromParent(tempView);
					}
					
				break;
			    
			// Climbs to the highest ancestor whose parent is still a View, then builds the path
			// down from it.
			case XPATH_FULL:
					if(!(view.getParent() instanceof View)){
						return result;
					}
					
					View elemParent = (View)view.getParent();
					while(elemParent != null && (elemParent.getParent() instanceof View) && elemParent != elemParent.getParent()){
						elemParent = (View) elemParent.getParent();
					}
					
					if(elemParent == null){
						return result;
					}
					
					TTNativeElement element = TTNativeElement.elementWithView(view, true);
					
					result = "//" + elemParent.getClass().getSimpleName() + "/" + element.getXPathFromParent(elemParent);
			    break;
            }
		} finally {
			// Runs on every exit, including early returns, and logs how long the strategy took.
			TTLog.log("TJ getLocatorBy " + type + " in " + (System.currentTimeMillis() - startTime) + "ms");
		}
    	
    	
        return result;
	}
	
	/**
	 * The index is always measured from the whole app's root element; appView is not used here.
	 */
	protected static int getLocatorIndexForStrategy(View appView, View view, LocatorType type, String foundText){
		long startTime = System.currentTimeMillis();
		
		try{
			TTNativeElement rootElement = TTNativeElement.rootElement();
			
			return indexForStrategy(view, rootElement, type, foundText);
		}finally{
			TTLog.log("TJ getLocatorIndexForStrategy in " + (System.currentTimeMillis() - startTime) + "ms");
		}		
	}
	
	/**
	 * Returns the position of targetView in the findElementsBy result, or -1 when the root is null
	 * or the view is not there. Example: matches A, target, C give 1. If the view appears twice,
	 * the last position wins.
	 */
	protected static int indexForStrategy(View targetView, TTNativeElement rootElement, LocatorType type, String foundText) {
		if(rootElement == null){
			TTLog.log("ERROR !! Not found in the hierarchy : " + targetView);
			return -1;
		}
		
		boolean found = false;
		
		int val = 0;
		List itemsFound = rootElement.findElementsBy(type, foundText);
		
		for(int loop = 0; loop < itemsFound.size(); loop++){
			if(targetView == ((TTNativeElement) itemsFound.get(loop)).getView()){
				val = loop;
				found = true;
			}
		}
		
		if(!found){
			TTLog.log("ERROR !! Not found in the hierarchy : " + targetView);
			return -1;
		}
		
		return val;
	}
	
	/**
	 * Reads uid, supplementName, captureMode and locator from the task params. The mode defaults
	 * to viewOnly, and tolerance is always an empty string. An empty locator captures the whole
	 * screen; a frame= locator or frameViews mode captures by bounds; any other locator captures
	 * the matching element's view. Exceptions are logged and nothing is recorded.
	 */
	public static void captureScreenshot(Task task) {
    	try {
	    	Map<String, Object> data = (Map<String, Object>) task.getData();
	    	if (data != null) {
	    		Map<String, String> params = (Map<String, String>) data.get("params");
	    		if (params != null) {
	    			String uid = params.get("uid");
	    			String supplementName = params.get("supplementName");
	    			String screenshot = null;
	    			String tolerance = "";
	    			String mode = params.get("captureMode");
	    			if (mode == null) {
	    				mode = "viewOnly";
	    			}

	    			String locatorVal = Locator.fromString(params.get("locator")).getValue();
	    			
	    			if (locatorVal == null || "".equals(locatorVal)) {
	    				screenshot = TTScreenShot.screenshot();
	    			}
	    			//Locator provided, take screenshot on the view with bounds (Automation)
	    			else if (locatorVal.startsWith("frame=") || mode.equals("frameViews")) {
	    				screenshot = TTAutomationTaskHandler.getScreenshotWithBounds(locatorVal, mode);
	    				
	    			// Locator provided, take screenshot on the view (Automation)
	    			} else {
	    				TTNativeElement element = TTAutomationTaskHandler.findElement(locatorVal);
		    			if (element != null && element.getView() != null) {
		    				screenshot = TTScreenShot.screenshot(element.getView());
		    			}
	    			}
	    			
	    			if (screenshot != null) {
	    				addRecordedAction(null, new TTRecordedActionBuilder()
							.setAction("output-captureScreenshot")
							.setScreenshot(screenshot)
							.setUid(uid)
							.setSupplementName(supplementName)
							.setTolerance(tolerance)
							.setCaptureMode(mode)
							.build());
	    				
	    			} else {
	    				TTLog.log("Unexpected error while capturing view screenshot");
	    			}
	    		} else {
	    			TTLog.log("Unable to capture screenshot, no params found in task");
	    		}
	    	} else {
	    		TTLog.log("Unable to capture screenshot, empty data in task");
	    	}
    	} catch (Exception e) {
    		TTLog.log("Unable to capture screenshot", e);
    	}
    }
	
	/**
	 * Always captures through the WebView found by the kindof locator. If the lookup returns
	 * another element type, the cast throws and the outer catch logs it.
	 */
	public static void webCaptureScreenshot(Task task) {
    	try {
	    	Map<String, Object> data = (Map<String, Object>) task.getData();
	    	if (data != null) {
	    		Map<String, String> params = (Map<String, String>) data.get("params");
	    		if (params != null) {
	    			String uid = params.get("uid");
	    			String supplementName = params.get("supplementName");
	    			String screenshot = null;
	    			String tolerance = "";
	    			
	    			String locatorVal = Locator.fromString(params.get("locator")).getValue();
	    			
	    			//Locator provided, take screenshot on the WebView with bounds
	    			TTNativeWebViewElement element = (TTNativeWebViewElement) TTAutomationTaskHandler.findElement("kindof=android.webkit.WebView");
	    			if (element != null && element.getView() != null){
    	    			if (locatorVal == null || "".equals(locatorVal)) {
		    				screenshot = TTScreenShot.screenshot(element.getView());
		    			}
    	    			else if (locatorVal.startsWith("frame=")) {
    	    				// Example: frame={10,20,300,400} gives x 10, y 20, width 300, height
    	    				// 400. Fewer than four values or non-integers throw, and the outer
    	    				// catch logs it.
    	    				String strCoordinates = locatorVal.replaceAll("frame=", "").replace("{", "").replace("}", "");
    	    				String[] values = strCoordinates.split(",");
    	    				int x = Integer.parseInt(values[0]);
    	    				int y = Integer.parseInt(values[1]);
    	    				int width = Integer.parseInt(values[2]);
    	    				int height = Integer.parseInt(values[3]);
    	    				screenshot = TTScreenShot.screenshotWebView(element.getView(), x, y, width, height);
    	    			} else {
    	    				// Any other locator is handed to screenshotWebView to capture the
    	    				// matching element.
    	    				screenshot = TTScreenShot.screenshotWebView(element.getView(), locatorVal);
    	    			}
			    	}
	    			
	    			if (screenshot != null) {
	    				addRecordedAction(null, new TTRecordedActionBuilder()
							.setAction("output-webCaptureScreenshot")
							.setScreenshot(screenshot)
							.setUid(uid)
							.setSupplementName(supplementName)
							.setTolerance(tolerance)
							.build());
	    				
	    			} else {
	    				TTLog.log("Unexpected error while capturing web view screenshot");
	    			}
	    		} else {
	    			TTLog.log("Unable to capture screenshot, no params found in task");
	    		}
	    	} else {
	    		TTLog.log("Unable to capture screenshot, empty data in task");
	    	}
    	} catch (Exception e) {
    		TTLog.log("Unable to capture screenshot", e);
    	}
    }
	
	public void recordSelectItem(int position){
    	if(!isRecording() || TTTouchLocator.isEnabled() ) {
    		return;
    	}
 
    	// The position becomes the locator, for example 4 gives id=4.
    	String locator = "id=" + Integer.toString(position);
    	TTRecordedAction action = new TTRecordedActionBuilder()
    			.setAction("selectItem")
    			.setLocator(locator)
    			.build();
    	TTLog.log("======> Recorded action: [selectItem locator=" + locator);
    	addRecordedAction( null, action);
	}
	
	public void recordDismiss(){
    	// Nothing is recorded in web mode.
    	if(!isRecording() || TTTouchLocator.isEnabled() || TouchTestDriver.getInstance().isTouchTestWeb()) {
    		return;
    	}
 
    	String locator = "";
    	TTRecordedAction action = new TTRecordedActionBuilder()
    			.setAction("dismiss")
    			.setLocator(locator)
    			.build();
    	TTLog.log("======> Recorded action: [dismiss locator=" + locator + "]");
    	addRecordedAction( null, action);
	}
	
    public static void recordShake()
    {
    	if(!isRecording() || TTTouchLocator.isEnabled() ) {
    		return;
    	}
    	
    	// invalidate any precision gesture in progress
    	TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
 
    	TTLog.log("recordShake:");
    	TTRecordedAction action = new TTRecordedActionBuilder()
    			.setAction("shake")
    			.build();
    	TTLog.log("Recorded action: [shake]");
    	addRecordedAction( null, action);
	}
    
    public static void activateTouchTestLocator(Task task){
    	
    	try {
	    	Map<String, Object> data = (Map<String, Object>) task.getData();
	    	if (data != null) {
	    		Map<String, String> params = (Map<String, String>) data.get("params");
	    		if (params != null) {
	    			String action = params.get("action");
	    			String output = params.get("output");
                    String validation = params.get("validation");
	    			String cmd = params.get("cmd");
	    			String uid = params.get("uid");
	    			String supplementName = params.get("supplementName");
	    			String captureMode = params.get("captureMode");
	    			
	    			// Empty strings for action, output and validation are normalized to null
	    			// before reaching TTTouchLocator.
	    			if (action != null && action.length() == 0) {
	    				action = null;
	    			}

	    			if (output != null && output.length() == 0) {
	    				output = null;
	    			}
	    			
					if (validation != null && validation.length() == 0) {
	    				validation = null;
	    			}

	    			boolean enabled = false;
	    			// Only the exact cmd enable turns the locator on; any other or missing cmd
	    			// turns it off.
	    			if ("enable".equals(cmd)) {
	    				enabled = true;
	    			}

	    			TTTouchLocator.setEnabled(enabled, action, output, validation, uid, supplementName, captureMode);
	    		} else {
	    			TTLog.log("Unable to capture screenshot, no params found in task");
	    		}
	    	} else {
	    		TTLog.log("Unable to capture screenshot, empty data in task");
	    	}
    	} catch (Exception e) {
    		TTLog.log("Unable to capture screenshot", e);
    	}
    }
    
    /**
     * Tap has been matched with the locator and locatorList need to be send back to the client
     */
    public static void sendLocatorsAndDeactivateTouchTestLocator(Locator locators, String uid, String supplementName){
    	// addAction is used directly because the locator is still enabled at this point, and
    	// addRecordedAction drops actions while it is. The locator is switched off whether or not
    	// recording is on.
    	if(isRecording()){
    		addAction(new TTRecordedActionBuilder()
    			.setAction("locatorResults")
    			.setLocators(locators)
    			.setUid(uid)
    			.setSupplementName(supplementName)
    			.build());
    		}
    	TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
    }

	public static void sendScreenshotAndDeactivateTouchTestLocator(String screenshot, Locator locators, String uid, String supplementName) {
    	if (isRecording()) {
    		// The action name depends on the current TTTouchLocator mode; the locator state is
    		// left unchanged.
    		addAction(new TTRecordedActionBuilder()
    			.setAction(TTTouchLocator.getMode() == TTTouchLocator.TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode ? "output-webCaptureScreenshot" : "output-captureScreenshot")
    			.setScreenshot(screenshot)
    			.setLocators(locators)
    			.setUid(uid)
    			.setSupplementName(supplementName)
    			.build());
    	}
	}
	
	public static void deactivateTouchTestLocator() {
    	if (isRecording()) {
    		// disableLocator is queued before the locator is switched off, and only while
    		// recording.
    		addAction(new TTRecordedActionBuilder()
    			.setAction("disableLocator")
    			.build());
    	}
    	
    	TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
	}
	
	/**
	 * Runs in a separate thread and will submit a recorded action to capture the screenshot after a configured dwell.
	 */
	protected static void submitAutoCapture() {
		// Returns at once when disabled. Otherwise the worker thread schedules an
		// AutoCaptureScreenshotTask on the scheduled executor after the delay, so
		// addRecordedAction, which holds recordingLock here, does not wait. The delay is read when
		// the worker runs, not at submission.
		if (!autoCaptureScreenshot)
			return;
		
		executor.submit(new Runnable() {			
			@Override
			public void run() {
				scheduledExecutor.schedule(new AutoCaptureScreenshotTask(),autoCaptureScreenshotDelay, TimeUnit.MILLISECONDS);				
			}			
		});		
	}
	
	public static void updateRecordingSetting(Task task) {
    	try {
	    	Map<String, Object> data = (Map<String, Object>) task.getData();
	    	if (data != null) {
	    		Map<String, String> params = (Map<String, String>) data.get("params");
	    		if (params != null) {
	    			String autoCapture = params.get("autoCaptureScreenshot");
	    			String autoCaptureDelay = params.get("autoCaptureScreenshotDelay");
			        // Boolean.valueOf gives false for a missing value or anything other than true,
			        // in any case. Long.valueOf throws for a missing or non-numeric delay; the
			        // catch logs it, the flag keeps its new value and the delay keeps its previous
			        // one.
			        autoCaptureScreenshot = Boolean.valueOf(autoCapture);
			        autoCaptureScreenshotDelay = Long.valueOf(autoCaptureDelay);
					
	    		} else {
	    			TTLog.log("Unable to initialize auto capture, no params found in task");
	    		}
	    	} else {
	    		TTLog.log("Unable to initialize auto capture, empty data in task");
	    	}
    	} catch (Exception e) {
    		TTLog.log("Unable to capture screenshot", e);
    	}
    }	
	
	/**
	 * Restores both settings to their defaults.
	 */
	public static void resetRecordingSetting() {
		autoCaptureScreenshot = false;
		autoCaptureScreenshotDelay = 300;
	}

	public static void recordPanWithOptions(View view, Locator locator,
			float offsetX, float offsetY, String precision) {
		
		String actionName = "pan";
		recordTapPanAction(view, locator, offsetX, offsetY, precision, actionName);
	}
	
	public static void recordTapPanWithOptions(View view, Locator locator,
			float offsetX, float offsetY, String precision) {
		
		String actionName = "tapPan";
		recordTapPanAction(view, locator, offsetX, offsetY, precision, actionName);
	}
	
	/**
	 * The options map is built only for the log line. The offset is stored as an "x,y" string; for
	 * example, 12.5 and 30 give "12.5,30.0".
	 */
	private static void recordTapPanAction(View view, Locator locator, float offsetX, float offsetY, String precision, String actionName) {
		if(!isRecording() || TTTouchLocator.isEnabled()) {
    		return;
    	}
		
		TTRecordedActionBuilder builder = new TTRecordedActionBuilder();

		Map<String, String> options = new HashMap<String, String>();
		options.put("precision", precision);
		options.put("tapOffset", offsetX + "," + offsetY);
		TTRecordedAction action = builder
    		.setAction(actionName)
    		.setLocator(locator.toJson())
    		.setPrecision(precision)
    		.setOffset(offsetX + "," + offsetY)
    		.build();
		TTLog.log("Recorded action: [" + actionName + ", locator: " + locator.toJson() + ", options: " + options + "]");
		addRecordedAction(view, action);
	}

	public static void recordTapWithOptions(View view, Locator locator, PointF point,
			String precision, float duration, int tapCount) {
		if(!isRecording() || TTTouchLocator.isEnabled()) {
    		return;
    	}

		// tap action is used for web
		if(TouchTestDriver.getInstance().isTouchTestWeb() && !(view instanceof WebView)){
			return;
		}

		// clear out any pending motion event gestures
		TTMotionEventGestureRecorder.getInstance().cancelRecording(view);
		
		TTRecordedActionBuilder builder = new TTRecordedActionBuilder();

		Map<String, String> options = new HashMap<String, String>();
		options.put("duration", String.valueOf(duration));
		if(point != null){
			options.put("tapOffset", point.x + "," + point.y);
		}
		// Duration, optional tap offset, tap count and a fixed touch count of 1 go into the
		// options.
		options.put("tapCount", String.valueOf(tapCount));

		// tapGesture only supports 1
		options.put("touchCount", "1");

		// The action is click in web mode; otherwise it is doubleTap when tapCount is 2 and tap
		// for any other count.
		TTRecordedAction action = builder
			.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "click" : (tapCount == 2 ? "doubleTap" : "tap"))
			.setLocator(locator.toJson())
			.setOptions(options)
			.setPrecision(precision)
			.build();
		TTLog.log("Recorded action: [tap, locator: " + locator.toJson() + ", options: " + options + "]");
		addRecordedAction(view, action);
	}
	
	/**
	 * Not gated by recording or locator state, and it goes straight to the queue, so the queue
	 * must already exist. The action is type in web mode and webType otherwise; the driver's
	 * pending type is cleared afterwards.
	 */
	public static void recordPendingType(){
		TTLog.log("Record PendingType: value: " + TouchTestDriver.getInstance().getPendingTypeValue() + ", " + "locator: " + TouchTestDriver.getInstance().getPendingTypeLocator());
		TTRecorder.addAction(new TTRecordedActionBuilder()
			.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "type" : "webType")
			.setLocator(TouchTestDriver.getInstance().getPendingTypeLocator())
			.setValue(TouchTestDriver.getInstance().getPendingTypeValue())
			.build());

		TouchTestDriver.getInstance().clearPendingType();
	}

	/**
	 * Pairs an action with its source view; addRecordedAction compares the source by identity to
	 * decide whether a new type replaces this one or flushes it.
	 */
	private static class TTPendingAction {
		private View source;
		private TTRecordedAction action;
		
		public TTPendingAction(View source, TTRecordedAction action) {
			this.source = source;
			this.action = action;
		}
		
		public View getSource() {
			return source;
		}
		
		public TTRecordedAction getAction() {
			return action;
		}
	}
}
