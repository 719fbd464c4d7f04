/*
 * Detects whether a touch gesture actually scrolled a scrollable view, and records the final
 * scroll position once movement stops. beforeOnTouchEvent runs on each touch event: on ACTION_DOWN
 * it finds the first scroll view, scrolling text view, web view or gallery under the finger and
 * snapshots its state, and on ACTION_MOVE it wakes a background watcher thread. While a snapshot
 * exists the watcher calls updateScrollState every 500 ms, and otherwise it blocks on the lock.
 * Both threads share currentScrollData and lastAction, and a snapshot is cleared once a scroll is
 * recorded or the finger lifts without movement.
 */
package com.dalnonex.android.touchtest.recording;

import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorCondition;

public class TTScrollableViewHelper {
	/**
	 * The watcher waits on this monitor while there is no snapshot, and only an ACTION_MOVE over a
	 * scrollable view notifies it.
	 */
	Object lock = new Object(); // lock used to pause the watcher thread
	/**
	 * Action of the latest event seen by beforeOnTouchEvent; the watcher reads it to drop a
	 * snapshot whose view never moved once the finger is up.
	 */
	private int lastAction;
	/**
	 * A scroll is recorded only after the position stays equal across two consecutive polls at
	 * this interval.
	 */
	public static final long c_sleepTime = 500L; // 500 ms sleep time
	/**
	 * View found at the last ACTION_DOWN, kept for the later events of the same gesture, which do
	 * not search again.
	 */
	private View touchedView;
	/**
	 * Snapshot under watch, or null when idle; setting it to null sends the watcher back to
	 * waiting.
	 */
	TTViewScrollingData currentScrollData = null;

	/**
	 * The watcher thread is started here, so it exists from the first getInstance call on.
	 */
	private TTScrollableViewHelper() {
		startWatcherThread();
	}

	/**
	 * Static class to merge TTScrollableViewHelper to 1 instance.
	 */
	private static class Singleton {
		/**
		 * Built by the JVM when getInstance first touches the holder class, so exactly one helper
		 * and one watcher thread are created even under concurrent calls.
		 */
		private static final TTScrollableViewHelper instance = new TTScrollableViewHelper();
	}

	/**
	 * Get instance of TTScrollableViewHelper class
	 * 
	 * @return This method always return same instance of TTScrollableViewHelper
	 */
	public static TTScrollableViewHelper getInstance() {
		return Singleton.instance;
	}
	
	/**
	 * currentScrollY and galleryPosition follow the latest observed value, while
	 * lastRecordedScrollY and initialGalleryPosition keep the value from ACTION_DOWN, which lets
	 * updateScrollState tell real movement from none.
	 */
	static class TTViewScrollingData {
		int currentScrollY;
		int lastRecordedScrollY;
		View view;
		int galleryPosition;
		int initialGalleryPosition;

		public TTViewScrollingData(View view) {
			this.view = view;
			this.currentScrollY = view.getScrollY();
			this.lastRecordedScrollY = view.getScrollY();
			if (view instanceof Gallery) {
				Gallery g = ((Gallery) view);
				galleryPosition = g.getSelectedItemPosition();
				initialGalleryPosition = g.getSelectedItemPosition();
			}
		}

	}

	/**
	 * Decides one poll by comparing the stored value with the view's current one (selected
	 * position for a Gallery, scrollY otherwise). Example: a snapshot taken at scrollY 100 sees
	 * 250 on the first poll, stores it and keeps polling; the next poll still sees 250, which
	 * differs from 100, so the scroll is recorded at 250 and the snapshot cleared. If it still saw
	 * 100 and the last action was ACTION_UP, the snapshot would be dropped unrecorded.
	 */
	final void updateScrollState() {
		if (currentScrollData == null) {
			TTLog.log("TTScrollableViewHelper s_currentTouchedView is null, it should go on hold");
			return;
		}
		if (currentScrollData.view instanceof Gallery) {
			Gallery gallery = (Gallery) currentScrollData.view;
			// Recorded only when the position is stable since the previous poll and differs from
			// where the gesture began, e.g. start 3, then 5, then 5 again gives recordScroll with
			// 5.
			if (currentScrollData.galleryPosition == gallery.getSelectedItemPosition()
					&& currentScrollData.galleryPosition != currentScrollData.initialGalleryPosition) {
				TTLog.log("TTScrollableViewHelper record a scroll, gallery position is "
						+ currentScrollData.galleryPosition);

				currentScrollData.lastRecordedScrollY = currentScrollData.currentScrollY;
				TTRecorder.recordScroll(currentScrollData.view, currentScrollData.galleryPosition);
				currentScrollData = null;
			} else {
				if (currentScrollData.galleryPosition != gallery.getSelectedItemPosition()) {
					TTLog.log("TTScrollableViewHelper it is still scrolling on " + currentScrollData.view);
					currentScrollData.galleryPosition = gallery.getSelectedItemPosition();
				} else {
					// With no change and the finger still down, the snapshot is kept because
					// scrolling may yet begin.
					if (lastAction == MotionEvent.ACTION_UP) {
						TTLog.log("TTScrollableViewHelper there was no actual scrolling on "
								+ currentScrollData.view);
						currentScrollData = null;
					}
				}
			}
		} else {
			if (currentScrollData.currentScrollY == currentScrollData.view.getScrollY()
					&& currentScrollData.currentScrollY != currentScrollData.lastRecordedScrollY) { // ended scrolling

				// Every pass that sees movement, or its end, also calls
				// invalidatePrecisionRecording on the gesture recorder.
				TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();

				// off only feeds the log; it is start minus end, e.g. 100 − 250 = −150.
				float off = currentScrollData.lastRecordedScrollY - currentScrollData.currentScrollY;
				TTLog.log("TTScrollableViewHelper record a scroll, offset is " + off + " absolute is"
						+ currentScrollData.view.getScrollY());
				currentScrollData.lastRecordedScrollY = currentScrollData.currentScrollY;
				TTRecorder.recordScroll(currentScrollData.view, currentScrollData.view.getScrollY());
				currentScrollData = null;
			} else {
				if (currentScrollData.currentScrollY != currentScrollData.view.getScrollY()) {
					TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();

					TTLog.log("TTScrollableViewHelper it is still scrolling on " + currentScrollData.view);
					currentScrollData.currentScrollY = currentScrollData.view.getScrollY();
				} else {
					if (lastAction == MotionEvent.ACTION_UP) {
						TTLog.log("TTScrollableViewHelper there was no actual scrolling on "
								+ currentScrollData.view);
						currentScrollData = null;
					}
				}
			}
		}
	}

	private void startWatcherThread() {
		TTLog.log("TTScrollableViewHelper starting...");
		// The loop never ends; an InterruptedException is only logged and polling continues.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					updateScrollState();

					try {
						// Checked after the update, so a snapshot cleared in this pass sends the
						// thread straight to waiting.
						if (currentScrollData == null) {
							synchronized (lock) {
								TTLog.log("TTScrollableViewHelper on hold");
								lock.wait(); // pause
								TTLog.log("TTScrollableViewHelper resuming");
							}
						} else {
							TTLog.log("TTScrollableViewHelper running");
							Thread.sleep(c_sleepTime);
						}
					} catch (InterruptedException e) {
						TTLog.log("TTScrollableViewHelper : InterruptedException", e);
					}
				}
			}
		}, "TTThread-1").start();
	}

	/**
	 * Analyze touched view and watch it to see if it was scrollable if view was scrollable then record it later when stop scrolling
	 * touched view
	 * 
	 * @param event - MotionEvent object
	 */
	@SuppressWarnings("deprecation")
	public void beforeOnTouchEvent(MotionEvent event) {
		// Events are ignored unless the recorder is active.
		if (!TTRecorder.isRecording()) {
			return;
		}

		if (event == null) {
			return;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchedView = null;
			// The search runs only on ACTION_DOWN, using raw screen coordinates; the condition
			// accepts scroll views, text views whose movement method is a ScrollingMovementMethod,
			// web views and galleries.
			touchedView = TTTouchLocator.findFirstViewAt(event.getRawX(), event.getRawY(), new TTTouchLocatorCondition() {

				@Override
				public boolean accept(View v) {
					boolean scrollableTextView = false;
					if (v instanceof TextView) {
						TextView tv = ((TextView) v);
						scrollableTextView = tv.getMovementMethod() instanceof ScrollingMovementMethod;
					}
					if (v instanceof ScrollView // ScrollView & HorizontalScrollView
							|| scrollableTextView
							|| v instanceof WebView || v instanceof Gallery) {
						return true;
					}
					return false;
				}
			});
		}

		if (touchedView != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A fresh snapshot replaces any earlier one, but the watcher is not woken here, so
				// watching starts with the first ACTION_MOVE.
				currentScrollData = new TTViewScrollingData(touchedView);
				TTLog.log("TTScrollableViewHelper this view can scroll : " + currentScrollData.view);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				synchronized (lock) {
					lock.notify();
				}
			}
		} else {
			TTLog.log("TTScrollableViewHelper, no scrollable view detected");
		}

		// Stored last, so the watcher sees the new action only after this event has been handled.
		lastAction = event.getAction();
	}

}
