/*
 * Holds a monitor's sample rate and creation time for subclasses; its own getMetricData returns an
 * empty string.
 */
package com.dalnonex.android.touchtest.monitoring;

public class TTMetricMonitorBase
  implements TTMetricMonitorProtocol
{
  protected double sampleRate;
  protected long lastSampleTime;
  
  public TTMetricMonitorBase(double rate)
  {
    sampleRate = rate;
    // Starts at construction in epoch milliseconds; this class never updates it.
    lastSampleTime = System.currentTimeMillis();
  }
  
  public String getMetricData()
  {
    return "";
  }
}
