/*
 * Wraps a SeekBar as an automation element: getValue reports its progress, and setSlider sets the
 * progress on the main thread while the bar is registered as automated.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.SeekBar;

import com.dalnonex.android.touchtest.automation.TTAutomation;

public class TTNativeSeekBarElement
    extends TTNativeElement
{
  protected TTNativeSeekBarElement(SeekBar seekBar, boolean mainWindowChild)
  {
    super(seekBar, mainWindowChild);
  }
  
  public String getValue()
  {
    // Progress 37 is returned as "37".
    return Integer.toString(((SeekBar)getView()).getProgress());
  }
  
  public void setSlider(final String value)
    throws Exception
  {
    // The value must be a decimal integer such as "42". The bar leaves the automated set in the
    // finally block, even if the update throws.
    final SeekBar seekBar = (SeekBar)getView();
    TTAutomation.addAutomatedView(seekBar);
    try
    {
      runOnMainThread(new Runnable()
      {
        public void run()
        {
          seekBar.setProgress(Integer.parseInt(value));
        }
      });
      return;
    }
    finally
    {
      TTAutomation.removeAutomatedView(seekBar);
    }
  }
}
