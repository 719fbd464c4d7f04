/*
 * Base for listeners that hold a replaceable reference to the view they watch; TTTextWatcher
 * narrows getView to EditText.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.view.View;

public class TTAbstractListener {
  
  protected View view;
  
  public TTAbstractListener(View view) {
    this.view = view;
  }
  
  public View getView() {
    return view;
  }
  
  public void setView(View view) {
    this.view = view;
  }
}
