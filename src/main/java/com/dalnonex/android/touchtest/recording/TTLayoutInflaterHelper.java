package com.dalnonex.android.touchtest.recording;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;

/**
 * The class is used to advice the LayoutInflater.inflate class in order to add TTRecorder listeners to the Views
 *
 */
public final class TTLayoutInflaterHelper {
  /**
   *
   * @Advice After LayoutInflater.inflate()
   * @param layoutInflater
   * @param resource
   * @param view
   * @param root
   */
  public void afterInflate(LayoutInflater layoutInflater, int resource, View view, ViewGroup root){
    // The layout id is resolved to a name only for this log line.
    TTLog.log("After LayoutInflater.inflate(resource=" + TTR.getString("layout", resource) + ", view=" + view + ", root=" + root + ")");
    // Listeners are injected into the inflated view whether or not recording is active.
    TTRecorder.getInstance().injectAppropriateListeners(view);
  }
}
