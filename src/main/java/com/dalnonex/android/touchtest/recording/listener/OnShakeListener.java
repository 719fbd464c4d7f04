/*
 * Callback contract for a detected shake; TTOnShakeListener implements it.
 */
package com.dalnonex.android.touchtest.recording.listener;

interface OnShakeListener {
  
  public void onShake();
  
}
