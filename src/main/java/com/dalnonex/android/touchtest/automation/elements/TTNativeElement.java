/*
 * Wraps one Android View as a test-automation element that answers property, visibility and
 * accessibility queries, searches the view tree by locators, dumps the tree as text or XML, and
 * plays back taps and gestures on that view. The static factory elementWithView picks a subclass
 * by the view's type, and every recursive walk (search, count, dump) re-wraps each child through
 * it, so subclass overrides such as getText apply at each level. Gestures are turned into
 * MotionEvent arrays or player lists and handed to the UI thread through runOnMainThread, with
 * TTAppActionStatus set to false while events play and to true when an action ends. The
 * mainWindowChild flag is copied from each parent wrapper into its children, and a static lock
 * serializes the two root lookups.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTActivityManager.TTRootElement;
import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTDebugHudView;
import com.dalnonex.android.touchtest.automation.TTToucher;
import com.dalnonex.android.touchtest.automation.TTToucher.TTMotionEventPlayer;
import com.dalnonex.android.touchtest.gesture.MotionEventJson;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.Locator.LocatorType;
import com.dalnonex.android.touchtest.locator.LocatorPath;
import com.dalnonex.android.touchtest.locator.LocatorSegment;
import com.dalnonex.android.touchtest.recording.hittest.HitTestHud;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.utils.TTUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only the wrapped view and the mainWindowChild flag; wrappers are created freshly on each
 * walk, so no search or dump result is cached between calls.
 */
public class TTNativeElement {
	/**
	 * Ends each entry written by logElement and appendHierarchy.
	 */
	private static final String lineSeparator = System
			.getProperty("line.separator");
	/**
	 * Only the two rootElement variants synchronize on this lock, so concurrent root lookups run
	 * one at a time.
	 */
	private static final Object lock = new Object();

	/**
	 * Passed together with pixelSpeed to the MotionEventJson generators used by pan, pinch and
	 * swipe.
	 */
	public static final long gestureInterval = 20;
	public static final int pixelSpeed = 10;
	/**
	 * Package-visible and read directly by most methods; many of them dereference it without a
	 * null check, while getChildElements, collectMatchingElements, clear and hideSoftKeyboard
	 * tolerate null.
	 */
	View view;
	/**
	 * The initial true is always replaced by the constructor argument.
	 */
	private boolean mainWindowChild = true;

	public static TTNativeElement elementWithView(View view,
			boolean mainWindowChild) {
		// Order of the checks matters: EditText and CompoundButton are TextView subclasses, so
		// they must be tested before TextView or they would get the plain text wrapper.
		// NumberPicker is matched by exact class name, so its subclasses fall through to the later
		// checks, and it ignores the mainWindowChild argument. Views matching none of the checks
		// get this base class.
		if (view instanceof EditText)
			return new TTNativeEditTextElement((EditText) view, mainWindowChild);
		else if (view instanceof Gallery)
			return new TTNativeGalleryElement((Gallery) view, mainWindowChild);
		else if (view instanceof ScrollView)
			return new TTNativeScrollViewElement((ScrollView) view,
					mainWindowChild);
		else if (view instanceof CompoundButton)
			return new TTNativeCompoundButtonElement((CompoundButton) view,
					mainWindowChild);
		else if (view instanceof TextView)
			return new TTNativeTextViewElement((TextView) view, mainWindowChild);
		else if (view instanceof AbsListView)
			return new TTNativeListViewElement((AbsListView) view,
					mainWindowChild);
		else if (view instanceof RatingBar)
			return new TTNativeRatingBarElement((RatingBar) view,
					mainWindowChild);
		else if (view instanceof SeekBar)
			return new TTNativeSeekBarElement((SeekBar) view, mainWindowChild);
		else if (view.getClass()
				.getName().equals("android.widget.NumberPicker"))
			return createPickerElement(view);
		else if (view instanceof WebView)
			return new TTNativeWebViewElement((WebView) view, mainWindowChild);
		else if (isMapView(view))
			return new TTNativeMapViewElement(view, mainWindowChild);

		else
			return new TTNativeElement(view, mainWindowChild);
	}

	/**
	 * Resolves the maps class by name so this runs on devices or apps without that library; a
	 * missing class simply yields false.
	 */
	public static boolean isMapView(View view) {
		boolean isMapView = false;
		try {
			Class<?> clazz = Class.forName("com.google.android.maps.MapView");
			// isAssignableFrom makes subclasses of MapView count as map views too.
			isMapView = clazz.isAssignableFrom(view.getClass());
		} catch (ClassNotFoundException e) {
			// MapView not available
		}
		return isMapView;
	}

	/**
	 * Builds the picker wrapper reflectively, and returns null on any reflection failure, so
	 * elementWithView can return null for a NumberPicker.
	 */
	private static TTNativeElement createPickerElement(View view) {
		String classname = "com.dalnonex.android.touchtest.automation.elements.TTNativePickerElement";
		try {
			// The lookup asks for a (View, Boolean) constructor with the boxed Boolean, matching
			// the boxed parameter of this class's own constructor; a primitive boolean signature
			// would not be found.
			Constructor<?> constructor;
			// The picker element is loaded by reflection
			constructor = Class.forName(classname).getConstructor(View.class,
					Boolean.class);
			// mainWindowChild is always passed as true here, whatever the caller of
			// elementWithView asked for.
			return (TTNativeElement) constructor.newInstance(view, true);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught reflection failures has been printed.
		return null;
	}

	public static TTNativeDialogElement elementWithDialog(Dialog dialog,
			boolean mainWindowChild) {
		// AlertDialog instances get the alert-specific wrapper; every other Dialog gets the
		// generic dialog wrapper.
		if (dialog instanceof AlertDialog) {
			TTLog.log("Creating new TTNativeAlertDialogElement for " + dialog);
			return new TTNativeAlertDialogElement(dialog, mainWindowChild);
		} else {
			TTLog.log("Creating new TTNativeDialogElement for " + dialog);
			return new TTNativeDialogElement(dialog, mainWindowChild);
		}
	}

	public static TTNativeElement rootElement(Window window) {
		// A null window falls back to the activity manager's root element.
		if (window == null)
			return TTNativeElement.rootElement();
		synchronized (lock) {
			// The decor view is the starting point; the loop below then climbs further while
			// parents are still Views.
			View rootView = window.getDecorView();
			// Stops at the first parent that is not a View, so the returned wrapper is around the
			// topmost View of the window's hierarchy.
			while (rootView.getParent() != null
					&& rootView.getParent() instanceof View) {
				rootView = (View) rootView.getParent();
			}
			return elementWithView(rootView, true);
		}
	}

	public static TTNativeElement rootElement() {
		synchronized (lock) {
			return TTActivityManager.getInstance().rootElement();
		}
	}

	/**
	 * The Boolean is unboxed into the field, so a null argument would throw NullPointerException.
	 */
	protected TTNativeElement(View view, Boolean mainWindowChild) {
		this.view = view;
		this.mainWindowChild = mainWindowChild;
	}

	public View getView() {
		return view;
	}

	public int getID() {
		return view.getId();
	}

	/**
	 * Passes only when the view and all its ancestors are shown, its own visibility is VISIBLE,
	 * and isRendered reports a non-zero measured size.
	 */
	private boolean passesBasicVisibility() {
		View view = this.getView();
		try {
			// getViewHierarchy can throw from reflection-based getters, so the dump is only logged
			// inside this try and its failure never changes the result.
			TTLog.log("performBasicVisibilityTest for View: " + view
					+ " when the hierarchy looks like - "
					+ this.getViewHierarchy());
		} catch (Exception e) {
			TTLog.log("performBasicVisibilityTest for " + view, e);
		}
		if (view.isShown() && view.getVisibility() == View.VISIBLE) {
			if (!isRendered()) {
				TTLog.log("performBasicVisibilityTest: View was never rendered.");
				return false;
			}
			return true;
		} else {
			TTLog.log("performBasicVisibilityTest: View is not Visible.");
			return false;
		}
	}

	/**
	 * Decides visibility by hit-testing the view's centre and then reasoning about how the hit
	 * view relates to this one; the order of the checks below matters because earlier ones return
	 * true or false before the more general ancestor walk runs.
	 */
	public boolean isDisplayed() {
		TTLog.log("isDisplayed: Performing isDisplayed Test for " + view);
		if (passesBasicVisibility() == false) {
			TTLog.log("isDisplayed: View did not pass BasicVisibilityTest");
			return false;
		}
		int[] xy = new int[2];
		this.getView().getLocationInWindow(xy);

		// Centre in window coordinates: a view at window position (100, 200) measuring 80 by 40
		// gives a hit point of (140, 220).
		int center_x = xy[0] + this.getView().getMeasuredWidth() / 2;
		int center_y = xy[1] + this.getView().getMeasuredHeight() / 2;

		TTLog.log("isDisplayed: Performing HitTest at " + center_x + " "
				+ center_y);

		View currentView = getView();
		// The hit test always starts from the current activity's decor view, so views in other
		// windows such as dialogs are judged against that activity's tree.
		View hitTestView = HitTestManager.getInstance().findVisibleViewAt(
				TTActivityManager.getInstance().getCurrentActivity()
						.getDecorView(), center_x, center_y);
		if (hitTestView == null) {
			TTLog.debug("isDisplayed: no hitTestView, not visible");
			return false;
		}

		TTLog.log("isDisplayed: hitTestView is " + hitTestView);

		// The simplest case: the topmost view at our centre is our own view.
		if (hitTestView == currentView) {
			TTLog.log("isDisplayed: hittest and view match, we are displayed.");
			return true;
		}

		// Sibling case: the hit view shares our parent and its bounds do not fully contain ours,
		// so part of our view is taken to remain visible.
		if (hitTestView.getParent() == currentView.getParent()
				&& TTUtils.getBounds(hitTestView).contains(
						TTUtils.getBounds(currentView)) == false) {
			TTLog.log("isDisplayed: hittest's parent and view's parent match and view is not entirely covered, thus we are visible.");
			return true;
		}

		if (hitTestView != null && currentView != hitTestView) {
			// findCommonAncestor may return a non-View ViewParent at the top of the tree; only
			// View ancestors are kept as commonParent.
			Object commonAncestor = findCommonAncestor(currentView, hitTestView);
			View commonParent = null;
			if (commonAncestor instanceof View)
				commonParent = (View) commonAncestor;

			TTLog.debug("isDisplayed: commonParent is " + commonParent);

			// If the nearest common ancestor is our view, the hit view is our descendant; if it is
			// the hit view, the hit view is our ancestor. Either way a touch at our centre reaches
			// our view.
			if ((commonParent != null && commonParent == currentView)
					|| commonParent == hitTestView) {
				TTLog.log("isDisplayed: We are one of the ancestors or child of the hitTestView, thus we are visible.");
				return true;
			}

			// isCoveredBy compares getLeft and getTop, which are relative to each view's own
			// parent, so the comparison is only meaningful when both views share a coordinate
			// space.
			if (isCoveredBy(currentView, hitTestView)) {
				TTLog.log("isDisplayed: hitTestView is covering our View.");
				return false;
			}

			// Without a View ancestor in common the views are in unrelated subtrees, so the hit
			// view wins.
			if (commonParent == null) {
				TTLog.log("isDisplayed: We do not have a common parent with the hitTestView, our view is definitely not visible.");
				return false;
			}
			if (commonParent == currentView) {
				TTLog.log("isDisplayed: We are one of the ancestors of the hitTestView, thus we are visible.");
				return true;
			}

			// loop through parents until you reach a visible parent
			ViewParent parent = hitTestView.getParent();

			// Walks up from the hit view's parent until the common ancestor; an intermediate
			// ancestor that has a background and passes isCoveredBy against our view makes the
			// method return true.
			while (parent != null) {
				if (parent == commonParent) {
					break;
				}
				// Stays false when reading the background colour throws, so a parent whose colour
				// cannot be read is treated as having a background.
				boolean hitTestParentTransparent = false;
				if (parent instanceof View) {
					try {
						hitTestParentTransparent = TTUtils
								.getAndroidBackgroundColor((View) parent) == TTUtils.NO_BACKGROUND;
					} catch (Exception e) {
						TTLog.log(
								"isDisplayed: Unable to get BackgroundColor of hitTestView's parent.",
								e);
					}

					if (isCoveredBy(currentView, (View) parent)
							&& hitTestParentTransparent == false) {
						TTLog.log("isDisplayed: We are checking visibility on an invisible view and one of the parents is visible, so we are visible.");
						return true;
					}
				}
				// A null parent ends the walk without a result, falling through to false.
				parent = parent.getParent();
			}
		}
		TTLog.log("isDisplayed: no");
		return false;

	}

	/*
	 * Utility method to determine whether one view completely covers another
	 */
	private boolean isCoveredBy(View view1, View view2) {
		// Compares left and top positions and widths and heights only; for example view2 at (0, 0)
		// sized 100 by 100 and view1 at (10, 10) sized 50 by 50 returns true.
		if (view2.getLeft() <= view1.getLeft()
				&& view2.getTop() <= view1.getTop()
				&& view2.getWidth() >= view1.getWidth()
				&& view2.getHeight() >= view1.getHeight()) {
			return true;
		}
		return false;
	}

	/*
	 * Utility to find the nearest common ancestor of 2 views, or null if
	 * there is none.
	 */
	private Object findCommonAncestor(View currentView, View hitTestView) {
		// Both ancestor chains start with the views themselves, so either view can be the common
		// ancestor of the other.
		List<Object> currentViewAncestors = new ArrayList<Object>();
		currentViewAncestors.add(currentView);
		ViewParent parent = currentView.getParent();
		while (parent != null) {
			currentViewAncestors.add(parent);
			parent = parent.getParent();
		}
		List<Object> hitTestAncestors = new ArrayList<Object>();
		hitTestAncestors.add(hitTestView);
		parent = hitTestView.getParent();
		while (parent != null) {
			hitTestAncestors.add(parent);
			parent = parent.getParent();
		}
		// The outer loop runs over our chain from the nearest ancestor upward, so the first
		// identity match is the nearest common ancestor; the cost is the product of both chain
		// lengths.
		for (Object next : currentViewAncestors) {
			for (Object ancestor : hitTestAncestors) {
				if (next == ancestor) {
					return next;
				}
			}
		}
		return null;
	}

	/**
	 * Uses measured sizes, which are zero before the first layout pass; the display is read only
	 * for the log line.
	 */
	public boolean isRendered() {
		View view = getView();
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();

		// Early exit when both dimensions are zero; a view measured 0 by 50 passes this check but
		// still fails the both-positive test below.
		if (width == 0 && height == 0) {
			return false;
		}
		Display display = TTActivityManager.getInstance().getCurrentActivity()
				.getActivity().getWindowManager().getDefaultDisplay();
		int[] locations = new int[2];
		view.getLocationInWindow(locations);
		int viewX = locations[0];
		int viewY = locations[1];

		TTLog.log("isRendered. View info for (" + view + ") : {" + viewX + ", "
				+ viewY + "-" + width + ", " + height + "} on dispay : "
				+ display.getWidth() + "x" + display.getHeight());

		if (width > 0 && height > 0) {
			TTLog.log("isRendered (true) View info for (" + view + ") : at {"
					+ viewX + ", " + viewY + "}");
			return true;
		} else {
			TTLog.log("isRendered (false) View info for (" + view
					+ ") : not rendered");
		}

		return false;
	}

	/* Properties */

	public boolean isEnabled() {
		return view.isEnabled();
	}

	public boolean isOpaque() {
		return view.isOpaque();
	}

	/**
	 * Any tag object is accepted and reported via toString; a missing tag gives null.
	 */
	public String getTag() {
		Object tag = view.getTag();
		if (tag == null)
			return null;
		return tag.toString();

	}

	/**
	 * Only TextView and its subclasses have hints; other views and a TextView without a hint give
	 * null.
	 */
	public String getHint() {
		if (view == null || !(view instanceof TextView)) {
			return null;
		}
		TextView textView = (TextView) getView();
		if (textView.getHint() == null)
			return null;
		return textView.getHint().toString();
	}

	/**
	 * The base class has no text, so for plain views the text-based locators in matchesLocator
	 * never match and getInnerText contributes nothing.
	 */
	public String getText() {
		return null;
	}

	// Using this method will return the text inside a view if its a
	// compoundview or a group view
	public String getInnerText() {
		// Concatenates the children's inner text in child order with no separator; a group's own
		// getText is not included, only its descendants' text.
		StringBuilder sb = new StringBuilder();
		if (this.view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				TTNativeElement child = TTNativeElement.elementWithView(
						viewGroup.getChildAt(i), this.mainWindowChild);
				// getInnerText is evaluated twice per child here, once for the null test and once
				// for the append, so each subtree is walked twice.
				if (child.getInnerText() != null)
					sb.append(child.getInnerText());
			}
			return sb.toString();
		} else {
			return getText();
		}
	}

	/**
	 * The base class reports no value.
	 */
	public String getValue() {
		return null;
	}

	/**
	 * The id comes from the driver's registry for this view, not from the view itself.
	 */
	public String getTouchTestId() {
		return TouchTestDriver.getInstance().getTouchTestId(getView());
	}

	public float getAlpha() throws Exception {
		return TTUtils.getAlpha(view);
	}

	public String getColor() throws Exception {
		return TTUtils.getBackgroundColor(view);
	}

	public String getBackgroundColor() throws Exception {
		return TTUtils.getBackgroundColor(view);
	}

	/**
	 * Window coordinates, computed the same way as the hit point in isDisplayed, for example
	 * "{140, 220}".
	 */
	public String getCenter() {
		int[] xy = new int[2];
		this.getView().getLocationInWindow(xy);

		return formatPoint(xy[0] + this.getView().getMeasuredWidth() / 2,
				xy[1] + this.getView().getMeasuredHeight() / 2);
	}

	/**
	 * Always at origin (0, 0), unlike getRect and getFrame, which use the position relative to the
	 * parent.
	 */
	public String getBounds() {
		return formatRect(0, 0, view.getWidth(), view.getHeight());
	}

	/**
	 * For example left 10, top 20, size 30 by 40 gives "{{10, 20}, {30, 40}}"; getFrame returns
	 * the same string.
	 */
	public String getRect() {
		return formatRect(view.getLeft(), view.getTop(), view.getWidth(),
				view.getHeight());
	}

	public String getFrame() {
		return formatRect(view.getLeft(), view.getTop(), view.getWidth(),
				view.getHeight());
	}

	public String getHitPoint() {
		return getCenter();
	}

	public boolean isExclusiveTouch() {
		return false;
	}

	public boolean isMultipleTouchEnabled() {
		return true;
	}

	/**
	 * Any one of the four interaction flags is enough to count as interactive.
	 */
	public boolean isUserInteractionEnabled() {
		if (view.isClickable() || view.isFocusable()
				|| view.isHapticFeedbackEnabled() || view.isLongClickable()) {
			return true;
		}
		return false;
	}

	/*
	 * Lists the view's class, the view itself and the values of all its
	 * public getters without parameters.
	 */
	public String logElement() throws Exception {
		// Dumps the view's class, its toString, then one name=value line per public parameterless
		// getter, invoking each one through reflection.
		StringBuilder returnString = new StringBuilder();
		returnString.append(this.view.getClass().getName());
		returnString.append(":");
		returnString.append(this.view);
		returnString.append(lineSeparator);

		for (Method method : this.view.getClass().getMethods()) {
			String name = method.getName();
			// Methods starting with "is" or "get" and taking no parameters are invoked; an
			// exception from any invoked getter aborts the whole dump.
			if ((name.startsWith("get") || name.startsWith("is"))
					&& method.getParameterTypes().length == 0
					&& method.getReturnType() != Void.class) {
				// The prefix is stripped before printing, so isEnabled appears as "Enabled=true"
				// and getId as "Id=...".
				if (name.startsWith("is")) {
					name = name.substring(2);
				} else if (name.startsWith("get")) {
					name = name.substring(3);
				}
				returnString.append(name).append("=");
				// Null results are printed as "(null)" so every selected getter produces a line.
				Object returnValue = method.invoke(this.view);
				if (returnValue == null) {
					returnString.append("(null)");
				} else {
					returnString.append(returnValue);
				}
				returnString.append(lineSeparator);
			}

		}

		return returnString.toString();
	}

	/**
	 * Produces a text tree with one line per printed view, indented by depth.
	 */
	public String getViewHierarchy() throws Exception {
		StringBuilder returnString = new StringBuilder();
		int level = 0;

		// The root element is not printed, so its children start at level 0
		if (this instanceof TTRootElement) {
			// Levels count only printed ancestors; a negative level prints no prefix because the
			// indent loop runs zero times.
			level--;
		}
		// Recursion starts at this element; each printed view raises the level passed to its
		// children by one.
		appendHierarchy(returnString, level);
		return returnString.toString();
	}

	/**
	 * Root wrappers and the tool's own HUD views are not printed, but their children are still
	 * walked at the unchanged level.
	 */
	private void appendHierarchy(StringBuilder returnString, int level)
			throws Exception {
		// The root element and our own views are not printed
		if (!(this instanceof TTRootElement)
				&& !(this.getView() instanceof TTDebugHudView)
				&& !(this.getView() instanceof HitTestHud)) {

			// Each level adds one "   | " prefix, so a view at level 2 starts with two of them.
			for (int i = 0; i < level; i++) {
				returnString.append("   | ");
			}

			returnString.append("<");
			returnString.append(this.view.getClass().getName());
			returnString.append(": ");
			returnString.append(this.view);
			returnString.append("; frame = ");
			returnString.append(this.getFrame());
			returnString.append("; alpha = ");
			// getAlpha can throw, and that exception stops the whole dump.
			returnString.append(this.getAlpha());
			returnString.append("; opaque = ");
			returnString.append(this.isOpaque());
			returnString.append("; shown = ");
			returnString.append(this.view.isShown());
			returnString.append("; visibility = ");
			returnString.append(this.view.getVisibility());
			returnString.append("; windowVisibility = ");
			returnString.append(this.view.getWindowVisibility());

			String text = this.getText();
			if (text != null) {
				returnString.append("; text = '").append(text).append("'");
			}
			returnString.append(">");
			returnString.append(lineSeparator);
			level++;
		}

		// Children are re-wrapped with elementWithView so subclass getText overrides show in the
		// text field.
		if (this.view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) this.view;

			// Process the child objects of the view group
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				TTNativeElement child = TTNativeElement.elementWithView(
						viewGroup.getChildAt(i), this.mainWindowChild);
				child.appendHierarchy(returnString, level);
			}
		}
	}

	/**
	 * Builds a relative path of simple class names from this element up to, but excluding, the
	 * given parent view, adding text predicates to tell apart same-class siblings.
	 */
	public String getXPathFromParent(View parent) {
		String xpath = "";

		// Walk up from this element towards the given parent
		TTNativeElement e = this;
		// Texts already used in a predicate are remembered so two segments of the same path never
		// use the same text.
		List<String> textReserved = new ArrayList<String>();

		// The walk also stops at the first view whose parent is not a View, so a parent that is
		// not an ancestor yields the path up to the top of the tree.
		while ((e.getView() != null && e.getView().getParent() instanceof View)
				&& (e.getView() != (View) e.getView().getParent())
				&& e.getView() != parent) {
			View v = e.getView();

			String pathSeg = v.getClass().getSimpleName();
			TTNativeElement parentElement = TTNativeElement.elementWithView(
					(View) e.getView().getParent(), true);

			// The index is 1-based among earlier siblings of the same simple class name; only
			// segments with index above 1 get a predicate, and the index itself is never written
			// into the path.
			int xpathIndex = parentElement.getXPathIndexForChildView(e.getView());

			if (xpathIndex > 1) {

				// The element's own text is preferred; when it is empty or already used, the first
				// child whose inner text is non-blank and unused supplies a descendant predicate
				// instead.
				String text = e.getText();
				if (text == null || text.trim().isEmpty()
						|| textReserved.contains(text)) {
					for (TTNativeElement c : e.getChildElements()) {
						String childText = c.getInnerText();
						if (childText != null && childText.trim().isEmpty() == false
								&& textReserved.contains(childText) == false) {

							pathSeg += ("[.//*[@text='" + childText + "']]");
							textReserved.add(childText);
							break;
						}
					}
				} else {
					// For example a second Button reading "OK" becomes Button[@text='OK'].
					pathSeg += ("[@text='" + text + "']");
					textReserved.add(text);
				}
			}
			// Segments are prepended because the walk runs from the leaf upward, so the result
			// reads from the top down.
			if (xpath.length() == 0) {
				xpath = pathSeg;
			} else {
				xpath = pathSeg + "/" + xpath;
			}

			// The parent wrapper is always created with mainWindowChild true.
			e = parentElement;

		}
		return xpath;
	}

	/**
	 * Counts earlier siblings with the same simple class name, plus one; children [TextView,
	 * Button, TextView] give 2 for the last TextView.
	 */
	public int getXPathIndexForChildView(View childView) {
		String ChildClassName = childView.getClass().getSimpleName();
		// Starts at 1, so a non-group parent or a first same-class child yields 1.
		int count = 1;
		if (this.getView() instanceof ViewGroup) {
			int j = 0;
			while (j < ((ViewGroup) this.getView()).getChildCount()) {
				View subView = ((ViewGroup) this.getView()).getChildAt(j);
				// Uses equals on the views; if the child is not found, every same-class sibling is
				// counted.
				if (subView.equals(childView)) {
					break;
				} else {
					if (subView.getClass().getSimpleName()
							.equals(ChildClassName)) {
						count++;
					}
					j++;
				}

			}
		}
		// The result is never less than 1.
		return count;

	}

	/**
	 * Same tree walk as getXmlHierarchy but each printed view also receives a fresh numeric id
	 * that the driver stores against the view, which the XPATH locator case later reads back.
	 */
	public String getInternalXmlHierarchy() throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		serializer.setOutput(stringWriter);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "XmlHierarchy");
		// Ids are assigned in pre-order, so the document order of the XML matches the order of the
		// ids.
		appendInternalXml(serializer);
		serializer.endTag("", "XmlHierarchy");
		serializer.endDocument();
		return stringWriter.toString();
	}

	/**
	 * inloop records whether a start tag was written, so the matching end tag is emitted only for
	 * printed views.
	 */
	private void appendInternalXml(XmlSerializer serializer) throws Exception {
		boolean inloop = false;
		if (!(this instanceof TTRootElement)
				&& !(this.getView() instanceof TTDebugHudView)
				&& !(this.getView() instanceof HitTestHud)) {
			inloop = true;
			// Create a tag for the View

			int nextInternalId = TouchTestDriver.getInstance()
					.getNextXPathId();
			// The id is registered on the driver before the tag is written, so each serialization
			// replaces the previous ids for the views it visits.
			TouchTestDriver.getInstance().setXPathId(this.view,
					String.valueOf(nextInternalId));
			// Anonymous classes have an empty simple name, so they are written as AnonymousView;
			// the end tag below repeats the same choice.
			serializer
					.startTag(
							"",
							(this.view.getClass().getSimpleName() != null
									&& !this.view.getClass()
											.getSimpleName().isEmpty()) ? this.view
									.getClass().getSimpleName()
									: "AnonymousView");
			serializer.attribute("", "__internal_xpath_id__",
					String.valueOf(nextInternalId));
			// Text is written for every TextView, including subclasses such as buttons and edit
			// fields.
			if (this.view instanceof TextView) {

				serializer.attribute("", "text", ((TextView) this.view)
						.getText().toString());
			}

			String touchTestId = TouchTestDriver.getInstance().getTouchTestId(
					this.view);
			// A driver-assigned id takes precedence over the resource id; a view with neither gets
			// no touchTestId attribute.
			if (touchTestId != null && !touchTestId.isEmpty()) {
				serializer.attribute("", "touchTestId", touchTestId);
			}
			// We check if the ID is set from the application
			else if (this.view.getId() != View.NO_ID) {
				// The resource name is written only when non-empty; unlike writeXmlHierarchy,
				// there is no numeric fallback here.
				String name = TTR.getString("id", this.view.getId());
				if (name != null && !"".equals(name)) {
					serializer.attribute("", "touchTestId", name);
				}
			}
		}

		// Children are visited between the start and end tags, so the XML nests exactly as the
		// view tree.
		if (this.view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) this.view;
			// Process the child objects of the view group
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				TTNativeElement child = TTNativeElement.elementWithView(
						viewGroup.getChildAt(i), this.mainWindowChild);
				child.appendInternalXml(serializer);
			}
		}
		// Skipped nodes write no end tag, so their children appear directly under the nearest
		// printed ancestor.
		if (inloop) {
			serializer.endTag("",
					(this.view.getClass().getSimpleName() != null
							&& !this.view.getClass()
									.getSimpleName().isEmpty()) ? this.view
							.getClass().getSimpleName()
							: "AnonymousView");
		}
	}

	/**
	 * Wraps the hierarchy in a single XmlHierarchy root element so the output is one well-formed
	 * document.
	 */
	public String getXmlHierarchy(List<String> includeAttrs) throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		serializer.setOutput(stringWriter);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "XmlHierarchy");
		// includeAttrs selects extra public fields to serialize; an empty list adds none, as
		// findElementCount uses.
		writeXmlHierarchy(serializer, includeAttrs);
		serializer.endTag("", "XmlHierarchy");
		serializer.endDocument();
		return stringWriter.toString();
	}

	/**
	 * Public variant of the XML walk with no internal ids, optionally adding reflected public
	 * field values as attributes.
	 */
	public void writeXmlHierarchy(XmlSerializer serializer, List<String> includeAttrs)
			throws Exception {
		boolean inloop = false;
		if (!(this instanceof TTRootElement)
				&& !(this.getView() instanceof TTDebugHudView)
				&& !(this.getView() instanceof HitTestHud)) {
			inloop = true;
			// Create a tag for the View
			serializer
					.startTag(
							"",
							(this.view.getClass().getSimpleName() != null
									&& !this.view.getClass()
											.getSimpleName().isEmpty()) ? this.view
									.getClass().getSimpleName()
									: "AnonymousView");

			// Same text rule as appendInternalXml.
			if (this.view instanceof TextView) {
				serializer.attribute("", "text", ((TextView) this.view)
						.getText().toString());
			}

			// First, we see if the developer has set the ID in an extra way
			String touchTestId = TouchTestDriver.getInstance().getTouchTestId(
					this.view);
			// The driver id comes first; then a resource name, and if TTR returns null the numeric
			// id itself, so any view with an id always gets a touchTestId.
			if (touchTestId != null && touchTestId.length() > 0) {
				serializer.attribute("", "touchTestId", touchTestId);
			}
			// Then,we check if the ID is set from the normal XML
			else if (this.view.getId() != View.NO_ID) {
				String name = null;
				if ((name = TTR.getString("id", this.view.getId())) != null) {
					serializer.attribute("", "touchTestId", name);
				} else {
					serializer.attribute("", "touchTestId",
							String.valueOf(this.view.getId()));
				}
			}

			// "all" anywhere in the list switches to dumping every public field, including
			// inherited ones; null field values are skipped.
			if (includeAttrs.contains("all")) {
				// add all the fields/attributes
				for (Field f : this.view.getClass().getFields()) {
					// Field.get can throw on access failure, and that exception escapes this
					// method.
					Object fieldValue = f.get(this.view);
					if (fieldValue != null)
						serializer.attribute("", f.getName(),
								fieldValue.toString());
				}
			} else {
				// add only the selected ones
				for (String attrName : includeAttrs) {
					// Names that are not public fields of the view are silently skipped.
					try {
						// getField looks only at public fields, including inherited ones.
						Field field = this.view.getClass().getField(attrName);
						Object fieldValue = field.get(this.view);
						if (fieldValue != null)
							serializer.attribute("", field.getName(),
									fieldValue.toString());
					} catch (NoSuchFieldException e) {
					} catch (SecurityException e) {
					}
				}
			}

		}

		// Same child recursion as appendInternalXml, carrying the same attribute list down.
		if (this.view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) this.view;
			// Process the child objects of the view group
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				TTNativeElement child = TTNativeElement.elementWithView(
						viewGroup.getChildAt(i), this.mainWindowChild);
				child.writeXmlHierarchy(serializer, includeAttrs);
			}
		}

		// Pairs with the start tag written above when this node was printed.
		if (inloop) {
			serializer.endTag("",
					(this.view.getClass().getSimpleName() != null
							&& !this.view.getClass()
									.getSimpleName().isEmpty()) ? this.view
							.getClass().getSimpleName()
							: "AnonymousView");
		}
	}

	/**
	 * For example (3, 4) gives "{3, 4}".
	 */
	private String formatPoint(int x, int y) {
		return "{" + x + ", " + y + "}";
	}

	/**
	 * The second pair carries width and height, not a corner point.
	 */
	private String formatRect(int x, int y, int width, int height) {
		return "{" + formatPoint(x, y) + ", " + formatPoint(width, height)
				+ "}";
	}

	/* Element Forwarding Methods */

	public List<TTNativeElement> findAllElements(LocatorPath loc)
			throws Exception {
		// A null result from the part search becomes an empty list, so callers never see null.
		List<TTNativeElement> matchingElements = new ArrayList<TTNativeElement>();
		// findAll true disables first-match shortcuts so every match at the last segment is
		// collected.
		List<TTNativeElement> currentlyFoundElements = findElementsByParts(
				loc.getSegments(), true);
		if (currentlyFoundElements != null)
			matchingElements.addAll(currentlyFoundElements);
		else {
			TTLog.log("No elements found that matched the given locator parts, return is null.");
		}
		return matchingElements;
	}

	/**
	 * Returns the first match or null; the search stops early when the locator allows it.
	 */
	public TTNativeElement findElement(LocatorPath loc)
			throws Exception {
		List<TTNativeElement> currentlyFoundElements = findElementsByParts(
				loc.getSegments(), false);

		// Both null and an empty list mean not found.
		if (currentlyFoundElements == null || currentlyFoundElements.isEmpty())
			return null;
		else
			return currentlyFoundElements.get(0);
	}

	/**
	 * Matches the first segment within this subtree, including this element itself, then either
	 * returns the selected matches or recurses with the remaining segments into each match.
	 */
	private List<TTNativeElement> findElementsByParts(
			List<LocatorSegment> parts, boolean findAll) throws Exception {
		// parts must be non-empty; get(0) throws on an empty list.
		LocatorSegment segment = parts.get(0);
		// The first-match shortcut is allowed only when a single element is wanted, no index is
		// given, and this is the last segment.
		boolean findFirst = (!findAll && !segment.hasIndex() && parts.size() == 1);
		List<LocatorSegment> conditions = new ArrayList<LocatorSegment>();
		// A nested segment adds a second condition; collectMatchingElements keeps only elements
		// that meet every condition.
		if (segment.hasNested()) {
			conditions.add(segment);
			conditions.add(segment.getNested());
		} else {
			conditions.add(segment);
		}
		TTLog.log("findElementsWithParts condition count: " + conditions.size());

		// The segment index also bounds the collection, so with index 2 the walk stops once three
		// matches are found.
		List<TTNativeElement> allChildren = collectMatchingElements(conditions, 
										findFirst, segment.getIndex());
		
		// No match for this segment returns null rather than an empty list.
		if (!allChildren.isEmpty()) {
			List<TTNativeElement> wrappedChildren = new ArrayList<TTNativeElement>();
			List<TTNativeElement> retValArray = new ArrayList<TTNativeElement>();

			// CHECKING IF THIS IS THE END NODE
			if (parts.size() == 1) {
				TTLog.log("findElementsWithParts -  END NODE, " + allChildren.size());
				// The index is 0-based into the pre-order matches; an index beyond the found count
				// gives an empty list.
				if (segment.hasIndex()) {
					if (allChildren.size() > segment.getIndex())
						retValArray.add(allChildren.get(segment.getIndex()));
				} else if (!findAll) {
					// Without findAll only the first pre-order match is returned.
					retValArray.add(allChildren.get(0));
				} else {
					// With findAll every match is returned in pre-order.
					wrappedChildren.addAll(allChildren);
					retValArray = wrappedChildren;
				}
				return retValArray;
			} else {
				TTLog.log("findElementsWithParts - NOT the END NODE, " + allChildren.size());
				// Follow the remaining segments from each match and return
				// the first non-empty result
				List<LocatorSegment> nextSegments = new ArrayList<LocatorSegment>(parts);
				// Each match searches with the remaining segments from itself, so the next segment
				// may match the same element.
				nextSegments.remove(0);
				// For a non-final segment the index only bounds how many matches are collected;
				// each collected match is then followed.
				for (TTNativeElement child : allChildren) {
						List<TTNativeElement> resultForChild = 
								child.findElementsByParts(nextSegments, findAll);
						// The first match whose remaining search finds anything wins; later
						// matches are not searched, even with findAll.
						if (resultForChild != null && resultForChild.size()>0) {
							return resultForChild;
						}
				}
				
				// Null when no match led to a result for the remaining segments.
				return null;
			}
		}
		return null;
	}

	/**
	 * Counts matches for a locator string; XPath locators are evaluated against the serialized
	 * hierarchy, others walk the tree segment by segment.
	 */
	public int findElementCount(String locator) throws Exception {
		LocatorPath parts = LocatorPath.parse(locator);
		// An unparsable or empty locator yields zero segments and a count of 0.
		if (parts.getSegments().size() > 0) {
			// Only the first segment is used for XPath; any following segments are ignored.
			if (parts.getSegments().get(0).getType() == LocatorType.XPATH) {
				TTLog.log("Finding element with xpath: "
						+ parts.getSegments().get(0).getQuery());
				// An empty attribute list keeps the XML to tag names, text and touchTestId.
				String externalXml = this
						.getXmlHierarchy(new ArrayList<String>());
				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				// The javax XPath engine parses the XML string and returns a node list whose
				// length is the count.
				NodeList nodes = (NodeList) xpath.evaluate(parts.getSegments()
						.get(0).getQuery(), new InputSource(new StringReader(
						externalXml)), XPathConstants.NODESET);
				return (nodes != null) ? nodes.getLength() : 0;

			} else
				return countElementsByParts(parts.getSegments());
		} else {
			TTLog.log("Invalid locator \"" + locator
					+ "\"; returning 0 for element count.");
			return 0;
		}
	}

	/**
	 * Single-condition search over this subtree, including this element; three locator types
	 * return null instead of a list.
	 */
	public List<TTNativeElement> findElementsBy(LocatorType by, String value) {
		if (by == LocatorType.PARENT_PATH) {
			return null;
		} else if (by == LocatorType.XPATH_CLASSNAME
				|| by == LocatorType.XPATH_ID) {
			// These types are not handled here
			return null;
		} else {
			// Build the parts manually from the locator type and value
			String path = Locator.typeName(by) + "=" + value;
			List<LocatorSegment> parts = new ArrayList<LocatorSegment>();
			LocatorSegment segment = LocatorSegment.parse(path);
			parts.add(segment);
			// No first-match shortcut and no index bound, so every match in pre-order is returned.
			return collectMatchingElements(parts, false, null);
		}
	}

	/**
	 * Mirrors findElementsByParts but sums matches instead of stopping at the first result.
	 */
	private int countElementsByParts(List<LocatorSegment> parts)
			throws Exception {
		LocatorSegment segment = parts.get(0);
		boolean findFirst = false;
		List<LocatorSegment> conditions = new ArrayList<LocatorSegment>();
		if (segment.hasNested()) {
			conditions.add(segment);
			conditions.add(segment.getNested());
		} else {
			conditions.add(segment);
		}

		// findFirst is false here so the walk collects every match, bounded only by the segment
		// index.
		List<TTNativeElement> allChildren = collectMatchingElements(conditions, 
												findFirst, segment.getIndex());
		
		// CHECKING IF THIS IS THE END NODE
		if (parts.size() == 1) {
			// With an index the final segment counts 1 or 0, depending on whether that many
			// matches exist; otherwise all matches are counted.
			return segment.hasIndex() ? (allChildren.size() > segment.getIndex() ? 1
					: 0)
					: allChildren.size();
		} else {
			// Every matching node follows the remaining path; the counts
			// are summed up
			List<LocatorSegment> nextSegments = new ArrayList<LocatorSegment>(parts);
			nextSegments.remove(0);
			int count = 0;
			// For example two ListView matches containing 3 and 2 matching TextViews give 5.
			for (TTNativeElement child : allChildren) {
				count += child.countElementsByParts(nextSegments);
			}
			return count;
			
		}

	}

	/**
	 * Pre-order walk that adds this element when it meets every condition, then recurses into
	 * children, stopping early as findFirst or indexBound allow.
	 */
	private List<TTNativeElement> collectMatchingElements(
			List<LocatorSegment> matchConditions, 
			boolean findFirst, Integer indexBound) {
		List<TTNativeElement> children = new ArrayList<TTNativeElement>();

		// All conditions must hold for the same element; one failure excludes it, though its
		// children are still searched.
		boolean mayBeMatch = true;
		// A null view is never a match itself; getChildElements then returns no children for it.
		if (this.view != null) {
			for (LocatorSegment cond : matchConditions) {
				if (matchesLocator(cond.getType(), cond.getQuery()) == false) {
					mayBeMatch = false;
				}
			}
			if (mayBeMatch) { 
				children.add(this);
				// With findFirst a matching element returns immediately, without searching its own
				// children.
				if (findFirst)
					return children;
			}
		}

		for (TTNativeElement child : getChildElements()) {
			children.addAll(child.collectMatchingElements(matchConditions,
					findFirst, indexBound));
			// The bound is checked after each child's whole result is added, so indexBound 2 stops
			// once more than two matches exist; a child's result is itself bounded the same way.
			if ((findFirst && children.size() > 0) || (indexBound != null && children.size() > indexBound)) {
				break;
			}
		}
		return children;
	}

	/**
	 * Tests one locator condition against this element; types without a case match nothing.
	 */
	private boolean matchesLocator(LocatorType type, String value) {
		boolean retValue = false;
		switch (type) {
		// Exact comparison against the content description.
		case ACCESSIBILITY_LABEL:
			if (view.getContentDescription() != null
					&& view.getContentDescription().toString().equals(value)) {
				retValue = true;
			}
			break;
		case CLASSNAME:
			// Exact match on the fully qualified class name, so subclasses do not match; KINDOF
			// handles subclasses.
			String fullClassname = qualifyClassName(value);
			retValue = this.view.getClass().getName().equals(
					fullClassname);
			break;
		// Matches the hint exactly; views without a hint never match.
		case PLACEHOLDER:
			String hint = getHint();
			retValue = (hint != null && hint.equals(value));
			break;
		// The three text cases rely on getText, so plain views with no text override never match
		// them.
		case PARTIAL_TEXT:
			retValue = (getText() != null && getText().indexOf(value) >= 0);
			break;
		case TEXT_STARTS_WITH:
			retValue = (getText() != null && getText().startsWith(value));
			break;
		case TEXT_ENDS_WITH:
			retValue = (getText() != null && getText().endsWith(value));
			break;
		// Tries, in order, the driver-assigned id, the decimal resource id, and the resource names
		// looked up by TTR under "string" and "id"; the first match wins.
		case ID:
			// Matches the TouchTest id, the numeric id or a resource name
			if (matchesTouchTestId(value))
				retValue = true;
			else if (value.equals(Integer.toString(view.getId())))
				retValue = true;
			else if (value.equals(TTR.getString("string", view.getId()))) {
				retValue = true;
			} else if (value.equals(TTR.getString("id", view.getId()))) {
				retValue = true;
			}
			break;
		// value.equals with a null text is false, so text-less elements never match.
		case TEXT:
		case TITLE:
			retValue = value.equals(getText());
			break;
		case TAG:
			// String.equals is false for non-String objects, so only a String tag equal to the
			// value matches.
			retValue = value.equals(view.getTag());
			break;
		case XPATH:
			// The id comes from the last internal XML serialization; views not visited by it have
			// none.
			String viewXpath = TouchTestDriver.getInstance()
					.getXPathId(view);

			// Stored ids longer than three characters lose their first three characters before the
			// exact comparison.
			if (viewXpath != null && viewXpath.length() > 3)
				viewXpath = viewXpath.substring(3);

			retValue = value.equals(viewXpath);
			break;
		case KINDOF:
			if (this.view
					.getClass()
					.toString()
					.equals("com.dalnonex.android.touchtest.TouchTestWebDriver$TouchTestDriverWebView"))
				retValue = false;
			else {
				try {
					// isAssignableFrom lets subclasses match; for example "TextView" matches an
					// EditText. An unknown class name gives false.
					Class<?> clazz = Class.forName(qualifyClassName(value));
					retValue = clazz.isAssignableFrom(this.view
							.getClass());
				} catch (ClassNotFoundException e) {
					retValue = false;
				}
			}
			break;

		default:
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Compares against the driver's id for this view; a view without one never matches because a
	 * String never equals null.
	 */
	private boolean matchesTouchTestId(String value) {
		return value.equals(TouchTestDriver.getInstance().getTouchTestId(view));
	}

	/**
	 * "Button" becomes "android.widget.Button", "com.example.MyView" is kept; a name whose only
	 * dot is at position 0 is also prefixed.
	 */
	private String qualifyClassName(String name) {
		if (name.indexOf('.') > 0) {
			// already fully qualified
			return name;
		} else {
			return "android.widget." + name;
		}
	}

	/**
	 * Returns freshly created wrappers for the direct children; a null view or a non-group gives
	 * an empty list.
	 */
	protected List<TTNativeElement> getChildElements() {
		List<TTNativeElement> children = new ArrayList<TTNativeElement>();
		if (this.view == null)
			return children;

		// get a list of child nodes
		if (this.view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) this.view;

			// A ViewFlipper exposes only its current child, so searches and text walks see just
			// the page on display.
			if (this.view instanceof ViewFlipper) {
				ViewFlipper flipper = (ViewFlipper) this.view;
				children.add(TTNativeElement.elementWithView(
						flipper.getCurrentView(), this.mainWindowChild));
				return children;
			}
			// Process the child objects of the view group
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				// The child wrappers inherit this element's mainWindowChild flag.
				TTNativeElement child = TTNativeElement.elementWithView(
						viewGroup.getChildAt(i), this.mainWindowChild);
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * Checks the given view, not this element's view: true if it or any ancestor is an instance of
	 * matchType.
	 */
	public boolean isChildOf(Class<?> matchType, View view) {
		if (view == null)
			return false;
		else if (matchType.isInstance(view))
			return true;
		else {
			ViewParent parent = view.getParent();
			while (parent != null) {
				if (matchType.isInstance(parent)) {
					return true;
				} else
					parent = parent.getParent();
			}
			return false;
		}
	}

	/**
	 * Taps with the soft keyboard hidden first.
	 */
	public void tapWithOptions(Map<String, String> tapOptions) throws Exception {
		tapWithOptions(tapOptions, true);
	}

	public void tapWithOptions(Map<String, String> tapOptions,
			boolean hideSoftKeyboard) throws Exception {
		// Hiding the keyboard runs before the tap so it cannot cover the target.
		if (hideSoftKeyboard)
			hideSoftKeyboard();
		// Options are strings: tapOffset as "x,y", duration in seconds, tapCount as an integer.
		String tapOffset = tapOptions.get("tapOffset");
		String duration = tapOptions.get("duration");
		String tapCount = tapOptions.get("tapCount");
		boolean wasSuccess = true;
		TTLog.log("Performing tap on \"regular\" element.");

		if (wasSuccess) {
			// Default duration; a missing duration also lands here because Float.parseFloat(null)
			// throws and the catch keeps 200.
			long lDuration = 200;
			try {
				// Seconds to a thousandfold value, for example "0.5" gives 500.
				lDuration = (long) (Float.parseFloat(duration) * 1000);
			} catch (Exception ex) {
			}
			PointF tapOffsetPt = null;
			if (tapOffset != null) {
				try {
					String[] tapOffsetPts = tapOffset.split(",");
					// Anything but exactly two comma-separated parts discards the offset.
					if (tapOffsetPts.length != 2)
						tapOffsetPt = null;
					else {
						tapOffsetPt = new PointF(Float.parseFloat(tapOffsetPts[0]),
								Float.parseFloat(tapOffsetPts[1]));
						// An offset with either coordinate exactly 0, such as "0,25", is
						// discarded, so null is passed to TTToucher.tap.
						if (tapOffsetPt.x == 0 || tapOffsetPt.y == 0)
							tapOffsetPt = null;
					}
				} catch (Exception e) {
					TTLog.log("Offset parsing error (" + tapOffset
							+ "), taking middle");
					tapOffsetPt = null;
				}
			}
			// An unparsable tapCount keeps a single tap.
			int lTapCount = 1;
			if (tapCount != null) {
				try {
					lTapCount = Integer.parseInt(tapCount);
				} catch (Exception ex) {
					TTLog.log("tapCount parsing error (" + tapCount
							+ "), taking 1");
				}
			}
			DisplayMetrics dm = new DisplayMetrics();
			Rect displayFrame = new Rect();
			TTActivityManager.getInstance().getCurrentActivity().getActivity()
					.getWindowManager().getDefaultDisplay().getMetrics(dm);
			view.getWindowVisibleDisplayFrame(displayFrame);
			// Ratio of the window's visible width to the display width; a full-width window gives
			// 1.0, a window 540 pixels wide on a 1080 pixel display gives 0.5.
			float scaleTuner = (float) displayFrame.width() / dm.widthPixels;
			wasSuccess = TTToucher.tap(scaleTuner, view, tapOffsetPt,
					lDuration, lTapCount);
		}
		// The UI-thread click below runs only when TTToucher.tap reports failure.
		if (!wasSuccess)
			runOnMainThread(new Runnable() {
				public void run() {
					// Climbs to the first clickable view or Button, starting with the view itself,
					// so a tap on a label inside a row reaches the row's handler.
					View currentView = view;
					// The tap is delegated to the first clickable View in
					// the parent hierarchy
					while (!currentView.isClickable()
							&& !(currentView instanceof Button)
							&& currentView.getParent() instanceof View) {

						// For list views an item click is performed instead
						if (currentView.getParent() instanceof AbsListView) {
							// Adapter position is the first visible position plus the child's
							// index; first visible 10 and child index 2 give position 12.
							AbsListView listview = ((AbsListView) currentView
									.getParent());
							int position = listview
									.getFirstVisiblePosition()
									+ listview.indexOfChild(currentView);
							TTLog.log("  Tap on list view :" + listview
									+ " at position " + position);

							// Focus is requested before the item click so the list reacts as to a
							// real touch.
							listview.requestFocus();
							listview.performItemClick(currentView,
									position,
									listview.getItemIdAtPosition(position));
							TTAppActionStatus
									.setAppActionCompletionStatus(true);
							return;
						} else if (currentView.getParent() instanceof Gallery) {
							Gallery gallery = ((Gallery) currentView
									.getParent());
							// The gallery resolves the position itself and selects it before the
							// click.
							int position = gallery
									.getPositionForView(currentView);
							// First select the item in the gallery, then perform the item click
							gallery.setSelection(position);
							gallery.performItemClick(currentView, position,
									gallery.getItemIdAtPosition(position));
							TTAppActionStatus
								.setAppActionCompletionStatus(true);
							return;
						}

						// The climb stops at a view whose parent is not a View, which then gets
						// performClick even if it is not clickable.
						currentView = (View) currentView.getParent();
						TTLog.log("  Delegate tap to parent element :"
								+ currentView);
					}
					currentView.requestFocus();
					// Sound effects are turned off from Honeycomb onward before the click.
					if (TTDevice.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
						currentView.setSoundEffectsEnabled(false);
					}
					
					currentView.performClick();
				}
			});

		// Completion is reported as soon as the tap or the UI-thread runnable has been submitted.
		TTAppActionStatus.setAppActionCompletionStatus(true);

	}

	/**
	 * The base class ignores typed text.
	 */
	public void type(String value) throws Exception {
	}

	/**
	 * Offset must be "dx,dy"; fewer parts throw ArrayIndexOutOfBoundsException and non-numbers
	 * throw NumberFormatException.
	 */
	public void pan(String toOffset) throws Exception {
		// pan from the center of the view by the given offset
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Window-coordinate centre using laid-out size, unlike the measured size in getCenter.
		int centerX = location[0] + view.getWidth() / 2;
		int centerY = location[1] + view.getHeight() / 2;
		String[] xy = toOffset.split(",");
		dispatchMotionEvents(MotionEventJson.createPanEvents(centerX, centerY,
				Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), pixelSpeed,
				gestureInterval));
	}

	/**
	 * Reshapes a bracketed gesture string into a start offset, a total duration and one JSON array
	 * per pointer, then plays all pointers together from the view's screen position.
	 */
	public void multitouch(String precision) throws Exception {
		TTLog.log("MTT: precision: " + precision);

		// Remove leading and trailing white spaces if any
		precision = precision.trim();
		// Remove all whitespaces within the string
		precision = precision.replaceAll(" ", "");

		// Drop everything up to the first comma
		int i = precision.indexOf(',');
		// Everything up to the first comma is dropped and a bracket added back. For
		// "2,[[0.5,0.5,0],1.0],[[1,2,0],[3,4,1],0.3]]" this gives
		// "[[[0.5,0.5,0],1.0],[[1,2,0],[3,4,1],0.3]]", and after the next three steps
		// "0.5,0.5,0],1.0]#[[1,2,0],[3,4,1],0.3]".
		precision = "[" + precision.substring(i + 1);
		// Mark the boundaries between the pointer actions
		precision = precision.replace("],[[", "]#[[");

		// Strip off the leading brackets
		precision = precision.replace("[[[", "");

		// Strip off the last character
		precision = precision.substring(0, precision.length() - 1);

		// Retrieve offset, duration and remaining pointer actions
		i = precision.indexOf(",0],");
		// In the example the offset is "0.5,0.5", the text before the first ",0],".
		String offset = precision.substring(0, i);

		// Skips the four characters of ",0]," so the duration starts right after them.
		i += 4;
		int j = precision.indexOf("]#[[");
		// In the example the duration text is "1.0", ending at the first "]#[[".
		String stringduration = precision.substring(i, j);

		// The thousandfold total duration, 1000 in the example.
		int duration = (int) (Float.parseFloat(stringduration) * 1000);

		// Keeps only the pointer arrays, "[[1,2,0],[3,4,1],0.3]" in the example; multiple pointers
		// stay joined by '#'.
		precision = precision.substring(precision.indexOf('#') + 1);

		// Setup start point
		i = offset.indexOf(',');
		PointF tapOffsetPt = new PointF();
		tapOffsetPt.x = (Float.valueOf(offset.substring(0, i)));
		tapOffsetPt.y = Float.valueOf(offset.substring(i + 1));
		// Convert start point so it is relative to screen instead of view
		float[] offsetOnScreen = TTToucher.getLocationOnScreen(this.view,
				tapOffsetPt);
		// The offset is converted to screen coordinates relative to the view before it becomes the
		// start point.
		tapOffsetPt.x = offsetOnScreen[0];
		tapOffsetPt.y = offsetOnScreen[1];
		// Now convert the start point to a PointerCoord object
		MotionEvent.PointerCoords startPoint = new MotionEvent.PointerCoords();
		startPoint.x = tapOffsetPt.x;
		startPoint.y = tapOffsetPt.y;

		LinkedList<TTToucher.TTMultiTouchMotionEventPlayer> pointers = new LinkedList<TTToucher.TTMultiTouchMotionEventPlayer>();
		// One player is built per '#'-separated pointer array.
		String[] strPointers = precision.split("#");
		for (String pointer : strPointers) {
			List<TTMotionEventGestureRecorder.PointerState> localPointers = new ArrayList<TTMotionEventGestureRecorder.PointerState>();

			final JsonParser parser = new JsonFactory().createParser(pointer);

			// Consumes the pointer's outer bracket; anything else throws the invalid-JSON
			// exception.
			expectStartArray(parser);
			JsonToken token = parser.nextToken(); // advance to next element
			// read the pointer states: [x, y, action]
			int index = 0;
			// Each inner [x, y, action] triple becomes a pointer state with a running index; the
			// first token that is not an array ends the loop.
			while (token == JsonToken.START_ARRAY) {
				final float x = readFloatValue(parser);
				final float y = readFloatValue(parser);
				final int action = readIntValue(parser);
				expectEndArray(parser);
				token = parser.nextToken();

				localPointers.add(new TTMotionEventGestureRecorder.PointerState(
						index++, action, x, y));
			}

			// That token must be the pointer's duration, 0.3 in the example, giving 300.
			long localDuration = (long) (parser.getFloatValue() * 1000);

			// Android uses 0 for ACTION_DOWN and 1 for ACTION_UP, so [[1,2,0],[3,4,1],0.3] has a
			// down first and classifies as type 0 with first-down index 0.
			int gestureType = classifyGestureType(localPointers);
			int firstDownIndex = findFirstDownIndex(localPointers);

			TTMotionEventGestureRecorder.PointerGesture pointerRecording = new TTMotionEventGestureRecorder.PointerGesture(
					localPointers, gestureType, firstDownIndex, localDuration);
			pointers.add(new TTToucher.TTMultiTouchMotionEventPlayer(
					pointerRecording, localDuration));
		}

		DisplayMetrics dm = new DisplayMetrics();
		Rect displayFrame = new Rect();
		TTActivityManager.getInstance().getCurrentActivity().getActivity()
				.getWindowManager().getDefaultDisplay().getMetrics(dm);
		view.getWindowVisibleDisplayFrame(displayFrame);

		long startTime = System.currentTimeMillis();

		// Same visible-frame to display-width ratio as in tapWithOptions.
		float scaleTuner = (float) displayFrame.width() / dm.widthPixels;
		TTToucher.multitouch(scaleTuner, this.view, startPoint, pointers,
				duration);

		long elapsedTime = System.currentTimeMillis() - startTime;
		TTLog.log("Playing back Multitouch gesture took " + elapsedTime
				+ " milliseconds");
	}

	/**
	 * @return 0 if a pointer goes down, 1 if a pointer is cancelled first,
	 *         2 otherwise
	 */
	private static int classifyGestureType(
			List<TTMotionEventGestureRecorder.PointerState> finalPointers) {
		// Scans in order, so the earliest down or cancel decides; a list with neither gives 2.
		for (TTMotionEventGestureRecorder.PointerState state : finalPointers) {
			int action = state.getAction();
			if (action == MotionEvent.ACTION_DOWN)
				return 0;
			else if (action == MotionEvent.ACTION_CANCEL)
				return 1;
		}

		return 2;
	}

	/**
	 * 
	 * @param pointers
	 * @return index of the first down or cancel in all pointers array
	 */
	private static int findFirstDownIndex(
			List<TTMotionEventGestureRecorder.PointerState> pointers) {
		int index = 0;
		// A single state always gives 0, whatever its action.
		if (pointers.size() == 1)
			return index;

		// Returns the first down or cancel position, checking both in one pass.
		for (index = 0; index < pointers.size(); index++) {
			if (pointers.get(index).getAction() == MotionEvent.ACTION_DOWN)
				return index;
			else if (pointers.get(index).getAction() == MotionEvent.ACTION_CANCEL)
				return index;
		}
		// With no down or cancel this is the last index; an empty list gives -1.
		return index - 1;
	}

	public void pan(String offset, String precision) throws Exception {
		// The format is chosen by prefix: strings starting with "[[[" take the precision path,
		// anything else is replayed as motion-event JSON.
		boolean isOldJSON = !precision.startsWith("[[[");
		if (isOldJSON) {
			// The offset argument is not read on this path.
			dispatchMotionEvents(MotionEventJson.fromJson(precision, view));
		} else {
			String[] xy = offset.split(",");
			PointF tapOffsetPt = new PointF(Float.parseFloat(xy[0]),
					Float.parseFloat(xy[1]));
			// A scale of 1.0 keeps the recorded coordinates unchanged.
			LinkedList<TTMotionEventPlayer> motionevents = parsePrecisionData(
					precision, 1.0f);
			DisplayMetrics dm = new DisplayMetrics();
			Rect displayFrame = new Rect();
			TTActivityManager.getInstance().getCurrentActivity().getActivity()
					.getWindowManager().getDefaultDisplay().getMetrics(dm);
			view.getWindowVisibleDisplayFrame(displayFrame);
			// Same visible-frame to display-width ratio as in tapWithOptions.
			float scaleTuner = (float) displayFrame.width() / dm.widthPixels;
			TTToucher.pan(scaleTuner, this.view, tapOffsetPt, motionevents);
		}
	}

	/**
	 * 
	 * @param precisionData
	 * @param realScale
	 * @return Parsed motion events with coordinates multiplied by the scale
	 *         factor.
	 * @throws Exception
	 */
	public static LinkedList<TTMotionEventPlayer> parsePrecisionData(
			String precisionData, float realScale) throws Exception {
		// Reads entries of a fixed token shape, scaling x and y by realScale and keeping the time
		// value unscaled apart from the thousandfold conversion.
		LinkedList<TTMotionEventPlayer> motionPrecision = new LinkedList<TTMotionEventPlayer>();
		JsonParser parser = new JsonFactory().createParser(precisionData);
		// The first two tokens are the outer bracket and the first array bracket; only then does
		// the per-entry loop start.
		parser.nextToken(); // advance to the first element
		parser.nextToken(); // advance again to first array

		// Each pass consumes eleven tokens including the one read by the loop condition: x and y
		// are the second and third, the time value the ninth. Any other entry shape misaligns
		// every later read.
		do {
			parser.nextToken(); // advance to the first [
			parser.nextToken(); // advance to the first number (ie. x)
			// For example x 100 with realScale 2.0 becomes 200.
			float x = parser.getFloatValue() * realScale;
			parser.nextToken(); // advance to second number (ie. y)
			float y = parser.getFloatValue() * realScale;

			// These six advances skip fields that are not read, ending on the time value.
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			float time = parser.getFloatValue();

			// Time 0.25 becomes 250.
			TTMotionEventPlayer motionEvent = new TTMotionEventPlayer(
					(long) (time * 1000), x, y);
			motionPrecision.add(motionEvent);

			// The loop ends only when the parser runs out of tokens and returns null.
			parser.nextToken(); // advance to final ]
		} while (parser.nextToken() != null);

		return motionPrecision;
	}

	/**
	 * Chooses start points from the scale: below 1 the two touches start at opposite corners,
	 * otherwise 50 pixels diagonally either side of the centre; MotionEventJson builds the motion
	 * from there.
	 */
	public void pinch(String scale) throws Exception {
		float center_x1, center_x2, center_y1, center_y2;
		float pinchDist = Float.parseFloat(scale);
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// The corners used are bottom-left and top-right in window coordinates.
		if (pinchDist < 1) {
			// pinch-in, from opposite corners towards the center
			center_x1 = location[0];
			center_y1 = location[1] + view.getHeight();
			center_x2 = location[0] + view.getWidth();
			center_y2 = location[1];
		} else {
			// pinch-out, from center towards opposite corners
			int centerX = location[0] + view.getWidth() / 2;
			// For a 200 by 100 view at (0, 0) the centre is (100, 50), so the touches start at
			// (50, 100) and (150, 0).
			int centerY = location[1] + view.getHeight() / 2;
			center_x1 = centerX - 50;
			center_y1 = centerY + 50;
			center_x2 = centerX + 50;
			center_y2 = centerY - 50;
		}
		dispatchMotionEvents(MotionEventJson.createPinchEvents(center_x1,
				center_y1, center_x2, center_y2, pinchDist, pixelSpeed,
				gestureInterval));
	}

	/**
	 * The scale argument is not read; the recorded JSON alone drives the events.
	 */
	public void pinch(String scale, String precision) throws Exception {
		dispatchMotionEvents(MotionEventJson.fromJson(precision, view));
	}

	/**
	 * The scale argument is not read; the recorded JSON alone drives the events.
	 */
	public void rotate(float scale, String precision) throws Exception {
		dispatchMotionEvents(MotionEventJson.fromJson(precision, view));
	}

	/**
	 * Builds one drag sequence from the centre, the right-hand point and one target point on a
	 * circle at the requested angle.
	 */
	public void rotate(float angle) throws Exception {
		TTLog.log("Playing back rotate(" + angle + ")");
		// The shorter side limits the radius so the points stay inside the view.
		int dist = Math.min(view.getRight() - view.getLeft(), view.getBottom()
				- view.getTop());
		int[] location = new int[2];
		view.getLocationInWindow(location);
		float centerX = location[0] + view.getWidth() / 2;
		float centerY = location[1] + view.getHeight() / 2;

		// For a 200 by 100 view at (0, 0): centre (100, 50), dist 100, right point at x 145, so
		// the radius is 45.
		float rightX = (centerX + dist / 2) - 5;
		float rightY = centerY;

		float radius = rightX - centerX;

		Point p1 = new Point((int) centerX, (int) centerY);
		Point p2 = new Point((int) rightX, (int) rightY);
		List<Point> points = new ArrayList<Point>();
		// positive is counter clockwise
		double rotationX = centerX + radius * Math.cos(Math.toRadians(angle));
		// Screen y grows downward, so the sine is subtracted to make positive angles turn
		// counterclockwise; 90 degrees gives (100, 5) in the example above.
		double rotationY = centerY - radius * Math.sin(Math.toRadians(angle));
		points.add(new Point((int) rotationX, (int) rotationY));

		dispatchMotionEvents(MotionEventJson.createTapDragEvents(p1, p2,
				points.toArray(new Point[points.size()])));
	}

	/**
	 * Plays the events in order while keeping their original spacing; an empty array does nothing
	 * and leaves the completion status untouched.
	 */
	protected void dispatchMotionEvents(MotionEvent[] events) throws Exception {
		if (events.length > 0) {
			// Marks the action as running until the last event has been handed over.
			TTAppActionStatus.setAppActionCompletionStatus(false);
			long startUptime = SystemClock.uptimeMillis();
			long firstEventTime = events[0].getEventTime();
			for (int i = 0; i < events.length; i++) {
				MotionEvent event = events[i];
				if (i > 0) {
					// Keep the original timing between the events
					long eventOffset = event.getEventTime() - firstEventTime;
					// Elapsed time counts from the first dispatch, so slow dispatches shorten
					// later sleeps instead of adding to them.
					long elapsed = SystemClock.uptimeMillis() - startUptime;
					// Events at 0, 20 and 40 after the first with 5 elapsed before the second
					// cause a 15 sleep; an event already due is sent at once.
					if (eventOffset > elapsed) {
						long delay = eventOffset - elapsed;
						try {
							TTLog.log("Sleeping for " + delay + " ms.");
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							TTLog.log("Interrupted while simulating delay between motion events.", e);
						}
					}
				}
				// Each event goes through the UI-thread helper one at a time.
				runOnMainThread(new DispatchMotionEventTask(this, event));
			}
			TTAppActionStatus.setAppActionCompletionStatus(true);
		}
	}

	/**
	 * Scrolls to an absolute vertical position, keeping the current horizontal scroll.
	 */
	public void scroll(final String offset) throws Exception {
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// The status is set from inside the runnable, so it tracks the UI-thread work
				// itself.
				TTAppActionStatus.setAppActionCompletionStatus(false);
				String offsetY = offset;

				// With "x,y" only the y part is used; a plain number is used as y directly.
				if ((offset != null) && offset.contains(",")
						&& (offset.split(",").length == 2)) {
					String[] xy = offset.split(",");
					offsetY = xy[1];
				}
				// The float is truncated, so "120.7" scrolls to 120.
				getView().scrollTo(getView().getScrollX(),
						(int) Float.parseFloat(offsetY));
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}
		});
	}

	/**
	 * The base class only logs; subclasses that support scrolling supply the behaviour.
	 */
	public void scrollToVisible(String locator, String direction) throws Exception {
		TTLog.debug("ScrollToVisible: no impl for " + getView().getClass());
	}

	/**
	 * The direction is not read; the recorded JSON alone drives the events.
	 */
	public void swipe(String direction, String precision) throws Exception {
		TTLog.log("Playing back swipe(direction, precision)");
		dispatchMotionEvents(MotionEventJson.fromJson(precision, view));
	}

	/**
	 * Drags horizontally across the view at mid-height, 10 pixels in from each edge.
	 */
	public void swipe(String direction) throws Exception {
		TTLog.log("Playing back swipe(direction): swipe(" + direction + ")");
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// A 300 pixel wide view at x 0 swipes between x 10 and x 290.
		int left = location[0] + 10;
		int right = location[0] + view.getWidth() - 10;
		int centerY = location[1] + view.getHeight() / 2;

		float fromX;
		float toX;
		float fromY;
		float toY;

		// Any direction other than RIGHT, ignoring case, including null, swipes to the left.
		if ("RIGHT".equalsIgnoreCase(direction)) {
			// Swipe to the right
			fromX = left;
			// Both ends stay on the same y, so the drag is purely horizontal.
			fromY = centerY;
			toX = right;
			toY = centerY;
		} else {
			// Swipe to the left
			fromX = right;
			fromY = centerY;
			toX = left;
			toY = centerY;
		}

		// pixelSpeed and gestureInterval shape the generated drag the same way as pan.
		dispatchMotionEvents(MotionEventJson.createDragEvents(fromX, fromY, toX,
				toY, pixelSpeed, gestureInterval));
	}

	/**
	 * The base class ignores slider, stepper, switch and map-region requests.
	 */
	public void setSlider(String value) throws Exception {

	}

	public void setStepper(String value) throws Exception {

	}

	public void setSwitch(String value) throws Exception {

	}

	public void setMapRegion(String center, String span)
			throws Exception {

	}

	/**
	 * All UI-thread work of this class goes through this one method, so subclasses can change how
	 * it is run.
	 */
	protected void runOnMainThread(Runnable runnable) throws Exception {
		TouchTestHelper.runOnUiThread(runnable);
	}

	/**
	 * Posts a ShowKeyboardTask for this element; a null view does nothing.
	 */
	protected void clear() throws Exception {
		TouchTestDriver driver = TouchTestDriver.getInstance();
		if (this.view != null)
		{
			runOnMainThread(new ShowKeyboardTask(this, driver));
		}
	}

	/**
	 * Called first by tapWithOptions unless told otherwise; a null view does nothing.
	 */
	protected void hideSoftKeyboard() throws Exception {
		TouchTestDriver driver = TouchTestDriver.getInstance();
		if (this.view != null)
			runOnMainThread(new HideKeyboardTask(this, driver));

	}

	public boolean isMainWindowChild() {
		return mainWindowChild;
	}
	
	/**
	 * Only checks the enabled flag; locator and mustBeVisible are not read.
	 */
	public boolean old_isAccessible(String locator, boolean mustBeVisible) {
		return getView().isEnabled();
	}

	public boolean isAccessible(String locator,
			boolean mustBeVisible) {
		// Delegates with a null root.
		return this.isAccessibleFromRoot(null, locator, mustBeVisible);
	}

	/**
	 * 
	 * @param root Not used
	 * @param locator The locator string
	 * @param mustBeVisible Whether to fall back to a display check
	 * @return If the object is accessible on the current activity's decor view
	 */
	public boolean isAccessibleFromRoot(final View root, String locator,
			boolean mustBeVisible) {
		try {
			// Waits half a second before checking, and an interrupt only cuts the wait short.
			Thread.sleep(500);
		} catch (Exception e) {
		}
			
		// Three gates in order: enabled, basic visibility, then a hit test at the centre; failing
		// one skips the rest.
		boolean enabled = this.getView().isEnabled();
		if (enabled == true) {
			TTLog.log("isAccessible view is " + (enabled ? "" : "not")
					+ " enabled");
		}

		if (enabled) {
			enabled = this.passesBasicVisibility();
			if (enabled) {
				TTLog.log("isAccessible view is " + (enabled ? "" : "not")
						+ " visible with performBasicVisibilityTest");
			}
		}

		if (enabled) {
			int[] xy = new int[2];
			this.getView().getLocationInWindow(xy);

			// The same measured-size centre as isDisplayed.
			int center_x = xy[0] + this.getView().getMeasuredWidth() / 2;
			int center_y = xy[1] + this.getView().getMeasuredHeight() / 2;

			TTLog.log("isAccessible performing hit test at " + center_x + " "
					+ center_y);

			// This hit test uses a different lookup from the one in isDisplayed, starting from the
			// current activity's decor view.
			final View hitTestView = HitTestManager.getInstance()
					.findTitaniumViewAt(
							TTActivityManager.getInstance()
									.getCurrentActivity().getDecorView(),
							center_x, center_y);

			TTLog.log("isAccessible hitTestView is " + hitTestView);

			// Reset so only the hit test decides from here on.
			enabled = false;
			// Accessible when the topmost view at the centre is this view itself.
			if (hitTestView == this.getView()) {
				TTLog.log("isAccessible hitTestView is the requested view: "
						+ this.getView());
				enabled = true;
			} else if (hitTestView != null) {
				// Check if the requested view is an ancestor of the hit test view
				View theView = hitTestView;
				// Also accessible when this view is an ancestor of the hit view, since a touch
				// there reaches this view.
				while (theView.getParent() != null
						&& (theView.getParent() instanceof View)) {
					theView = (View) theView.getParent();
					if (theView == this.getView()) {
						TTLog.log("isAccessible hitTestView is a parent of "
								+ this.getView());
						enabled = true;
						break;
					}
				}
				// Only when a hit view exists but is unrelated does mustBeVisible fall back to
				// isDisplayed; a null hit view returns false without that fallback.
				if (!enabled && mustBeVisible) {
					enabled = this.isDisplayed();
				}
				return enabled;
			}
		}
		return enabled;
	}

	/**
	 * Each helper consumes exactly one token and throws the invalid motion-event JSON exception
	 * when it has the wrong type.
	 */
	private static void expectStartArray(JsonParser parser) throws IOException {
		if (parser.nextToken() != JsonToken.START_ARRAY)
			throw new TouchTestDriverException(
					"TouchTestDriverException.InvalidMotionEventJSON");
	}

	private static void expectEndArray(JsonParser parser) throws IOException {
		if (parser.nextToken() != JsonToken.END_ARRAY)
			throw new TouchTestDriverException(
					"TouchTestDriverException.InvalidMotionEventJSON");
	}

	/**
	 * Only integer tokens are accepted; a float such as 1.0 throws.
	 */
	private static int readIntValue(JsonParser parser) throws IOException {
		if (parser.nextToken() != JsonToken.VALUE_NUMBER_INT)
			throw new TouchTestDriverException(
					"TouchTestDriverException.InvalidMotionEventJSON");
		return parser.getIntValue();
	}

	/**
	 * Same rule as readIntValue but returns a long.
	 */
	private static long readLongValue(JsonParser parser) throws IOException {
		if (parser.nextToken() != JsonToken.VALUE_NUMBER_INT)
			throw new TouchTestDriverException(
					"TouchTestDriverException.InvalidMotionEventJSON");
		return parser.getLongValue();
	}

	/**
	 * Accepts floats and integers alike, so both "3" and "3.0" read as 3.0.
	 */
	private static float readFloatValue(JsonParser parser) throws IOException {
		JsonToken token = parser.nextToken();
		if (token != JsonToken.VALUE_NUMBER_FLOAT) {
			// An integer token is returned as its int value, widened to float.
			if (token == JsonToken.VALUE_NUMBER_INT)
				return parser.getIntValue(); // integer values are accepted too
			else
				throw new TouchTestDriverException(
						"TouchTestDriverException.InvalidMotionEventJSON");
		}
		return parser.getFloatValue();
	}

}
