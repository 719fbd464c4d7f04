/*
 * Contract for task handlers: configured from session attributes, they run named tasks into result
 * maps and handle termination.
 */
package com.dalnonex.android.touchtest.taskhandler;

import java.util.Map;

public interface TTTaskHandler
{
  Map<String, Object> handleTask(String taskName, Task task);
  
  void handleTerminate();

  void initWithSessionAttributes(String sessionAttributes);
}
