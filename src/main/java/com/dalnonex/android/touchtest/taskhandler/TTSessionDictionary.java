package com.dalnonex.android.touchtest.taskhandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Manages multiple sessions for mobile.
public class TTSessionDictionary {

	/**
	 * Maps a session ID to its queue thread. Every access to the map holds lock, so the poll loop
	 * and the session threads can share it.
	 */
	private Map<String, TTTaskHandlerThread> handlers;
	private static TTSessionDictionary instance;
	private Object lock;

	private TTSessionDictionary() {
		this.handlers = new HashMap<String, TTTaskHandlerThread>();
		this.lock = new Object();
	}

	public static TTSessionDictionary getSharedManager() {
		// Locking on the class makes sure only one instance is ever created, even on first use
		// from several threads.
		synchronized (TTSessionDictionary.class) {
			if (instance == null) {
				instance = new TTSessionDictionary();
			}
		}
		return instance;
	}

	public TTTaskHandlerThread getObjectForKey(final String key) {
		TTTaskHandlerThread handler = null;
		synchronized (this.lock) {
			handler = this.handlers.get(key);
		}
		return handler;
	}

	public void setObjectForKey(final TTTaskHandlerThread object, final String key) {
		synchronized (this.lock) {
			this.handlers.put(key, object);
		}
	}

	public TTTaskHandlerThread removeObjectForKey(String key) {
		TTTaskHandlerThread handler = null;
		synchronized (this.lock) {
			// Returns null for an unknown key. The removed thread is not stopped here.
			handler = this.handlers.remove(key);
		}
		return handler;
	}

	public int getCount() {
		synchronized (this.lock) {
			return this.handlers.size();
		}
	}

	public String[] getAllKeys() {
		synchronized (this.lock) {
			List<String> allIds = new ArrayList<String>();
			for (String id : this.handlers.keySet()) {
				allIds.add(id);
			}
			// Returns a snapshot copy, so callers can use it after the lock is released.
			return allIds.toArray(new String[allIds.size()]);
		}
	}
}
