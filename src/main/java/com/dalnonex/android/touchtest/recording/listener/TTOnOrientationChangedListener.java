/*
 * Turns device rotation into recorded orientation-change actions. init builds one shared instance
 * on the application context, and getInstance returns it, or null before init is called. Each
 * callback ignores the raw angle and reads the display rotation instead. It maps that rotation to
 * a name and records a change only when the name differs from the previous one.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTOnOrientationChangedListener extends OrientationEventListener {
  
  private final String portraitOrientation = "portrait";
  private final String landscapeRightOrientation = "landscapeRight";
  private final String portraitUpsideDownOrientation = "portraitUpsideDown";
  private final String landscapeLeftOrientation = "landscapeLeft";
  
  /**
   * Null until the first callback, so the first rotation seen is only remembered and never
   * recorded.
   */
  private String lastOrientation = null;
  private Display display = null;
  private static TTOnOrientationChangedListener instance;
  

  
  private TTOnOrientationChangedListener(Context applicationContext) {
    
    super(applicationContext);
    
    WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
    this.display = windowManager.getDefaultDisplay();
  }
  
  
  
  /**
   * Creates the listener on the application context of the activity.
   */
  public static TTOnOrientationChangedListener init(Activity activity) {
    // Each call replaces the stored instance; OrientationEventListener delivers callbacks only
    // after enable() is called on it.
    instance = new TTOnOrientationChangedListener(activity.getApplicationContext());
    return instance;
  }
  
  public static TTOnOrientationChangedListener getInstance() {
    return instance;
  }

  @Override
  public void onOrientationChanged(int orientation) {
    
    synchronized (this) {
      
      String currentOrientation = null;
      
      // Uses the display rotation rather than the angle, so tilts that don't rotate the screen
      // give the same name and record nothing; any value outside the four cases leaves the name
      // null and is skipped.
      switch (display.getRotation()) {
        case Surface.ROTATION_0:
          currentOrientation = portraitOrientation;
          break;
        case Surface.ROTATION_90:
          currentOrientation = landscapeRightOrientation;
          break;
        case Surface.ROTATION_180:
          currentOrientation = portraitUpsideDownOrientation;
          break;
        case Surface.ROTATION_270:
          currentOrientation = landscapeLeftOrientation;
          break;
      }
      
      if (currentOrientation != null) {
        // Example: moving from ROTATION_0 to ROTATION_90 records portrait to landscapeRight, and
        // later callbacks at ROTATION_90 record nothing.
        if (lastOrientation != null && !lastOrientation.equals(currentOrientation)) {
          TTRecorder.recordOrientationChange(lastOrientation, currentOrientation);
        }
        
        lastOrientation = currentOrientation;
      }
    }
  }
}
