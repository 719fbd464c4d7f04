/*
 * Reports bytes received by the device between samples, minus the bytes recorded through
 * updateDataRecvdByTTD. The OS baseline is kept per instance. The recorded count is static and
 * shared by all instances under one lock, and each sample consumes it. The first sample always
 * reports "0" and clears that count.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.net.TrafficStats;

import com.dalnonex.android.touchtest.TTLog;

public class TTNetworkBytesRecvdMonitor extends TTMetricMonitorBase {

	/**
	 * The baseline is taken when the object is created, so the first delta covers the time since
	 * construction.
	 */
	private long                  lastTotalBytes  = TrafficStats.getTotalRxBytes();
	private boolean               initialized     = false;
	private static Object         lock            = new Object();
	private static long           dataRecvdByTtd  = 0;

	public TTNetworkBytesRecvdMonitor(double sampleRate) {
		super(sampleRate);
	}

	@Override
	public String getMetricData() {
		long totalBytes = TrafficStats.getTotalRxBytes();
		long newBytes = (totalBytes - lastTotalBytes);
		TTLog.log("Bytes Received by OS since last push: " + newBytes);
		// The baseline advances on every call, including the first one, which then discards its
		// delta.
		lastTotalBytes = totalBytes;
		long returnBytes = 0;

		synchronized (lock) {
			if (!initialized) {
				initialized = true;
				dataRecvdByTtd = 0;
				return "0";
			}

			// With 5000 new bytes and 1200 recorded, it returns 3800 and clears the count. With
			// 800 new and 1200 recorded, it returns 0 and keeps 400 for the next sample.
			if (newBytes > dataRecvdByTtd) {
				TTLog.log("Bytes Received by TTD since last push: " + dataRecvdByTtd);
				returnBytes = newBytes - dataRecvdByTtd;
				dataRecvdByTtd = 0;
			} else {
				dataRecvdByTtd -= newBytes;
			}
		}

		TTLog.log("Bytes Received ReturnData: " + returnBytes);
		return String.valueOf(returnBytes);
	}

	/**
	 * Accumulates bytes for the next sample to subtract; a null argument throws when unboxed.
	 */
	public static void updateDataRecvdByTTD(Integer bytesRead) {
		synchronized (lock) {
			dataRecvdByTtd += bytesRead.intValue();
		}
	}
}
