package com.dalnonex.android.touchtest.monitoring;

import android.content.Intent;
import android.content.IntentFilter;

import com.dalnonex.android.touchtest.TouchTestCache;

public class TTBatteryMonitor
  extends TTMetricMonitorBase
{
  private Intent batteryIntent = null;
  
  public TTBatteryMonitor(double sampleRate)
  {
    super(sampleRate);
    IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
    batteryIntent = TouchTestCache.getInstance().getActivity().registerReceiver(null, filter);
  }
  
  public String getMetricData()
  {
    batteryIntent = TouchTestCache.getInstance().getActivity().registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    return String.valueOf((float) batteryIntent.getIntExtra("level", -1) / batteryIntent.getIntExtra("scale", -1) * 100.0F);
  }
}
