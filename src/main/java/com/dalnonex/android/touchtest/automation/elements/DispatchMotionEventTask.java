/*
 * Replays one stored MotionEvent through the current activity's dispatchTouchEvent, so it follows
 * the activity's normal touch routing rather than going straight to the element's view. For
 * ACTION_DOWN events only, it logs the current activity, the element view's touch-mode, focus and
 * visibility state, and the raw screen coordinates. It also notes when no view handled the event.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.MotionEvent;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;

/**
 * Dispatches a recorded MotionEvent to the current activity and logs it.
 */
class DispatchMotionEventTask implements Runnable {
		/**
		 * Used only for the ACTION_DOWN log; the event is never sent to this element directly.
		 */
		final TTNativeElement element;

		private final MotionEvent event;

		DispatchMotionEventTask(final TTNativeElement element,
				MotionEvent event) {
			this.element = element;
			this.event = event;
		}

		@Override
		public void run() {
			TTLog.log("Playing back MotionEvent: " + this.event);
			boolean handled = TTActivityManager.getInstance()
					.getCurrentActivity().getActivity()
					.dispatchTouchEvent(this.event);
			if (this.event.getAction() == MotionEvent.ACTION_DOWN) {
				TTLog.log("Toucher: using context : "
						+ TTActivityManager.getInstance().getCurrentActivity());
				TTLog.log("Toucher: touch on " + this.element.view + "("
						+ this.element.getView().isInTouchMode()
						+ " " + this.element.getView().isFocusableInTouchMode()
						+ " " + this.element.getView().isShown()
						+ " " + this.element.getView().isShown()
						+ " " + this.element.getView()
								.getVisibility() + ")" + " at "
						+ this.event.getRawX() + ","
						+ this.event.getRawY());
				if (!handled) {
					TTLog.log("Toucher:   > non handled");
				}
			}
		}
	}
