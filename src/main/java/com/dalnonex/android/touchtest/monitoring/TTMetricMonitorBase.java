package com.dalnonex.android.touchtest.monitoring;

public class TTMetricMonitorBase
  implements TTMetricMonitorProtocol
{
  protected double sampleRate;
  protected long startTime;
  
  public TTMetricMonitorBase(double rate)
  {
    sampleRate = rate;
    startTime = System.currentTimeMillis();
  }
  
  public String getMetricData()
  {
    return "";
  }
}
