/*
 * Wraps a view's key listener so that releasing Enter is recorded as a keyboardReturn action with
 * an empty locator. The event is then passed to the wrapped listener, if there is one.
 */
package com.dalnonex.android.touchtest.recording.listener.view;

import android.view.KeyEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTOnKeyListener implements View.OnKeyListener {
  
  private View.OnKeyListener innerListener;
  
  public TTOnKeyListener(View.OnKeyListener keyListener) {
    
    // An existing TTOnKeyListener is dropped rather than wrapped, which leaves innerListener null,
    // so this wrapper only records and returns false.
    if (!(keyListener instanceof TTOnKeyListener)) {
      innerListener = keyListener;
    }
  }
  
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
      // Record the action.
      TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction("keyboardReturn").setLocator("").build();
      TTLog.log("Recorded action: " + recordedAction.toString());
      TTRecorder.addRecordedAction(null, recordedAction);
    }
    
    if (this.innerListener != null) {
      return innerListener.onKey(v, keyCode, event);
    }
    
    // Without a wrapped listener the key is reported as unhandled, so the view's default key
    // processing continues.
    return false;
  }
}
