/*
 * Wraps a RatingBar listener. While recording, user changes are recorded as setSlider and
 * forwarded unchanged. When not recording, changes on views the automation layer marks as
 * automated are forwarded with fromUser forced to true, so the app treats replayed ratings like
 * user input.
 */
package com.dalnonex.android.touchtest.recording.listener.view;

import android.widget.RatingBar;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public final class TTOnRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {

  private RatingBar.OnRatingBarChangeListener innerListener;
  
  public TTOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener) {
    this.innerListener = listener;
  }
  
  @Override
  public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    if (TTRecorder.isRecording()) {
      // Fail safe -- only record the rating the user has set.
      if (fromUser) {
        TTLog.log("Recording \"setSlider\" action.");
        // The cast truncates: a rating of 3.5 is recorded as 3.
        TTRecorder.recordSetSlider(ratingBar, (int)ratingBar.getRating());
      }
      this.innerListener.onRatingChanged(ratingBar, rating, fromUser);
    } else {
      // Check whether the change in value is a result of a knowable automated action.
      if (TTAutomation.isAutomatedView(ratingBar)) {
        TTLog.log(
            "onRatingChanged() called by an internal \"setSlider\" action; " +
            "setting the \"fromUser\" parameter to true.");
        // Only the local flag changes; the rating itself is passed through as received.
        fromUser = true;
      } else {
        TTLog.log("onRatingChanged() called by some other action (possibly programmatic).");
      }
      
      this.innerListener.onRatingChanged(ratingBar, rating, fromUser);
    }
  }
}
