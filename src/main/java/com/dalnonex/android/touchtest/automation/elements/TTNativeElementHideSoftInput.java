package com.dalnonex.android.touchtest.automation.elements;

import android.view.inputmethod.InputMethodManager;

import com.dalnonex.android.touchtest.TTActivityManager;

class TTNativeElementHideSoftInput implements Runnable {
	final TTNativeElementClosure5 focusTask;

	TTNativeElementHideSoftInput(final TTNativeElementClosure5 focusTask) {
		this.focusTask = focusTask;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) TTActivityManager
				.getInstance().getCurrentActivity().getActivity()
				.getSystemService("input_method");
		imm.hideSoftInputFromWindow(this.focusTask.element.view.getWindowToken(), 0);
	}
}
