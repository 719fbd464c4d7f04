/*
 * Gallery element whose scroll takes an absolute item position as text. It selects that position
 * with animation on the main thread, then polls on the calling thread until the gallery reports
 * the same position.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.Gallery;

import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;

public class TTNativeGalleryElement extends TTNativeElement {
	public TTNativeGalleryElement(Gallery gallery, boolean mainWindowChild) {
		super(gallery, mainWindowChild);
	}

	@Override
	public void scroll(final String byOffset) throws Exception {
		final Gallery gallery = (Gallery) super.getView();
		// Non-numeric text throws NumberFormatException here, before anything is posted to the
		// main thread.
		final int position = Integer.parseInt(byOffset);

		this.runOnMainThread(new Runnable() {
			public void run() {
				TTAppActionStatus.setAppActionCompletionStatus(false);
				gallery.setSelection(position, true);
			}
		});

		long start = System.currentTimeMillis();
		// Checks every 100 ms; once the automation wait timeout is reached it throws instead of
		// marking the action complete.
		while (gallery.getSelectedItemPosition() != position) {
			if (System.currentTimeMillis() - start >= TTAutomationTaskHandler.getWaitTimeout()) {
				throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
			}
			Thread.sleep(100);
		}

		TTAppActionStatus.setAppActionCompletionStatus(true);
	}
}
