/*
 * Keeps track of the app's on-screen windows and popups by polling, through reflection, the
 * platform window manager's list of view root objects on a background thread. For each root it
 * reads the root's decor view, finds the Window or PopupWindow that owns it, wraps that owner's
 * callback or touch interceptor, and records it in the ordered decorViews and windowsOrPopups
 * lists and in the lookup maps. getCurrentActivity walks those lists front to back to pick the
 * visible decor view and Activity on top, and rootElement builds a synthetic root element from
 * that result. init must run first: it creates the Handler on the calling thread, which receives
 * listener injection and decor view change notifications, and it starts the poller. Callers of
 * getCurrentActivity block on initLatch until the first Activity window has been registered.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import com.dalnonex.android.proxy.TTWindowCallback;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.DecorViewListener;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorPopover;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TTActivityManager {
	/**
	 * Created lazily by getInstance.
	 */
	private static TTActivityManager instance;
	// singleton
	private static final Object lock = new Object();
	/**
	 * Returned by getCurrentActivity to the updater thread before any top activity is known;
	 * dumpState compares against it by identity.
	 */
	private static final TTCurrentActivity emptyActivity = new TTCurrentActivity();
	/**
	 * Reflected owner field for each decor view class, filled by getViewOwner so each class is
	 * looked up once.
	 */
	private final HashMap<Class, Field> fieldCache = new HashMap<Class, Field>();
	/**
	 * Parallel to windowsOrPopups: getCurrentActivity reads windowsOrPopups.get(i) for decorViews
	 * entry i, so every insert puts both at the same position. Front entries are checked first.
	 * Changes are made while holding this list's monitor.
	 */
	private final List<View> decorViews = new ArrayList<View>();
	/**
	 * Copy of decorViews that pollRoots iterates, so it can remove entries from decorViews inside
	 * the loop.
	 */
	private final List<View> decorViewsSnapshot = new ArrayList<View>();
	private TTActivityManager() {}
	private final List<Object> windowsOrPopups = new ArrayList<Object>();

	// non-modal, modal, popup or dialogs
	private final List<TTNativeElement> nativeElements = new ArrayList<TTNativeElement>();
	// root object => decor view
	private final Map<Object, View> viewRootsByRoot = new HashMap<Object, View>();
	// decor view => "Root object"
	private final Map<View, Object> rootByDecorView = new HashMap<View, Object>();
	// decor view => Window or PopupWindow
	private final Map<View, Object> windowByDecorView = new HashMap<View, Object>();
	/**
	 * Reflectively resolved TTWindowCallback constructor, cached after the first wrap.
	 */
	private Constructor<? extends TTWindowCallback> callbackConstructor;
	/**
	 * The mView field of the platform view root class, resolved once in getRootView.
	 */
	private Field rootViewField;
	private Handler handler;
	/**
	 * rootsField and windowManagerGlobal are resolved once by the static getRootObjects and then
	 * reused for every poll.
	 */
	private static Field rootsField;
	private static Object windowManagerGlobal;
	/**
	 * Root array of the last poll that changed something, printed by dumpState.
	 */
	private Object[] rootObjectsArray;
	/**
	 * Volatile because the updater thread re-reads it on every pass of its loop.
	 */
	private volatile boolean running = false;
	private Thread updaterThread;
	/**
	 * Pause between polls; a poll that throws skips the pause and is retried at once.
	 */
	private final long pollIntervalMs = 100;
	/**
	 * Counted down once, when the first Window whose context is an Activity is wrapped;
	 * getCurrentActivity waits on it.
	 */
	private final CountDownLatch initLatch = new CountDownLatch(1);
	/**
	 * Double-checked creation: the unsynchronized test avoids taking the lock once the instance
	 * exists.
	 */
	public static TTActivityManager getInstance() {
		if (TTActivityManager.instance == null)
			synchronized (TTActivityManager.lock) {
				if (TTActivityManager.instance == null) {
					TTActivityManager.instance = new TTActivityManager();
				}
			}
		return TTActivityManager.instance;
	}
	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}
	private final List<DecorViewListener> decorViewListeners = new ArrayList<DecorViewListener>();
	private Activity mainActivity;
	private Context context;
	public Activity getMainActivity() {
		return mainActivity;
	}
	/**
	 * Synchronized so that concurrent first calls cannot start two updater threads. It must be
	 * called on a thread with a Looper, because the Handler built here is bound to the current
	 * thread. A later call only starts hit testing if asked to.
	 */
	public synchronized void init(final Activity activity, boolean initAlsoHitTest) {
		TTLog.log("TTActivityManager: init");
		if (!running) {
			TTR.init(activity);
			handler = new Handler();
			mainActivity = activity;
			// HitTestManager is told about every decor view registered from now on.
			addDecorViewChangedListener(HitTestManager.getInstance());
			if (initAlsoHitTest) {
				TTLog.debug("TTActivityManager: starting updater thread");
				HitTestManager.getInstance().start();
			} else {
				TTLog.debug("TTActivityManager: recording not in progress, not starting hitTest");
			}
			// start the updater thread
			updaterThread = new Thread(new Runnable() {

				@Override
				public void run() {
					TTLog.log("TTActivityManager: starting...");
					// Created on the updater thread before the first poll, since pollRoots clears
					// and fills it.
					if (rootObjects == null) {
						rootObjects = new HashSet<Object>();
					}
					while (running) {
						try {
							pollRoots();
							try {
								Thread.sleep(pollIntervalMs);
							} catch (InterruptedException e) {
							}
						} catch (TTActivityManagerViewRootNotReady ex) {
							// not important we will finally get it
							TTLog.log("TTActivityManager: viewRoot was not ready, will retry", ex);
						} catch (TTActivityManagerUnableToGetRootView ex) {
							// mRoots held something other than a List or an array; this ends the
							// updater thread.
							throw new RuntimeException(ex);
						} catch (Exception ex) {
							TTLog.log("TTActivityManager: Unable to instanciate TouchTest activity manager", ex);
						}
					}
					TTLog.log("TTActivityManager: stopped");
				}
			}, "TouchTestActivityManager");
			// Set before start() so that the new thread's first loop check sees true and does not
			// exit straight away.
			running = true;
			updaterThread.start();
		} else {
			// just in case we were not recording, now we do
			TTLog.log("TTActivityManager: already started");
			if (initAlsoHitTest) {
				TTLog.debug("TTActivityManager: starting updater thread");
				HitTestManager.getInstance().start();
			}
		}
	}
	public TTNativeElement rootElement() {
		TTCurrentActivity activity = getCurrentActivity();
		if (activity == null)
			return null; // no window shown yet
		// did the current decor view changed?
		if (activity.getDecorView() != activity.getActivity().getWindow()
				.getDecorView()) {
			// yes it is a dialog or something else
			return new TTRootElement(context, new TTNativeElement[]{
					TTNativeElement.elementWithView(activity.getActivity()
							.getWindow().getDecorView(), true),
					TTNativeElement.elementWithView(activity.getDecorView(), true)
			});
		}
		return new TTRootElement(context, new TTNativeElement[]{
			TTNativeElement.elementWithView(activity.getActivity()
					.getWindow().getDecorView(), true)});
	}
	private TTCurrentActivity topActivity;
	/**
	 * Returns the last top activity found, refreshing it from decorViews on each call, and blocks
	 * until initialization when none is known yet.
	 */
	public TTCurrentActivity getCurrentActivity() {
		// The updater thread cannot wait on initLatch, because only that thread counts it down.
		if (Thread.currentThread() == updaterThread && topActivity == null) {
			// if we are in the updater thread, trying to get the current activity is
			// just going to be return an empty value. The updater thread does not want
			// rely on the activityManager
			return emptyActivity;
		}
		if (topActivity == null) {
			// On the main thread before init, waiting would block on a latch no poller will ever
			// release.
			if (Looper.myLooper() == Looper.getMainLooper() && !running)
				throw new RuntimeException("getCurrentActivity() should not called from the main thread if it has not been initialized before");
			try {
				TTLog.log("TTActivityManager: waiting initialization is complete");
				// Released by updateRootView once an Activity window has been wrapped.
				initLatch.await();
			} catch (InterruptedException e) {
				TTLog.log("TTActivityManager: unexpected error " + e, e);
			}
		}
		TTCurrentActivity localActivity = new TTCurrentActivity();
		int i = 0;
		synchronized (decorViews) {
		// Example: decorViews = [D, A] with both visible and contextOf(D) not an Activity: D
		// becomes the decor view and A supplies the activity, so getPopup later returns D.
		for (View decorView : decorViews) {
			if (decorView.isShown()
					&& decorView.getVisibility() == View.VISIBLE
					&& decorView.getWindowVisibility() == View.VISIBLE) {
				// window visibility is important: e.g. ImageView is visible
				// but window visibility is gone
				if (localActivity.getDecorView() == null) {
					localActivity.setDecorView(decorView);
					// Relies on windowsOrPopups having the same order as decorViews.
					Object windowOrPopup = windowsOrPopups.get(i);
					if (windowOrPopup instanceof PopupWindow) {
						localActivity.setPopupWindow((PopupWindow) windowOrPopup);
					}
				}
				if (contextOf(decorView) instanceof Activity) {
					localActivity.setActivity((Activity) contextOf(decorView));
					break;
				}
			}
			// Counts hidden entries too, so i stays the index of the current decorViews entry.
			++i;
		}
		}
		// topActivity is replaced only when an Activity was found; otherwise the previous value,
		// possibly null, is returned.
		if (localActivity.getActivity() != null) {
			topActivity = localActivity;
			TTLog.log("TTActivityManager: top activity is "
					+ topActivity.getActivity());
			TTLog.log("TTActivityManager: top decorview is "
					+ topActivity.getDecorView());
			if (topActivity.getPopup() != null) {
				TTLog.log("TTActivityManager: with a popup in focus "
						+ topActivity.getPopup());
			}
		}
		return topActivity;
	}
	/**
	 * Roots seen by the latest poll, used to find decor views whose root has disappeared.
	 */
	protected HashSet<Object> rootObjects;
	private void pollRoots() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, SecurityException, IllegalArgumentException, TTActivityManagerViewRootNotReady, TTActivityManagerUnableToGetRootView {
		// Only the updater thread may poll, because the maps below are changed without locks.
		if (Thread.currentThread() == updaterThread) {
			long currentTimeMillis = System.currentTimeMillis();
			// Null when the platform's root list is null; the whole poll is then skipped.
			Object[] rootObjectsDiscovered = getRootObjects(mainActivity);
			if (rootObjectsDiscovered != null) {
				rootObjects.clear();
				boolean isChanged = false;
				for (int i = 0; i < rootObjectsDiscovered.length; ++i) {
					rootObjects.add(rootObjectsDiscovered[i]);
					// True if any root registered a new window or popup.
					isChanged |= updateRootView(rootObjectsDiscovered[i]);
				}
				decorViewsSnapshot.clear();
				decorViewsSnapshot.addAll(decorViews);
				for (View decorView : decorViewsSnapshot) {
					Object rootObject = rootByDecorView.get(decorView);
					if (rootObject != null) {
						// The root has left the window manager: its decor view, owner and both map
						// entries are dropped.
						if (!rootObjects.contains(rootObject)) {
							// the decor view that we are currently processing has
							// been removed or unregistered
							synchronized (decorViews) {
							decorViews.remove(decorView);
							if (rootObject != null) {
								Object windowOrPopup = windowByDecorView
										.remove(decorView);
								// remove(Object) removes the same owner from the parallel list,
								// keeping both lists aligned.
								if (windowOrPopup != null)
									windowsOrPopups.remove(windowOrPopup);
								rootByDecorView.remove(decorView);
								viewRootsByRoot.remove(rootObject);
							}
							}
							TTLog.log("TTActivityManager: gone " + rootObject);
							isChanged = true;
						}
					}
				}
				if (isChanged) {
					// a change within the window or popupwindow has been
					// detected
					// wether it is a decor view added or something added
					// to it, we need to refresh the leafs/trees
					TTLog.log("TTActivityManager: View change has been detected...");
					// Listeners hear about the change before the stale viewRootsByRoot entries
					// below are pruned.
					TTViewChange.getInstance().notifyListenersViewChanged();
					rootObjectsArray = rootObjectsDiscovered;
					// drop the stored root views whose root object is gone
					if (rootObjectsArray.length != viewRootsByRoot.size()) {
						TTLog.log("TTActivityManager: clean m_rootViews");
						List<Object> clonedKeys = new ArrayList<Object>(
								viewRootsByRoot.keySet());
						for (Object key : clonedKeys) {
							if (!rootObjects.contains(key)) {
								viewRootsByRoot.remove(key);
							}
						}
					}
					// In debug mode the state is printed and getCurrentActivity is called to
					// refresh and log the top activity.
					if (TTLog.s_debug) {
						dumpState();
						getCurrentActivity();
					}
				}
				long finishLoop = System.currentTimeMillis();
				long diff = finishLoop - currentTimeMillis;
				// Only polls slower than 10 ms are logged.
				if (diff > 10) {
					TTLog.log("TTActivityManager: processed in " + diff);
				}
			}
		} else {
			throw new IllegalAccessError("Only m_threadOnwer can run this method");
		}
	}
	/**
	 * Registers the decor view of one root object and returns true only when a new Window or
	 * PopupWindow was recorded. If the root now has a different decor view, the old one is
	 * unregistered first. The mapping is stored before the owner lookup, so a failed registration
	 * is not retried until the root's view changes.
	 */
	private boolean updateRootView(Object rootObject) throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerViewRootNotReady {
		boolean isChanged = false;
		if (rootObject != null) {
			View decorView = getRootView(rootObject);
			View currentRootView = viewRootsByRoot.get(rootObject);
			if (decorView == null) {
				// A root without a view yet aborts this whole poll; pollRoots' caller retries.
				throw new TTActivityManagerViewRootNotReady();
			} else if (currentRootView == null || currentRootView != decorView) {
				if (currentRootView != null) {
					unregisterView(currentRootView);
				}
				viewRootsByRoot.put(rootObject, decorView);
				rootByDecorView.put(decorView, rootObject);
				// store the rootview even if we fail to register this
				// rootview for now
				try {
					Object windowOrPopup = getViewOwner(decorView);
					// Popups are recognised by the decor view's class name; the tool's own
					// TTTouchLocatorPopover and popups already in the list are skipped.
					if (decorView.getClass().getName().contains("PopupWindow")) {
						PopupWindow window = (PopupWindow) windowOrPopup;
						if (!(window instanceof TTTouchLocatorPopover)
								&& !windowsOrPopups.contains(window)) {
							synchronized (decorViews) {
								window.setTouchInterceptor(new TTWindowCallback(window));
								TTLog.log("TTActivityManager: Found PopupWindow " + window + " on " + decorView + " context=" + decorView.getContext());
								// Popups go to the front so getCurrentActivity sees them first.
								windowsOrPopups.add(0, window);
								decorViews.add(0, decorView);
								windowByDecorView.put(decorView, window);
								context = decorView.getContext();
								isChanged = true;
							}
						}
					} else if (windowOrPopup instanceof Window) {
						Window window = (Window) windowOrPopup;
						// A window with no callback, or one already wrapped, is skipped, so each
						// window is wrapped once.
						if (window.getCallback() != null
								&& !(window.getCallback() instanceof TTWindowCallback)) {
							synchronized (decorViews) {
								window.setCallback(wrapCallback(window, window.getCallback()));
								TTLog.log("TTActivityManager: Found Window " + window + " on " + decorView + " callback=" + window.getCallback() + " context=" + decorView.getContext());
								// Example: decorViews = [D] where D's owner context is not an
								// Activity, and activity window W arrives; W is inserted at 1,
								// giving [D, W], so D stays in front.
								int position = 0;
								if (decorViews.size() > 0) {
									if (!(contextOf(decorViews.get(0)) instanceof Activity)) {
										if (window.getContext() instanceof Activity) {
											TTLog.log("TTActivityManager: Reordring the hierachy as dialog has been discovered before the activity");
											// the position must be 1 as the
											// current decorview is 0 that
											// needs to be the first element
											position = 1;
										}
									}
								}
								windowsOrPopups.add(position, window);
								decorViews.add(position, decorView);
								windowByDecorView.put(decorView, window);
								context = decorView.getContext();
								isChanged = true;
								// Only the first Activity window found before any top activity
								// releases waiting callers.
								if (topActivity == null
										&& window.getContext() instanceof Activity) {
									TTLog.log("TTActivityManager: initialization complete");
									initLatch.countDown();
								}
							}
						}
					}
					// Runs on the Handler's thread for every new or replaced decor view, even when
					// its owner was skipped above.
					handler.post(new Runnable() {

						@Override
						public void run() {
							TTRecorder.getInstance().injectAppropriateListeners(decorView);
						}
					});
					if (isChanged) {
						notifyDecorViewChanged(decorView);
					}
				} catch (NoSuchFieldException e) {
					// the view has no owner field, nothing to register
				} catch (Exception e) {
					TTLog.log("TTActivityManager: error on " + decorView, e);
				}
			}
		}
		return isChanged;
	}
	/**
	 * Logs every internal list and map; rootObjectsArray must already be set, which pollRoots does
	 * just before calling it.
	 */
	private void dumpState() {
		TTLog.log("TTActivityManager: WindowManager.rootViews");
		for (int i = 0; i < rootObjectsArray.length; ++i) {
			TTLog.log("TTActivityManager:    - " + rootObjectsArray[i]);
		}
		TTLog.log("TTActivityManager: m_viewRoots");
		Iterator<Object> it = viewRootsByRoot.keySet().iterator();
		while (it.hasNext()) {
			TTLog.log("TTActivityManager:    - " + it.next());
		}
		TTLog.log("TTActivityManager: m_decorsViewToWindowsOrPopupWindows");
		for (View decorView : decorViews) {
			TTLog.log("TTActivityManager:    - "
					+ windowByDecorView.get(decorView) + " attached to "
					+ decorView + " (" + decorView.getContext() + ")");
		}
		TTLog.log("TTActivityManager: m_windowsOrPopupWindows");
		for (Object windowOrPopup : windowsOrPopups) {
			TTLog.log("TTActivityManager:    - " + windowOrPopup);
		}
		TTLog.log("TTActivityManager: m_decorsView");
		for (View decorView : decorViews) {
			TTLog.log("TTActivityManager:    - " + decorView);
		}
		// On the updater thread with no top activity known yet, getCurrentActivity returns
		// emptyActivity, so the element tree is not printed.
		if (getCurrentActivity() != emptyActivity) {
			TTLog.log("TTActivityManager: rootElement is "
					+ TTNativeElement.rootElement());

			for (TTNativeElement rootLessElement : nativeElements) {
				try {
					TTLog.log("TTActivityManager:    - "
							+ rootLessElement.getViewHierarchy());
				} catch (Exception e) {
					TTLog.log("TTActivityManager:    - "
							+ rootLessElement.getView()
							+ " : exception on view hierarcy " + e);
				}
			}
		} else {
			TTLog.log("TTActivityManager: rootElement is still under lookup...");
		}
	}
	/**
	 * Every branch builds TTWindowCallback(window, callback); from API 11 up it is built through
	 * the cached reflective constructor.
	 */
	private TTWindowCallback wrapCallback(final Window window,
			final Window.Callback callback) throws ClassNotFoundException, NoSuchMethodException,
					InstantiationException, IllegalAccessException, InvocationTargetException {
		TTWindowCallback wrappedCallback = null;
		if (TTDevice.getAPILevel() >= 12) {
			if (callbackConstructor == null) {
				callbackConstructor = Class
						.forName("com.dalnonex.android.proxy.TTWindowCallback")
						.asSubclass(TTWindowCallback.class)
						.getConstructor(Window.class, Window.Callback.class);
			}
			wrappedCallback = callbackConstructor.newInstance(window, callback);
		} else if (TTDevice.getAPILevel() == 11) {
			if (callbackConstructor == null) {
				callbackConstructor = Class
						.forName("com.dalnonex.android.proxy.TTWindowCallback")
						.asSubclass(TTWindowCallback.class)
						.getConstructor(Window.class, Window.Callback.class);
			}
			wrappedCallback = callbackConstructor.newInstance(window, callback);
		} else {
			wrappedCallback = new TTWindowCallback(window, callback);
		}
		return wrappedCallback;
	}
	/**
	 * Removes the decor view and its owner from the lists and the owner map; rootByDecorView and
	 * viewRootsByRoot are left to the caller.
	 */
	private void unregisterView(View decorView) {
		synchronized (decorViews) {
		Object windowOrPopup = windowByDecorView.remove(decorView);
		if (windowOrPopup != null) {
			TTLog.log("TTActivityManager: unregister " + windowOrPopup
					+ " and " + decorView);
			windowsOrPopups.remove(windowOrPopup);
		} else {
			TTLog.log("TTActivityManager: unregister " + decorView);
		}
		decorViews.remove(decorView);
		}
	}
	// API 24+: an activity's DecorView has a DecorContext, the activity is the context of its window
	private Context contextOf(View decorView) {
		// Popups and decor views with no registered owner fall back to the view's own context.
		Object windowOrPopup = windowByDecorView.get(decorView);
		return windowOrPopup instanceof Window ? ((Window) windowOrPopup).getContext() : decorView.getContext();
	}
	/**
	 * Reads the owner of a decor view: first the outer-instance field this$0 of an inner class,
	 * then mWindow. Throws NoSuchFieldException if neither exists, which updateRootView treats as
	 * nothing to register.
	 */
	private Object getViewOwner(View decorView) throws NoSuchFieldException,
	IllegalAccessException {
		Field viewOwner = fieldCache.get(decorView.getClass());
		if (viewOwner == null) {
			try {
				viewOwner = decorView.getClass().getDeclaredField("this$0");
			} catch (NoSuchFieldException e) {
				// API 24+: DecorView is a top-level class that keeps its window in mWindow
				viewOwner = decorView.getClass().getDeclaredField("mWindow");
			}
			viewOwner.setAccessible(true);
			fieldCache.put(decorView.getClass(), viewOwner);
		}
		return viewOwner.get(decorView);
	}
	/**
	 * Returns the mView of a platform view root, trying the older ViewRoot class name before
	 * ViewRootImpl; null means the root has no view yet.
	 */
	private View getRootView(Object rootObject) throws ClassNotFoundException,
	NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		if (rootViewField == null) {
			Class<?> windowRoot;
			try {
				windowRoot = Class.forName("android.view.ViewRoot");
			} catch (Exception e) {
				// the class has a different name on newer platforms
				windowRoot = Class.forName("android.view.ViewRootImpl");
			}
			rootViewField = windowRoot.getDeclaredField("mView");
			rootViewField.setAccessible(true);
		}
		return (View) rootViewField.get(rootObject);
	}
	/**
	 * Reads the window manager's mRoots, either from the object returned by
	 * WindowManagerImpl.getDefault() or from the mGlobal of the activity's window manager. The
	 * activity is used only on the first call, which caches the field and owner. A List is copied
	 * into a new array, an array is returned as is, and null gives null.
	 */
	private static Object[] getRootObjects(Activity activity) throws ClassNotFoundException,
	SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerUnableToGetRootView {
		if (TTActivityManager.rootsField == null) {
			Class<?> wmClass = Class.forName("android.view.WindowManagerImpl");
			try {
				Method getDefault = wmClass.getDeclaredMethod("getDefault");
				getDefault.setAccessible(true);
				windowManagerGlobal = getDefault.invoke(null);
			} catch (Exception e) {
				// no getDefault(): the roots are kept by the global window manager
				final Field mGlobal = wmClass.getDeclaredField("mGlobal");
				mGlobal.setAccessible(true);
				windowManagerGlobal = mGlobal
						.get(activity.getWindowManager());
				wmClass = windowManagerGlobal.getClass();
			}
			TTActivityManager.rootsField = wmClass.getDeclaredField("mRoots");
			TTActivityManager.rootsField.setAccessible(true);
		}
		Object array = TTActivityManager.rootsField.get(windowManagerGlobal);
		if (array instanceof List<?>) {
			List<?> list = (List<?>) array;
			return list.toArray(new Object[list.size()]);
		} else if (array instanceof Object[]) {
			return (Object[]) array;
		} else if (array != null) {
			throw new TTActivityManagerUnableToGetRootView(
					array.getClass().getName() + " not expected");
		}
		return null;
	}
	/**
	 * Synthetic root whose fake ViewGroup reports the given elements' views as its children
	 * without attaching them; layout does nothing and the views keep their real parents.
	 */
	public static class TTRootElement extends TTNativeElement {
		private final TTNativeElement[] roots;
		protected TTRootElement(Context context,
				final TTNativeElement[] rootObjects) {
			super(new ViewGroup(context) {

				@Override
				public int getChildCount() {
					return rootObjects.length;
				}

				@Override
				public View getChildAt(int index) {
					// An index outside the roots array throws ArrayIndexOutOfBoundsException.
					return rootObjects[index].getView();
				}

				@Override
				protected void onLayout(boolean changed, int l, int t, int r,
						int b) {
				}

				@Override
				public String toString() {
					return "ApplicationRoot";
				}
			}, true);
			this.roots = rootObjects;
		}
		public TTNativeElement[] getRoots() {
			return roots;
		}
	}
	/**
	 * Thrown when a root object has no view yet; the updater loop logs it and polls again.
	 */
	static class TTActivityManagerViewRootNotReady extends Exception {
		private static final long serialVersionUID = 1L;
	}
	/**
	 * Thrown when mRoots holds neither a List nor an array; it stops the updater thread.
	 */
	static class TTActivityManagerUnableToGetRootView extends Exception {
		private static final long serialVersionUID = 1L;
		public TTActivityManagerUnableToGetRootView(String string) {
			super(string);
		}
	}
	public void addDecorViewChangedListener(DecorViewListener decorViewChangedListener) {
		decorViewListeners.add(decorViewChangedListener);
	}
	public void removeDecorViewChangedListener(DecorViewListener decorViewChangedListener) {
		decorViewListeners.remove(decorViewChangedListener);
	}
	/**
	 * Posts one task per listener to the Handler's thread, so listeners never run on the updater
	 * thread.
	 */
	private void notifyDecorViewChanged(final View newOrLostDecorView) {
		TTLog.debug("TTActivityManager: notifyDecorViewChanged to " + newOrLostDecorView);
		for (final DecorViewListener listener : decorViewListeners) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.decorViewChanged(newOrLostDecorView);
				}
			});
		}
	}
}
