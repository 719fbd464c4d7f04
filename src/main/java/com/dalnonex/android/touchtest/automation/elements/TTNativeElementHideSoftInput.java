/*
 * Hides the soft keyboard using the input method service of the current activity. It passes the
 * window token of the view held by the owning HideKeyboardTask's element, with no flags.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.android.touchtest.TTActivityManager;

class TTNativeElementHideSoftInput implements Runnable {
	final HideKeyboardTask focusTask;

	TTNativeElementHideSoftInput(final HideKeyboardTask focusTask) {
		this.focusTask = focusTask;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) TTActivityManager
				.getInstance().getCurrentActivity().getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.focusTask.element.view.getWindowToken(), 0);
	}
}
