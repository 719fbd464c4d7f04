/*
 * Wraps a SeekBar listener and forwards every callback. Progress changes on automated views reach
 * the wrapped listener with fromUser set to true. Recording happens once per drag, when tracking
 * stops, using the bar's final progress, so intermediate values are never recorded.
 */
package com.dalnonex.android.touchtest.recording.listener.view;

import android.widget.SeekBar;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public final class TTOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
  
  private SeekBar.OnSeekBarChangeListener innerListener;
  
  public TTOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
    this.innerListener = listener;
  }
  
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    
    // Check whether the change in value is a result of a knowable automated action.
    if (TTAutomation.isAutomatedView(seekBar)) {
      TTLog.log(
          "onProgressChanged() called by an internal \"setSlider\" action; " +
          "setting the \"fromUser\" parameter to true.");
      // Only the flag passed on is rewritten; the progress value is forwarded as received.
      fromUser = true;
    } else {
      TTLog.log("onProgressChanged() called by some other action (possibly programmatic).");
    }
    
    this.innerListener.onProgressChanged(seekBar, progress, fromUser);
  }
  
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    this.innerListener.onStartTrackingTouch(seekBar);
  }
  
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // The wrapped listener runs first, so any progress it sets in this callback is the value that
    // gets recorded.
    this.innerListener.onStopTrackingTouch(seekBar);
    
    if (TTRecorder.isRecording()) {
      TTLog.log("Recording \"setSlider\" action.");
      TTRecorder.recordSetSlider(seekBar, seekBar.getProgress());
    }
  }
}
