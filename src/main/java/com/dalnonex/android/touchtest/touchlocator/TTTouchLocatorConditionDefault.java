/*
 * Decides whether a view would receive a touch at a point by calling two hidden ViewGroup methods
 * through reflection, as a ViewGroup does when dispatching touches. getInstance stores the point
 * in static fields and returns the single instance, whose accept reads them. The point must
 * therefore be set before each walk, and it is shared by every caller. If the methods cannot be
 * looked up, building the instance throws TouchTestDriverCommonException during class
 * initialization.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverCommonException;

import java.lang.reflect.Method;

public class TTTouchLocatorConditionDefault implements TTTouchLocatorCondition {

	private static TTTouchLocatorConditionDefault instance = new TTTouchLocatorConditionDefault();
	private Method transformedTouchPointMethod;
	private Method canReceivePointerEventsMethod;
	/**
	 * Set by getInstance and read by accept.
	 */
	private static float pointX;
	private static float pointY;

	public static TTTouchLocatorConditionDefault getInstance(float x, float y) {
		pointX = x;
		pointY = y;
		return instance;
	}

	private TTTouchLocatorConditionDefault() throws TouchTestDriverCommonException {
		try {
			transformedTouchPointMethod = ViewGroup.class.getDeclaredMethod(
					"isTransformedTouchPointInView", new Class[] { float.class, float.class, View.class,
							PointF.class });
			transformedTouchPointMethod.setAccessible(true);
			canReceivePointerEventsMethod = ViewGroup.class.getDeclaredMethod(
					"canViewReceivePointerEvents", new Class[] { View.class });
			canReceivePointerEventsMethod.setAccessible(true);
		} catch (Exception e) {
			throw new TouchTestDriverCommonException("TouchTestDriverException.CannotInstanciateTouchLocatorConditionDefault", e);
		}
	}

	@Override
	public boolean accept(View v) {
		// to get the hittest result (T&J HitTest)
		boolean result = false;
		// A view without a ViewGroup parent, such as a root view, is always accepted.
		if (v.getParent() instanceof ViewGroup) {
			try {
				int[] parentPositionFromDecorView = new int[2];
				((View) v.getParent()).getLocationInWindow(parentPositionFromDecorView);
				// Invoked with a null receiver, as a static method.
				result = (Boolean) canReceivePointerEventsMethod.invoke(null,
						v);
				boolean pointInView = (Boolean) transformedTouchPointMethod.invoke(
						v.getParent(), pointX - parentPositionFromDecorView[0],
						pointY - parentPositionFromDecorView[1], v, null);
				
				// A WebView also counts as hit when the point lies within its screen bounds.
				boolean isHitWeb = (v instanceof WebView) && TTTouchLocator.pointInside(pointX, pointY, v);
				
				TTLog.debug("TJ hittest(" + v + " / " + parentPositionFromDecorView[0] + ", "
						+ parentPositionFromDecorView[1] + ") = " + (result && (pointInView || isHitWeb)) + " "
						+ (v instanceof TextView ? ((TextView) v).getText() : ""));
				return (result && (pointInView || isHitWeb));
			} catch (Exception e) {
				// Reflection failures surface as TouchTestDriverCommonException rather than a
				// false result.
				throw new TouchTestDriverCommonException("TouchTestDriverException.CannotExecuteTouchLocatorConditionDefault", e);
			}
		}
		return true;
	}

}
