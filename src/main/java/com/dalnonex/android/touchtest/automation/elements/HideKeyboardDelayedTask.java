/*
 * Runnable that hides the soft keyboard attached to the window of a keyboard task element's view,
 * getting the input method service from the driver's current activity.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.android.touchtest.TouchTestDriver;

class HideKeyboardDelayedTask implements Runnable {
  final HideKeyboardTask task;
  private final TouchTestDriver touchTestDriver;

  HideKeyboardDelayedTask(HideKeyboardTask task, TouchTestDriver touchTestDriver) {
    this.task = task;
    this.touchTestDriver = touchTestDriver;
  }

  // Hides the soft keyboard from the element's window
  public void run() {
    InputMethodManager imm = (InputMethodManager)touchTestDriver.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(this.task.element.view.getWindowToken(), 0);
  }
}
