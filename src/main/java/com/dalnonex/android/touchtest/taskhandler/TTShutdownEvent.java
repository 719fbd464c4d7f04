/*
 * Lazily created, process-wide holder of a shutdown flag that any thread can set or poll.
 */
package com.dalnonex.android.touchtest.taskhandler;

public class TTShutdownEvent {
	private static TTShutdownEvent sharedInstance;

	/**
	 * Volatile so a value set on one thread is seen by pollers on other threads without locking.
	 */
	private volatile boolean shuttingDown = false;

	public static TTShutdownEvent getSharedManager() {
		synchronized (TTShutdownEvent.class) {
			if (sharedInstance == null) {
				sharedInstance = new TTShutdownEvent();
			}
		}
		return sharedInstance;
	}

	public boolean isSystemShuttingDown() {
		return shuttingDown;
	}

	public void setSystemShuttingDown(boolean shutdown) {
		shuttingDown = shutdown;
	}

	private TTShutdownEvent() {
	}
}
