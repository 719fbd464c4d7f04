/*
 * Runnable that shows a "Device Mismatch" dialog over the activity held in TouchTestCache; any
 * exception from building or showing the dialog is logged instead of propagating.
 */
package com.dalnonex.android.touchtest.taskhandler;

import android.app.AlertDialog;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;

 class TTDeviceMismatchAlert implements Runnable {
    TTDeviceMismatchAlert(TTControllerClient owner) {
    	client = owner;
    }
    
	final TTControllerClient client;
	public void run() {
		try {
			new AlertDialog.Builder(TouchTestCache.getInstance().getActivity()).setTitle("Device Mismatch").setMessage("This device's information does not match the server's records.  Please clear your cookies and try again.  If this error persists, contact DALNONEX Support.").create().show();
		} catch (Exception e) {
			// Catching here keeps a failed dialog from escaping run() into whatever thread
			// executes this task.
			TTLog.log("Failed to show alert.", e);
		}
	}
}
