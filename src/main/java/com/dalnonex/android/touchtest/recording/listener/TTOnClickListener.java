/*
 * Wraps an app's click listener so each click is first recorded as a tap and then forwarded to the
 * wrapped listener, if there is one.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public final class TTOnClickListener implements View.OnClickListener {
  
  private View.OnClickListener innerListener;
  
  public TTOnClickListener(View.OnClickListener listener) {
    this.plug(listener);
  }
  
  private void plug(View.OnClickListener listener) {
    
    // Passing in an existing wrapper unwraps it, so wrappers never nest and a click is not
    // recorded twice.
    if (listener instanceof TTOnClickListener) {
      this.innerListener = ((TTOnClickListener)listener).innerListener;
    } else {
      this.innerListener = listener;
    }
    
    TTLog.log("TTOnClickListener(" + innerListener + ") plugged");
  }

  @Override
  public void onClick(View v) {
    // Recording comes before the app's handler, so the tap is logged even if that handler throws.
    TTRecorder.recordTapWithOptions(v, null);
    
    if (this.innerListener != null) {
      this.innerListener.onClick(v);
    }
  }
}
