/*
 * Keeps an index of the visible views under one decor view with their window bounds, and answers
 * which view lies at a point under visibility, interactivity and id-based rules. The tree is
 * walked depth-first, so parents precede children and later siblings follow earlier ones; reversed
 * copies of the two parallel lists let findViewAt test views from the top of the drawing order
 * down. instrument builds the first index and attaches a HitTestHud to the decor view, refresh
 * rebuilds it and swaps the lists under the lock, and clear empties it. Rect objects are recycled
 * through a pool, and the last hit is kept for the HUD to draw.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.utils.TTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Creates a {@link HitTestHud} that matches a target view and provides a list of views and their sizes.
 * 
 */
public class DecorViewHitTest {
	private View decorView;
	/**
	 * Created on the thread that builds the tester, so runnables posted through it run on that
	 * thread's looper.
	 */
	private Handler handler = null;
	/**
	 * views and viewBounds are parallel: the rect at index i bounds the view at index i, and the
	 * reversed lists keep the same pairing in reverse order.
	 */
	private volatile List<View> views = new LinkedList();
	private volatile List<Rect> viewBounds = new LinkedList();
	private volatile List<View> reversedViews = new LinkedList();
	private volatile List<Rect> reversedBounds = new LinkedList();
	/**
	 * The hit rect, view, point and flags record the last hit for the HUD; hitView is reset to
	 * null two seconds after a hit.
	 */
	private final Rect hitRect = new Rect();
	View hitView;
	/**
	 * Guards the replacement and iteration of the view and bounds lists.
	 */
	private final Object lock = new Object();
	/**
	 * Pool of Rects handed back when an index is replaced or a clipping rect is done with;
	 * obtainRect draws from it before allocating.
	 */
	private final List<Rect> freeRects = new ArrayList();
	/**
	 * Lists of the previous index, emptied and reused by the next refresh instead of allocating
	 * new ones.
	 */
	private List<View> spareViews;
	private List<Rect> spareRects;
	private Point hitPoint;
	HitTestHud hud;
	private int hitFlags;
	/**
	 * Views of these classes are skipped in smart mode when they carry no id; the static block
	 * adds the named class only if it can be loaded.
	 */
	private static Set<Class<View>> ignoredClasses = new HashSet<Class<View>>();

	static {
		Class<View> cls = TTClassHelper.getViewClassOrNull("org.appcelerator.titanium.view.TiCompositeLayout");
		if (cls != null) {
			ignoredClasses.add(cls);
		}
	}

	/**
	 * instantiate a {@link HitTestHud}
	 * 
	 * @param decorView
	 */
	public DecorViewHitTest(View decorView) {
		this.decorView = decorView;
		// Instrumentation runs from the constructor, which creates the Handler and adds the HUD as
		// a child of the decor view.
		this.instrument();
	}

	/**
	 * install the {@link HitTestHud} service
	 */
	private void instrument() {
		long t0 = System.currentTimeMillis();
		if (handler == null) {
			handler = new Handler();
		}
		TTLog.debug("TTDecorViewHitTest: Instrumenting " + decorView + "...");
		synchronized (lock) {
			// Rects of the old index go back to the pool before the lists are emptied.
			freeRects.addAll(viewBounds);
			views.clear();
			viewBounds.clear();
			// Passing null makes instrumentChildren create the HUD.
			hud = instrumentChildren(decorView, null, views, viewBounds, TTUtils.getBounds(decorView));
			reversedViews.clear();
			reversedViews.addAll(views);
			Collections.reverse(reversedViews);
			reversedBounds.clear();
			reversedBounds.addAll(viewBounds);
			Collections.reverse(reversedBounds);
		}
		if (TTLog.s_debug) {
			TTLog.debug("TTDecorViewHitTest: " + views.size() + " view(s) were intrumented in "
					+ (System.currentTimeMillis() - t0) + "msec");
		}
		// With the debug HUD on, the overlay fills the decor view so its drawing shows; otherwise
		// it is 1×1 pixel.
		if (TTLog.s_debugHud) {
			hud.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			hud.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
		}
		((ViewGroup) decorView).addView(hud);
	}

	/**
	 * For each child it copies the parent's visible rect and intersects it with the child's
	 * bounds, skipping the child and its subtree when they do not overlap. Views that are not
	 * shown, HUDs and non-group views stop the descent. Example: a parent visible at 0,0-100,100
	 * with a child at 50,50-200,200 clips the child's subtree to 50,50-100,100.
	 */
	private HitTestHud instrumentChildren(View decorView, HitTestHud hud, List<View> views, List<Rect> bounds,
			Rect visibleBounds) {
		if (hud == null) {
			hud = new HitTestHud(decorView.getContext(), decorView, this);
		}
		if (!decorView.isShown()) {
			TTLog.debug("TTDecorViewHitTest: not shown " + decorView);
			return hud;
		}

		if (decorView instanceof HitTestHud || !(decorView instanceof ViewGroup)) {
			return hud;
		}
		ViewGroup parent = (ViewGroup) decorView;

		for (int i = 0; i < parent.getChildCount(); i++) {
			Rect childBounds = obtainRect();
			childBounds.top = visibleBounds.top;
			childBounds.bottom = visibleBounds.bottom;
			childBounds.left = visibleBounds.left;
			childBounds.right = visibleBounds.right;
			View child = parent.getChildAt(i);
			if (!childBounds.intersect(TTUtils.getBounds(child))) {
				continue;
			}
			if (!(child instanceof HitTestHud)) {
				addViewBounds(child, views, bounds);
				if (child instanceof ViewGroup) {
					instrumentChildren(child, hud, views, bounds, childBounds);
				}
			}
			// The clipping rect is not stored in bounds, so it returns to the pool once its
			// subtree is done.
			freeRects.add(childBounds);
		}
		return hud;
	}

	/**
	 * Stores unclipped bounds, window location plus measured size: location 10,20 with a 100×40
	 * measure gives 10,20-110,60.
	 */
	private void addViewBounds(View v, List<View> views, List<Rect> bounds) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		views.add(v);
		Rect r = obtainRect();
		r.left = loc[0];
		r.top = loc[1];
		r.right = loc[0] + v.getMeasuredWidth();
		r.bottom = loc[1] + v.getMeasuredHeight();
		bounds.add(r);
	}

	private Rect obtainRect() {
		Rect r;
		// Reuses from the front of the pool.
		if (freeRects.size() > 0) {
			r = freeRects.remove(0);
		} else {
			r = new Rect();
		}
		return r;
	}

	/**
	 * attempt to find a View at x,y that matches the flags (see HitTestManager).
	 * @param x
	 * @param y
	 * @param flags
	 * @return the matching view, or null
	 */
	@SuppressWarnings("deprecation")
	public View findViewAt(int x, int y, int flags) {

		if (TTLog.s_debug) {
			TTLog.debug("TTDecorViewHitTest: get view at " + x + "," + y + " with " + reversedBounds.size() + "/"
					+ reversedViews.size() + " view(s)" + " in decorView at " + decorView.getLeft() + "," + decorView
					.getTop());
		}
		// The scan runs from topmost to bottommost. Without FLAG_SMART, the first view containing
		// the point that passes the checks wins. With FLAG_SMART, the first passing view becomes
		// bestView; if it has an id the scan stops, otherwise it continues for a lower view that
		// has an id and is a parent or child of bestView, which is returned instead.
		View bestView = null;
		View ttidView = null;
		synchronized (lock) {
			// The view iterator advances in step with the bounds loop, keeping each view paired
			// with its rect.
			Iterator<View> it = reversedViews.iterator();
			for (Rect r : reversedBounds) {
				View v = it.next();
				if (r.contains(x, y)) {
					if (TTLog.s_debug) {
						TTLog.debug("TTDecorViewHitTest: Checking " + v + " at " + r);
					}
					boolean mustBeVisible = (flags & HitTestManager.FLAG_VISIBLE) == HitTestManager.FLAG_VISIBLE;
					boolean mustBeInteractive = (flags & HitTestManager.FLAG_INTERACTIVE) == HitTestManager.FLAG_INTERACTIVE;
					boolean smartLocator = (flags & HitTestManager.FLAG_SMART) == HitTestManager.FLAG_SMART;

					if (TTLog.s_debug) {
						TTLog.debug("TTDecorViewHitTest: conditions : mustBeVisible=" + mustBeVisible
								+ ", mustBeInteractive=" + mustBeInteractive + ", smartLocator=" + smartLocator);
					}

					// The visibility check drops views that are neither VISIBLE nor shown, and
					// views whose background HitTestInteractivity does not report as opaque.
					if (mustBeVisible
							&& ((v.getVisibility() != View.VISIBLE && !v.isShown()) || !HitTestInteractivity
									.isBackgroundOpaque(v))) {
						continue;
					}
					if (mustBeInteractive && !HitTestInteractivity.isInteractive(v)) {
						continue;
					}

					String ttid = null;
					String childParent = null;
					if (smartLocator) {
						// First asks whether v lies inside bestView's subtree, then whether
						// bestView lies inside v's, giving " child", " parent" or null; it is null
						// while bestView is unset.
						childParent = describeRelation(v, bestView, " child");
						if (childParent == null) {
							childParent = describeRelation(bestView, v, " parent");
						}
						// The id comes from the driver, falling back to the resource string for
						// the view's id, with an empty string meaning none.
						ttid = TouchTestDriver.getInstance().getTouchTestId(v);
						if (ttid == null) {
							ttid = TTR.getString("string", v.getId());
							if ("".equals(ttid)) {
								ttid = null;
							}
						}

						if (ttid == null && ignoredClasses.contains(v.getClass())) {
							continue; // skip this one, currently there is no way to discriminate between view with or without a 
							// ttid, if it is an ignored class here.
						}
						if (TTLog.s_debug) {
							TTLog.debug(
									"TTDecorViewHitTest: I have " + v + " at " + r + " "
											+
											(ttid != null ? " id=" + ttid : "") +
											(childParent != null ? " " + childParent : ""));
						}
					}

					// The first accepted view fills the hit record even if the scan continues, so
					// the HUD shows it unless a related id-bearing view takes over.
					if (bestView == null) {
						bestView = v;
						if (hitPoint == null) {
							hitPoint = new Point();
						}
						hitPoint.x = x;
						hitPoint.y = y;
						hitRect.set(r);
						hitView = bestView;
						hitFlags = flags;
						if (smartLocator) {
							if (ttid != null) {
								if (TTLog.s_debug) {
									TTLog.debug(
											"TTDecorViewHitTest: I have found with ttid : " + v +
													(ttid != null ? " id=" + ttid : "") +
													(childParent != null ? " " + childParent : ""));
								}
								ttidView = v;
							} else {
								continue; // Skip, for the moment.
							}
						}
					} else if (ttidView == null && ttid != null && childParent != null) {
						if (TTLog.s_debug) {
							TTLog.debug(
									"TTDecorViewHitTest: I have found parent/child with ttid : " + v +
											(ttid != null ? " id=" + ttid : "") +
											(childParent != null ? " " + childParent : ""));
						}
						// A later view that has an id and a relation to bestView takes over the
						// hit rect and view, while the hit point and flags stay from the first
						// match.
						ttidView = v;
						hitRect.set(r);
						hitView = v;
					} else {
						continue;
					}
					// Reached only once the result is final.
					break;
				}
			}
		}
		if (TTLog.s_debug) {
			TTLog.debug("TTDecorViewHitTest: get view at " + x + "," + y + " is " + hitView + " at " + hitRect);
		}
		if (hitView != null) {
			// Clears the highlight after 2000 ms and redraws the HUD.
			handler.postDelayed(new Runnable() {
				public void run() {
					hitView = null;
					hud.invalidate();
				}
			}, 2000);
		}
		// Views may only be invalidated on the UI thread, so the call is made directly there and
		// posted otherwise.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			hud.invalidate();
		} else {
			handler.post(new Runnable() {
				public void run() {
					hud.invalidate();
				}
			});
		}
		return ttidView != null ? ttidView : bestView;
	}

	/**
	 * Returns what when v1 is found anywhere under v2, searching v2's children depth-first;
	 * returns null when either is null, both are the same view, or v2 is not a group.
	 */
	private static String describeRelation(View v1, View v2, String what) {
		if (v1 == v2 || v1 == null || v2 == null) {
			return null;
		}
		if (v2 instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) v2;
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) == v1) {
					return what;
				} else if (parent.getChildAt(i) instanceof ViewGroup) {
					String t = describeRelation(v1, parent.getChildAt(i), what);
					if (t != null) {
						return t;
					}
				}
			}
		}
		return null;
	}

	/**
	 * clears the index of views
	 */
	public void clear() {
		// Called by the HUD on detach; the rects are not returned to the pool here.
		viewBounds.clear();
		views.clear();
		reversedBounds.clear();
		reversedViews.clear();
	}

	public Rect getHitRect() {
		return hitRect;
	}

	public View getHitView() {
		return hitView;
	}

	/**
	 * reindex the views
	 */
	void refresh() {
		// The new index is built outside the lock, so findViewAt keeps using the old one meanwhile
		// and only the swap is locked; the old lists become the spares for the next call.
		long t0 = System.currentTimeMillis();
		List<View> nviews = spareViews != null ? spareViews : new ArrayList<View>();
		List<Rect> nbounds = spareRects != null ? spareRects : new ArrayList<Rect>();
		nviews.clear();
		nbounds.clear();

		instrumentChildren(decorView, hud, nviews, nbounds, TTUtils.getBounds(decorView));

		synchronized (lock) {
			freeRects.addAll(viewBounds);
			spareViews = views;
			spareRects = viewBounds;
			views = nviews;
			viewBounds = nbounds;
			reversedViews = new ArrayList<View>(views);
			Collections.reverse(reversedViews);
			reversedBounds = new ArrayList<Rect>(viewBounds);
			Collections.reverse(reversedBounds);
		}
		long delay = System.currentTimeMillis() - t0;
		// Only refreshes slower than 50 ms are logged.
		if (delay > 50) {
			TTLog.debug("TTDecorViewHitTest: " + views.size() + " view(s) were refresed in " + delay + "msec");
		}
	}

	public View getDecorView() {
		return decorView;
	}

	public int getHitFlags() {
		return hitFlags;
	}

	public Point getHitPoint() {
		return hitPoint;
	}
}
