/*
 * Rating bar element that reports its rating as text and sets it from text on the main thread.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.RatingBar;

import com.dalnonex.android.touchtest.automation.TTAutomation;

public class TTNativeRatingBarElement extends TTNativeElement {
  protected TTNativeRatingBarElement(RatingBar ratingBar, boolean mainWindowChild) {
    super(ratingBar, mainWindowChild);
  }

  @Override
  public String getValue() {
    RatingBar ratingBar = (RatingBar) getView();

    return Float.toString(ratingBar.getRating());
  }

  @Override
  public void setSlider(final String stringValue) throws Exception {
    final RatingBar ratingBar = (RatingBar) getView();

    // The view is registered as automated while its rating is set, and the finally block
    // unregisters it even if posting the update throws.
    TTAutomation.addAutomatedView(ratingBar);
    try {
      this.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          ratingBar.setRating(Float.parseFloat(stringValue));
        }
      });
    } finally {
      TTAutomation.removeAutomatedView(ratingBar);
    }
  }
}
