/*
 * Reports CPU load as a percentage from two readings of the aggregate line of /proc/stat taken 360
 * ms apart. getMetricData scales the fraction from readCpuUsage by 100; on any exception, the
 * error is logged and 0 is reported.
 */
package com.dalnonex.android.touchtest.monitoring;

import com.dalnonex.android.touchtest.TTLog;

import java.io.RandomAccessFile;

public class TTCPUMonitor
  extends TTMetricMonitorBase
{
  public TTCPUMonitor(double sampleRate)
  {
    super(sampleRate);
  }
  
  public String getMetricData()
  {
    return String.valueOf(readCpuUsage() * 100.0F);
  }
  
  // Samples /proc/stat twice and returns the busy share of the elapsed CPU time.
  private float readCpuUsage()
  {
    try
    {
      RandomAccessFile statFile = new RandomAccessFile("/proc/stat", "r");
      // Splitting on single spaces leaves an empty field after the double space following "cpu".
      // That makes index 2 user time, 3 nice, 4 system and 5 idle, with 6 to 8 iowait, irq and
      // softirq.
      String[] fields = statFile.readLine().split(" ");
      long idle = Long.parseLong(fields[5]);
      long busy = Long.parseLong(fields[2]) + Long.parseLong(fields[3]) + Long.parseLong(fields[4]) + Long.parseLong(fields[6]) + Long.parseLong(fields[7]) + Long.parseLong(fields[8]);
      // The pause sets the sampling window and blocks the calling thread for that long.
      Thread.sleep(360L);
      statFile.seek(0L);
      String line = statFile.readLine();
      statFile.close();
      String[] fieldsAfter = line.split(" ");
      long idleAfter = Long.parseLong(fieldsAfter[5]);
      long busyAfter = Long.parseLong(fieldsAfter[2]) + Long.parseLong(fieldsAfter[3]) + Long.parseLong(fieldsAfter[4]) + Long.parseLong(fieldsAfter[6]) + Long.parseLong(fieldsAfter[7]) + Long.parseLong(fieldsAfter[8]);
      // Example: if busy rises by 90 ticks and the total by 300, the result is 0.3, reported as
      // "30.0".
      return ((float)(busyAfter - busy) / (busyAfter + idleAfter - (busy + idle)));
    }
    catch (Exception exception)
    {
      TTLog.log("Exception in readCPUUsage method: ", exception);
    }
    return 0.0F;
  }
}
