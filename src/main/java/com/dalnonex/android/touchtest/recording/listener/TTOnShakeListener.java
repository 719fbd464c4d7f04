/*
 * Shake callback that passes each detected shake to the recorder as a shake action.
 */
package com.dalnonex.android.touchtest.recording.listener;

import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTOnShakeListener implements OnShakeListener {

  @Override
  public void onShake() {
    TTRecorder.recordShake();
  }
}
