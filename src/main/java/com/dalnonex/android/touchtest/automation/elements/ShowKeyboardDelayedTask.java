/*
 * Runnable that asks the input method service, taken from the driver's current activity, to show
 * the soft keyboard for the view of a keyboard task's element.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.android.touchtest.TouchTestDriver;

class ShowKeyboardDelayedTask implements Runnable {
	final ShowKeyboardTask task;
	private final TouchTestDriver touchTestDriver;

	ShowKeyboardDelayedTask(ShowKeyboardTask task, TouchTestDriver touchTestDriver) {
		this.task = task;
		this.touchTestDriver = touchTestDriver;
	}

	// Shows the soft keyboard for the element's view
	public void run() {
		InputMethodManager imm = (InputMethodManager)touchTestDriver.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.task.element.view, 0);
	}
}
