package com.dalnonex.android.touchtest.automation.elements;

import android.view.inputmethod.InputMethodManager;

import com.dalnonex.android.touchtest.TTActivityManager;

class TTNativeElementShowSoftInput implements Runnable {
	final TTNativeElementClosure4 focusTask;

	TTNativeElementShowSoftInput(final TTNativeElementClosure4 focusTask) {
		this.focusTask = focusTask;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) TTActivityManager
				.getInstance().getCurrentActivity().getActivity()
				.getSystemService("input_method");
		imm.showSoftInput(this.focusTask.element.view, 0);
	}
}
