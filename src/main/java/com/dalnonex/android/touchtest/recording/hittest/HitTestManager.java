/*
 * Owns one DecorViewHitTest per decor view and routes hit-test queries to it. decorViewChanged
 * selects or creates the tester for the new decor view. A thread started once by start posts a
 * refresh of the current tester to its decor view every 250 ms, while that view is shown and
 * refreshing is not paused. findViewAt pauses refreshing until resume is called, while the other
 * two lookups refresh on the calling thread before searching.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the {@link HitTestHud} instances for each {@link DecorView}
 * 
 */
public class HitTestManager implements DecorViewListener {
	private static final long LOOP_INTERVAL = 250;
	private static final HitTestManager instance = new HitTestManager();
	protected static final long DEFAULT_DELAY = 0L;
	/**
	 * Keyed by decor view; entries are never removed.
	 */
	private Map<View, DecorViewHitTest> hitTesters = new HashMap();
	private volatile Thread thread;
	DecorViewHitTest currentTester;
	volatile boolean paused;
	/**
	 * Distinct bits, so flags combine with |, e.g. INTERACTIVE | SMART is 0x0C.
	 */
	final static int FLAG_VISIBLE = 0x02;
	final static int FLAG_INTERACTIVE = 0x04;
	final static int FLAG_SMART = 0x08;

	/**
	 * Start hit testing features
	 */
	public void start() {
		// Double-checked start: the volatile field and the lock on this ensure only one loop
		// thread is started.
		if (thread == null) {
			synchronized (this) {
				if (thread == null) {
					startThread();
				}
			}
		}
	}

	public static HitTestManager getInstance() {
		return instance;
	}

	private void startThread() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (TTLog.s_debug) {
					TTLog.debug("TTHitTest: started");
				}
				while (true) {
					if (currentTester != null && currentTester.getDecorView() != null && currentTester
							.getDecorView().isShown()) {
						if (!paused) {
							// the views' positions are read on the UI thread, which moves them
							final DecorViewHitTest tester = currentTester;
							tester.getDecorView().post(new Runnable() {
								@Override
								public void run() {
									tester.refresh();
								}
							});
						}
					}
					try {
						Thread.sleep(LOOP_INTERVAL);
					} catch (InterruptedException ignore) {
					}
				}
			}
		}, "TTHitTestThread");
		thread.start();
	}

	/**
	 * find a view at X,Y coordinates
	 * 
	 * @param decorView
	 * @param event
	 * @return the matching view, or null
	 */
	public View findViewAt(View decorView, MotionEvent event) {
		// Set before the lookup, even when no tester exists, so refreshing stays stopped until
		// resume.
		paused = true;
		DecorViewHitTest hitTester = hitTesters.get(decorView);
		if (hitTester == null) {
			return null;
		}
		int flags = 0;
		// Titanium apps add smart id-based matching on top of interactivity.
		if (TouchTestDriver.isTitaniumApp()) {
			flags = FLAG_INTERACTIVE | FLAG_SMART;
		} else {
			flags = FLAG_INTERACTIVE;
		}
		return hitTester.findViewAt((int) event.getX(), (int) event.getY(), flags);
	}

	public View findVisibleViewAt(View decorView, int x, int y) {
		DecorViewHitTest hitTester = hitTesters.get(decorView);
		if (hitTester == null) {
			return null;
		} else {
			// The refresh runs on the caller's thread before the search.
			hitTester.refresh();
			return hitTester.findViewAt(x, y, FLAG_VISIBLE);
		}
	}

	public View findTitaniumViewAt(View decorView, int x, int y) {
		DecorViewHitTest hitTester = hitTesters.get(decorView);
		if (hitTester == null) {
			return null;
		} else {
			hitTester.refresh();
			return hitTester.findViewAt(x, y, FLAG_INTERACTIVE | FLAG_SMART);
		}
	}

	/**
	 * event generated when {@link DecorView} changes
	 * 
	 * @param decorView
	 */
	@Override
	public void decorViewChanged(View decorView) {
		if (TTLog.s_debug) {
			TTLog.debug("TTHitTest: decorViewChanged to " + decorView);
		}
		currentTester = hitTesters.get(decorView);
		if (currentTester == null) {
			// A new tester instruments the decor view and adds its HUD at once.
			currentTester = new DecorViewHitTest(decorView);
			hitTesters.put(decorView, currentTester);
		}
	}

	public void resume() {
		paused = false;
	}
}
