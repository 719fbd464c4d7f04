/*
 * TTTouchLocator calls getRootView as its default search root and getCurrentActivity to build its
 * overlay view.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.view.View;

import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.locator.Locator;

public interface TTTouchLocatorActions {

	public void onUse(View v, Locator locator);

	public View getRootView();

	public TTCurrentActivity getCurrentActivity();

	public String getLocators(View v);

}
