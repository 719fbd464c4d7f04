/*
 * Keeps one canonical interned instance per string, capping the cache at 192 entries.
 */
package com.dalnonex.intern;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple LRU cache implementation
 */
public final class StringInternCache extends LinkedHashMap<String, String> {
	private static final int MAX_ENTRIES = 192;
	public static final StringInternCache INSTANCE = new StringInternCache();

	private StringInternCache() {
		// The true flag orders entries by access, so each get hit becomes newest.
		super(MAX_ENTRIES, 0.8f, true);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
		// A put that reaches 193 entries drops the least recently used one.
		return size() > MAX_ENTRIES;
	}

	public synchronized String internString(String value) {
		String interned = get(value);
		if (interned == null) {
			// A null value throws NullPointerException here.
			interned = value.intern();
			put(interned, interned);
		}

		return interned;
	}

}
