/*
 * Keeps the static state of the on-screen locator tool and hit-tests the view tree at a point.
 * setEnabled records uid, name and capture mode at once. Then, on the UI thread, it picks a mode
 * from the output and validation function names and shows, creates or drops the overlay view.
 * findViewsAt walks the tree depth first from the given view or the actions' root view, collecting
 * views the condition accepts. findFirstViewAt reads the static foundView, which the walk
 * overwrites at each qualifying view, so it yields the last one visited. setTouchLocatorActions
 * must be called before enabling or before searching without a root.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;

import java.util.LinkedList;
import java.util.List;

public class TTTouchLocator {

	public enum TouchTestLocatorMode {
		TouchTestLocatorTextMode, TouchTestLocatorActionMode, TouchTestLocatorAllMode, TouchTestLocatorOutputScreenshotMode, TouchTestLocatorOutputWebScreenshotMode, TouchTestLocatorValidationScreenshotMode, TouchTestLocatorValidationWebScreenshotMode
	}

	private static TTTouchLocatorActions actions;
	private static boolean enabled = false;
	private static TouchTestLocatorMode mode = TouchTestLocatorMode.TouchTestLocatorAllMode;
	private static TTTouchLocatorView locatorView;
	private static String uid;
	private static String name;
	private static String captureMode;
	/**
	 * Written by collectViewsAt and reset by findFirstViewAt; shared by all searches.
	 */
	private static View foundView;
	/**
	 * Set once from the first view searched and reused for every later search.
	 */
	private static Boolean touchTestWeb;

	public static TouchTestLocatorMode getMode() {
		return mode;
	}

	public static String getUid() {
		return uid;
	}

	public static String getName() {
		return name;
	};

	public static String getCaptureMode(){
		return captureMode;
	}
	

	public static void setTouchLocatorActions(TTTouchLocatorActions actions) {
		TTTouchLocator.actions = actions;
	}

	public static TTTouchLocatorActions getTouchLocatorActions() {
		return actions;
	}

	public static void setEnabled(
			final boolean enabled,
			final String action,
			final String output,
			final String validation,
			final String uid,
			final String name,
			final String captureMode) {

		// enabled changes only when the runnable runs, so a call made before a posted runnable has
		// run still sees the old state.
		if (TTTouchLocator.enabled == enabled) {
			// already in the requested state
			return;
		}
		//Stash uid/name/captureMode for later use
		TTTouchLocator.uid = uid;
		TTTouchLocator.name = name;
		TTTouchLocator.captureMode = captureMode;
		final String validationFunction = (validation == null ? "" : validation);
		final String outputFunction = (output == null ? "" : output);

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (enabled) {

					// Checks run in order, so text wins: output getText gives text mode; output
					// captureScreenshot gives the native screenshot mode, or the web one in a web
					// run; anything unmatched gives all mode.
					if (outputFunction.contains("text")
							|| outputFunction.contains("Text")
							|| validationFunction.contains("text")
							|| validationFunction.contains("Text")) {
						mode = TouchTestLocatorMode.TouchTestLocatorTextMode;

					} else if (outputFunction.equals("captureScreenshot")
							&& !TouchTestDriver.getInstance().isTouchTestWeb()) {
						mode = TouchTestLocatorMode.TouchTestLocatorOutputScreenshotMode;

					} else if (validationFunction.equals("captureScreenshot")
							&& !TouchTestDriver.getInstance().isTouchTestWeb()) {
						mode = TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode;

					} else if (outputFunction
							.equals("webCaptureScreenshot")
							|| (TouchTestDriver.getInstance().isTouchTestWeb() && outputFunction
									.equals("captureScreenshot"))) {
						mode = TouchTestLocatorMode.TouchTestLocatorOutputWebScreenshotMode;

					} else if (validationFunction.equals("webCaptureScreenshot")
							|| (TouchTestDriver.getInstance().isTouchTestWeb() && validationFunction
									.equals("captureScreenshot"))) {
						mode = TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode;

					} else {
						mode = TouchTestLocatorMode.TouchTestLocatorAllMode;
					}

					// Needs the actions set, as the overlay is built for their current activity.
					if (locatorView == null) {
						locatorView = new TTTouchLocatorView(getTouchLocatorActions()
								.getCurrentActivity());
					} else {
						locatorView.setVisibility(View.VISIBLE);
					}

				} else if (locatorView != null) {
					// Dropping the reference makes the next enable build a new overlay.
					locatorView.setVisibility(View.INVISIBLE);
					locatorView = null;
				}
				TTTouchLocator.enabled = enabled;
			}
		};

		// Off the main thread the change goes through the helper, and an exception there is only
		// logged.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			try {
				TouchTestHelper.runOnUiThread(runnable);
			} catch (Exception e) {
				TTLog.log("Unexpected error while set enable=" + enabled + " on the locator tool",
						e);
			}
		} else {
			runnable.run();
		}

	}

	public static boolean isEnabled() {
		return enabled;
	}


	/**
	 * Bounds are inclusive and in screen coordinates: a 50x40 view at (100, 200) contains x from
	 * 100 to 150 and y from 200 to 240.
	 */
	public static boolean pointInside(float x, float y, View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		if (y >= xy[1] && y <= xy[1] + v.getHeight() && x >= xy[0] && x <= xy[0] + v.getWidth()) {
			TTLog.log("isAccessible : point {" + x + "," + y + "} in the view " + v);
			return true;
		} else {
			TTLog.log("isAccessible : point {" + x + "," + y + "} not in the view " + v);
			return false;
		}

	}


	/**
	 * Used when no condition is passed; it accepts every view, so only the bounds test in
	 * collectViewsAt filters.
	 */
	private static final TTTouchLocatorCondition defaultCondition = new TTTouchLocatorCondition() {

		@Override
		public boolean accept(View view) {
			return true;
		}
	};


	/**
	 * A null root falls back to the actions' root view, and a null condition falls back to the
	 * default one.
	 */
	public static List<View> findViewsAt(View v, float x, float y, TTTouchLocatorCondition condition) {
		v = (v != null ? v : getTouchLocatorActions().getRootView());
		List<View> found = new LinkedList<View>();
		collectViewsAt(x, y, v, found, (condition != null ? condition : defaultCondition));
		return found;
	}

	public static View findFirstViewAt(float x, float y, TTTouchLocatorCondition condition) {
		return findFirstViewAt(null, x, y, condition);
	}

	public static List<View> findViewsAt(float x, float y) {
		return findViewsAt(null, x, y, null);
	}

	/**
	 * The collected list is discarded; the answer is whatever the walk last stored in foundView,
	 * or null.
	 */
	public static View findFirstViewAt(View v, float x, float y, TTTouchLocatorCondition condition) {
		foundView = null;
		findViewsAt(v, x, y, (condition != null ? condition : defaultCondition));
		return foundView;
	}

	public static View findFirstViewAt(float x, float y) {
		return findFirstViewAt(null, x, y, null);
	}

	// collect the view at point x,y, starting from view v and then iterate through each child
	private static void collectViewsAt(float x, float y, View v, List<View> found, TTTouchLocatorCondition condition) {
		if (touchTestWeb == null && v != null) {
			touchTestWeb = TouchTestHelper.isTouchTestWeb(v.getContext());
		}

		// Views whose class is under com.dalnonex, such as this tool's own overlay, are skipped
		// together with their subtrees.
		if (v.getClass().getName().startsWith("com.dalnonex"))
			return;
		boolean isDefaultCondition = condition instanceof TTTouchLocatorConditionDefault;
		// TTTouchLocatorConditionDefault does its own hit test, so the bounds check is bypassed
		// for it; any other condition needs the point inside the view.
		if ((condition instanceof TTTouchLocatorConditionDefault) || pointInside(x, y, v)) {
			if (condition.accept(v)) {
				found.add(v);
				// Under the default condition a view becomes foundView only if it is a WebView, is
				// not a ViewGroup, or sits in an AbsListView or FrameLayout; under any other
				// condition every accepted view does. In a web run only WebViews are taken.
				if (((v instanceof WebView) && isDefaultCondition)
						|| !isDefaultCondition || !(v instanceof ViewGroup)
						|| v.getParent() instanceof AbsListView
						|| v.getParent() instanceof FrameLayout) {
					if (touchTestWeb) {
						// AUT Javascript native
						if ((v instanceof WebView)) {
							foundView = v;
						}
					} else {
						// standard Android App
						foundView = v;
					}
				}
			} else if (isDefaultCondition) {
				// rejected by the default condition: its children are skipped
				return;
			} else {
				TTLog.debug("isAccessible : not candidate " + v);
			}
			// Children are searched for accepted views and for views rejected by a non-default
			// condition, since those views' own bounds already contain the point.
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				// Locks the group while its children are walked.
				synchronized (vg) {
					for (int i = 0; i < vg.getChildCount(); i++) {
						collectViewsAt(x, y, vg.getChildAt(i), found, condition);
					}
				}
			}
		}
	}


}
