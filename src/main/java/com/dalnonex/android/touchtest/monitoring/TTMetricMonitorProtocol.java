package com.dalnonex.android.touchtest.monitoring;

public abstract interface TTMetricMonitorProtocol
{
  public abstract String getMetricData();
}
