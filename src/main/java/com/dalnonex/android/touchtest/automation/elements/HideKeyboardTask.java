/*
 * Focuses the element's view and posts a request to hide the soft keyboard 200 ms later on that
 * view's queue. It clears the driver's keyboard owner immediately, before the hide has actually
 * run.
 */
package com.dalnonex.android.touchtest.automation.elements;

import com.dalnonex.android.touchtest.TouchTestDriver;

class HideKeyboardTask implements Runnable {
		final TTNativeElement element;

		private final TouchTestDriver driver;

		HideKeyboardTask(final TTNativeElement element,
				TouchTestDriver driver) {
			this.element = element;
			this.driver = driver;
		}

		@Override
		public void run() {
			this.element.view.requestFocus();
			this.element.view.postDelayed(
					new TTNativeElementHideSoftInput(this), 200L);
			this.driver.setKeyboardOwner(null);
		}
	}
