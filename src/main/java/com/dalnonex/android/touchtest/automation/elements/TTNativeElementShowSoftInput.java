/*
 * Shows the soft keyboard for the view held by the owning ShowKeyboardTask's element. It uses the
 * input method service looked up from the current activity and passes no flags.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.android.touchtest.TTActivityManager;

class TTNativeElementShowSoftInput implements Runnable {
	final ShowKeyboardTask focusTask;

	TTNativeElementShowSoftInput(final ShowKeyboardTask focusTask) {
		this.focusTask = focusTask;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) TTActivityManager
				.getInstance().getCurrentActivity().getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.focusTask.element.view, 0);
	}
}
