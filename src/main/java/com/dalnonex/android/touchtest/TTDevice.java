/*
 * Reads the API level from Build and device facts from Linux /proc and /sys text files, line by
 * line. Each reader returns a fallback instead of throwing on IOException: "" for the model, the
 * count so far for CPUs, 0 for memory and -1 for speed.
 */
package com.dalnonex.android.touchtest;

import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class TTDevice {
	private TTDevice() {
		// prevent instanciation
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns the text after the first colon of the first line containing "Processor"
	 * (case-sensitive), or "" if there is no such line.
	 */
	public static String deviceCPUModel() {
		try (RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r")) {
			boolean finished = false;
			while (!finished) {
				String nextLine = reader.readLine();
				if(nextLine == null)
					finished = true;
				else if (nextLine.contains("Processor"))
					return nextLine.split(":")[1].trim();
			}
			return "";
		} catch (IOException e) {
			TTLog.log("Exception in deviceCPUModel method", e);
			return "";
		}
	}

	/**
	 * Counts the lines containing lowercase "processor", one per CPU entry in /proc/cpuinfo.
	 */
	public static int deviceCPUCount() {
		int count = 0;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
			boolean finished = false;
			while (!finished) {
				String nextLine = reader.readLine();
				if(nextLine == null)
					finished = true;
				else if (nextLine.contains("processor"))
					count++;
			}
		} catch (IOException e) {
			TTLog.log("Exception in deviceCPUCount method", e);
			return count;
		}
		return count;
	}

	/**
	 * Example: "MemTotal:     2048000 kB" gives 2048000, the number as listed, in kB.
	 */
	public static int deviceMemorySize() {
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			boolean finished = false;
			while (!finished) {
				String nextLine = reader.readLine();
				if(nextLine == null)
					finished = true;
				else if (nextLine.contains("MemTotal"))
					return Integer.parseInt(nextLine.split(":")[1].trim()
						.split(" ")[0]);
			}
			return 0;
		} catch (IOException e) {
			TTLog.log("Exception in deviceMemorySize method", e);
			return 0;
		}
	}

	/**
	 * Each line of time_in_state is a frequency in kHz followed by the time spent at it. The
	 * result is the highest frequency with a nonzero time, in MHz. Example: "1200000 350" gives
	 * 1200, while "1500000 0" is skipped.
	 */
	public static int deviceCPUSpeed() {
		// cpu speed in mhz
		int speed = -1;
		try {
			RandomAccessFile reader = new RandomAccessFile("/sys/devices"
					+ "/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
			boolean finished = false;
			while (!finished) {
				String nextLine = reader.readLine();
				if(nextLine == null)
					finished = true;
				else {
					String[] pair = nextLine.split("\\s+");
					assert (pair.length == 2);
					int khz = Integer.parseInt(pair[1]);
					if (khz > 0) {
						int mhz = Integer.parseInt(pair[0]) / 1000;
						if (mhz > speed)
							speed = mhz;
					}
				}
			}
		} catch (IOException e) {
			TTLog.log("Exception in deviceCPUSpeed method", e);
			return speed;
		}
		return speed;
	}
}
