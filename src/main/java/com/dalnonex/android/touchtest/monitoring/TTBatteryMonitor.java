/*
 * Reports battery charge as a percentage by reading the sticky battery-change broadcast through
 * the cached activity.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dalnonex.android.touchtest.TouchTestCache;

public class TTBatteryMonitor
  extends TTMetricMonitorBase
{
  private Intent batteryIntent = null;
  
  public TTBatteryMonitor(double sampleRate)
  {
    super(sampleRate);
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // A null receiver only returns the last sticky broadcast; nothing is registered, so nothing
    // needs unregistering.
    batteryIntent = TouchTestCache.getInstance().getActivity().registerReceiver(null, filter);
  }
  
  public String getMetricData()
  {
    // Refetched on each call, so the reading is current rather than the constructor's snapshot.
    batteryIntent = TouchTestCache.getInstance().getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // The float cast makes the division fractional: level 45 of scale 100 gives "45.0".
    return String.valueOf((float) batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100.0F);
  }
}
