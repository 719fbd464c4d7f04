package com.dalnonex.android.touchtest.taskhandler;

import java.util.Map;

public abstract interface TTTaskHandler
{
  public abstract Map<String, Object> handleTask(String paramString, Task paramTask);
  
  public abstract void handleTerminate();

  public abstract void initWithSessionAttributes(String paramString);
}
