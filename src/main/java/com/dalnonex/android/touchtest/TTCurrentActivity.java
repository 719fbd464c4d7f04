/*
 * Mutable holder filled by TTActivityManager.getCurrentActivity with the top visible decor view,
 * the Activity on top and any PopupWindow that owns that decor view.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

public class TTCurrentActivity {
	private View decorView;
	private Activity activity;
	private PopupWindow popupWindow;

	public View getDecorView() {
		return decorView;
	}

	public void setDecorView(View decorView) {
		this.decorView = decorView;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void setPopupWindow(PopupWindow popupWindow) {
		this.popupWindow = popupWindow;
	}

	/**
	 * Non-null only when the top decor view is not the activity window's own decor view, meaning a
	 * dialog or popup is in front.
	 */
	public View getPopup() {
		if (decorView != null && activity != null
				&& activity.getWindow().getDecorView() != decorView) {
			return decorView;
		} else {
			return null;
		}
	}

}
