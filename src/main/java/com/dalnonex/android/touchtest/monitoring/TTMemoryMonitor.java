/*
 * Reports used memory as the device total, read once when the monitor is built, minus the memory
 * that ActivityManager currently reports as available.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.app.ActivityManager;
import android.content.Context;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TouchTestCache;

public class TTMemoryMonitor
  extends TTMetricMonitorBase
{
  private long totalMemory = TTDevice.deviceMemorySize();
  
  public TTMemoryMonitor(double sampleRate)
  {
    super(sampleRate);
  }
  
  public String getMetricData()
  {
    // totalMemory is multiplied by 1024 before availMem, in bytes, is subtracted. For example,
    // 2,000,000 becomes 2,048,000,000, and subtracting 548,000,000 available gives "1500000000".
    return String.valueOf(totalMemory * 1024L - getAvailableMemory());
  }
  
  private long getAvailableMemory()
  {
    ActivityManager activityManager = (ActivityManager)TouchTestCache.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo.availMem;
  }
}
