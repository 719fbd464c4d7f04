package com.dalnonex.android.touchtest.automation.elements;

import com.dalnonex.android.touchtest.TouchTestDriver;

class TTNativeElementClosure4 implements Runnable {
		final TTNativeElement element;

		private final TouchTestDriver driver;

		TTNativeElementClosure4(final TTNativeElement element,
				TouchTestDriver driver) {
			this.element = element;
			this.driver = driver;
		}

		@Override
		public void run() {
			this.element.view.requestFocus();
			this.element.view.postDelayed(
					new TTNativeElementShowSoftInput(this), 200L);
			this.driver.setKeyboardOwner(this.element.view);
		}
	}
