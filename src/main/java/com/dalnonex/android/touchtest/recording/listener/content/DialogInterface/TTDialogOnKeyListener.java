/*
 * Wraps a dialog's key listener so that releasing the back key is recorded as a back action with
 * an empty locator. The event then goes to the wrapped listener, whose return value decides
 * whether the event is consumed.
 */
package com.dalnonex.android.touchtest.recording.listener.content.DialogInterface;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTDialogOnKeyListener implements DialogInterface.OnKeyListener {

  private DialogInterface.OnKeyListener innerListener;
  
  public TTDialogOnKeyListener(DialogInterface.OnKeyListener keyListener) {
    this.innerListener = keyListener;
  }
  
  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Only ACTION_UP is matched, so one press and release records a single back action, not two.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      // Record the action.
      TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction("back").setLocator("").build();
      TTLog.log("Recorded action: " + recordedAction.toString());
      TTRecorder.addRecordedAction(null, recordedAction);
    }
    
    if (this.innerListener != null) {
      return innerListener.onKey(dialog, keyCode, event);
    }
    
    // With no wrapped listener, the event is reported as unhandled and the dialog's default key
    // handling proceeds.
    return false;
  }

}
