/*
 * Supplies default English texts for driver exception keys as a ListResourceBundle. Each key is
 * prefixed with TouchTestDriverException and names one failure, and {0} marks where a detail such
 * as the locator or command is inserted.
 */
package com.dalnonex.android.touchtest.messages;

import java.util.ListResourceBundle;

public class TouchTestExceptionMessages
  extends ListResourceBundle
{
  /**
   * Each row pairs a key with its text. ListResourceBundle builds its lookup table from these rows
   * on first use and rejects a null key or value with NullPointerException.
   */
  private static final Object[][] CONTENTS = { { "TouchTestDriverException.InvalidMotionEventJSON", "Invalid motion event JSON." }, { "TouchTestDriverException.JSONSerializationFailure", "JSON serialization failure. {0}" }, { "TouchTestDriverException.ElementNotFound", "The locator \"{0}\" did not match any elements." }, { "TouchTestDriverException.ElementNotVisible", "The element located by \"{0}\" is not visible, not accessible or not enabled." }, { "TouchTestDriverException.InvalidLocator", "The locator \"{0}\" is invalid." }, { "TouchTestDriverException.CommandNotSupported", "The command \"{0}\" is not supported." }, { "TouchTestDriverException.CommandNotRecognized", "The command \"{0}\" is not recognized." }, { "TouchTestDriverException.WebViewNotFound", "WebView is not found." }, { "TouchTestDriverException.AutomationWebElementNotReady", "The locator \"{0}\" did not match a visible web element." }, { "TouchTestDriverException.AutomationWaitTimeExceeded", "The wait \"{0}\" timed out." }, { "TouchTestDriverException.WebViewNotLoaded", "The web page is not loaded." }, { "TouchTestDriverException.InvalidFrameLocator", "Invalid frame locator \"{0}\" did not match frame={{x,y},{w,h}}." }, { "TouchTestDriverException.ErrorInjectingInputEvent", "Error injecting event, please contact Example Support." }, { "TouchTestDriverException.CannotCaptureScreenshot", "Cannot capture screenshot : {0}" } };
  
  protected Object[][] getContents()
  {
    // The same array is returned on every call, not a copy.
    return CONTENTS;
  }
}
