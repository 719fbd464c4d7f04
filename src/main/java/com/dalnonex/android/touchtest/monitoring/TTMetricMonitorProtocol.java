/*
 * Declares getMetricData, through which monitors report one reading as text.
 */
package com.dalnonex.android.touchtest.monitoring;

public interface TTMetricMonitorProtocol
{
  String getMetricData();
}
