/*
 * Reports bytes sent by the device between samples, minus the bytes recorded through
 * updateDataSentByTTD. Each instance keeps its own TrafficStats baseline. The recorded count is
 * static, guarded by a shared lock, and consumed by each sample. The first sample returns "0" and
 * clears that count.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.net.TrafficStats;

import com.dalnonex.android.touchtest.TTLog;

public class TTNetworkBytesSentMonitor extends TTMetricMonitorBase {

	/**
	 * Captured at construction, so the first delta spans the time from creation to the first
	 * sample.
	 */
	private long          lastTotalBytes  = TrafficStats.getTotalTxBytes();
	private boolean       initialized     = false;
	private static Object lock            = new Object();
	private static long   dataSentByTtd   = 0;

	public TTNetworkBytesSentMonitor(double sampleRate) {
		super(sampleRate);
	}

	@Override
	public String getMetricData() {
		long totalBytes = TrafficStats.getTotalTxBytes();
		long newBytes = (totalBytes - lastTotalBytes);
		TTLog.log("Bytes Sent by OS since last push: " + newBytes);
		// Moved forward before the first-call check, so the first delta is dropped rather than
		// reported later.
		lastTotalBytes = totalBytes;
		long returnBytes = 0;

		synchronized (lock) {
			if (!initialized) {
				initialized = true;
				dataSentByTtd = 0;
				return "0";
			}

			// With 3000 new bytes and 500 recorded, the result is 2500 and the count resets. With
			// 300 new and 500 recorded, the result is 0 and 200 carries over.
			if (newBytes > dataSentByTtd) {
				TTLog.log("Bytes Sent by TTD since last push: " + dataSentByTtd);
				returnBytes = newBytes - dataSentByTtd;
				dataSentByTtd = 0;
			} else {
				dataSentByTtd -= newBytes;
			}
		}

		TTLog.log("Bytes Received ReturnData: " + returnBytes);
		return String.valueOf(returnBytes);
	}

	/**
	 * Adds to the shared count under the same lock that getMetricData uses; a null argument throws
	 * when unboxed.
	 */
	public static void updateDataSentByTTD(Integer bytesWritten) {
		synchronized (lock) {
			TTLog.log("Will subtract data sent by TTD: " + bytesWritten);
			dataSentByTtd += bytesWritten.intValue();
		}
	}
}
