/*
 * Single-method test answering whether a given Android View is accepted.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.view.View;

public interface TTTouchLocatorCondition {

	boolean accept(View view);
	
}
