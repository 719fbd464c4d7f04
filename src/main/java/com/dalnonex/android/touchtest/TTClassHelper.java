/*
 * Resolves class names to Class objects once and caches both hits and misses, using View.class as
 * the miss marker. This lets callers test views against optional classes such as the Cordova web
 * view or NumberPicker, or look up their private methods, without linking to them.
 */
package com.dalnonex.android.touchtest;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class TTClassHelper {
	private final static Class<View>  viewClass  = android.view.View.class;
	/**
	 * Plain HashMap, not synchronized.
	 */
	private static       Map<String, Class<View>>  viewClassCache = new HashMap<String, Class<View>>(); 
	public static Class<View> getViewClassOrNull(String classname) {
		Class<View> result = null;
		if (viewClassCache.containsKey(classname)) {
			result = viewClassCache.get(classname);
			// View.class marks a class that could not be found
			if (result == viewClass)
				result = null;
		} else {
			try {
				// Unchecked cast: the found class need not extend View, and isAssignableFrom and
				// isInstance still work on it.
				viewClassCache.put(classname, (Class<View>) Class.forName(classname));
				result = viewClassCache.get(classname);
			} catch (ClassNotFoundException e) {
				// A later lookup of this name then returns null without calling Class.forName
				// again.
				viewClassCache.put(classname, viewClass);
			}		
		}
		return result;
	}

	public static boolean isCordovaWebView(View child) {
		Class<View> viewClass = getViewClassOrNull("org.apache.cordova.CordovaWebView");
		if (viewClass != null)
			return viewClass.isAssignableFrom(
					child.getClass());
		return false;
	}
	public static boolean isNumberPicker(View child) {
		// NumberPicker is only looked up on API 11 and above.
		if (Build.VERSION.SDK_INT >= 11) {
			Class<View> viewClass = getViewClassOrNull("android.widget.NumberPicker"); 
			if (viewClass != null)
				return viewClass.isAssignableFrom(
					child.getClass());
		}
		return false;
	}
	/**
	 * Returns null when the class is missing (the null class throws inside the try) or the method
	 * is absent, since every exception is swallowed.
	 */
	public static Method getDeclaredMethodOrNull(String classname, String method, Class<?>[] paramTypes) {
		Method m = null;
		try {
			m = getViewClassOrNull(classname)
					.getDeclaredMethod(method, paramTypes);
			m.setAccessible(true);
		} catch (Exception e) {
			// do nothing
		}
		return m;
	}
	/**
	 * An unknown class name gives false.
	 */
	public static boolean isInstance(Object instance, String classname) {
		if (getViewClassOrNull(classname) != null && getViewClassOrNull(classname).isInstance(instance))
			return true;
		return false;
	}
}
