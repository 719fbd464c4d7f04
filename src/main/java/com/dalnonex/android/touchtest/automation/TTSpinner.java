/*
 * Wraps a Spinner to expose the view and window attributes of its open popup, which the platform
 * keeps in a private field. Both getters first run a one-time reflective lookup of that field. The
 * lookup records either an AlertDialog in dialog mode or a PopupWindow in drop-down mode, and the
 * getters then read from whichever one was found.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Field;

public final class TTSpinner {
	private Spinner spinner;
	/**
	 * Set after the first lookup made while the spinner is shown, even if that lookup failed, so
	 * reflection runs at most once per wrapper.
	 */
	private boolean popupLookedUp;
	private PopupWindow dropDownPopup;
	private AlertDialog dialog;

	public TTSpinner(Spinner spinner) {
		this.spinner = spinner;
	}

	public View getDialogView() {
		locatePopup();

		// A dialog that was found but is not showing yields null, with no fallback to the
		// drop-down.
		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				return this.dialog.getWindow().getDecorView();
			}
		} else if (this.dropDownPopup != null) {
			return this.dropDownPopup.getContentView();
		}

		return null;
	}

	public WindowManager.LayoutParams getDialogLayoutParams() {
		locatePopup();

		if (this.dialog != null && this.dialog.isShowing()) {
			return this.dialog.getWindow().getAttributes();
		}

		return null;
	}

	private void locatePopup() {
		// The lookup waits until the spinner is on screen; until then the flag stays unset, so a
		// later call retries.
		if (this.popupLookedUp == false && this.spinner.isShown()) {
			try {
				Field privField = Spinner.class.getDeclaredField("mPopup");
				privField.setAccessible(true);
				Object popup = privField.get(this.spinner);

				if (popup != null) {
					if (popup.getClass().getName().equals("android.widget.Spinner$DialogPopup")) {
						TTLog.log("Found \"dialog\" spinner.");

						Field dialogField = popup.getClass().getDeclaredField("mPopup");
						dialogField.setAccessible(true);

						this.dialog = (AlertDialog) dialogField.get(popup);
					} else if (popup.getClass().getName().equals("android.widget.Spinner$DropdownPopup")) {
						TTLog.log("Found \"drop-down\" spinner.");

						Field dropDownField = Class.forName("android.widget.ListPopupWindow").getDeclaredField("mPopup");
						dropDownField.setAccessible(true);

						this.dropDownPopup = (PopupWindow) dropDownField.get(popup);
					} else {
						TTLog.log("Unrecognized spinner type.  mPopup class is: " + popup.getClass());
					}
				}
			} catch (Exception e) {
				TTLog.log("Failed to obtain spinner dialog.", e);
			}
			this.popupLookedUp = true;
		}
	}
}
