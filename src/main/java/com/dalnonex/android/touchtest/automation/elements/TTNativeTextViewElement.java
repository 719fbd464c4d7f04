/*
 * Wraps a TextView for automation; getText converts the view's CharSequence with toString, so
 * styling spans are dropped.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.TextView;

public class TTNativeTextViewElement
    extends TTNativeElement
{
  protected TTNativeTextViewElement(TextView view, boolean mainWindowChild)
  {
    super(view, mainWindowChild);
  }
  
  public String getText()
  {
    return ((TextView)getView()).getText().toString();
  }
}
