/*
 * Tracks the device's position for a metric monitor. The constructor registers this object as a
 * location listener, but only when the GPS provider is reported enabled. Each callback stores the
 * newest fix in a shared field. getMetricData formats that fix as "latitude, longitude", or
 * returns an empty string before any fix arrives.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.TouchTestHelper;

public class TTLocationMonitor extends TTMetricMonitorBase implements LocationListener {

	/**
	 * Written from the UI-thread runnable and from the listener callbacks, and read by getLocation
	 * and getMetricData; it stays null until a fix is known.
	 */
	Location location;
	LocationManager locationManager;

	public TTLocationMonitor(double rate) {
		super(rate);
		// Reaches the location service through the activity held by TouchTestCache.
		locationManager = (LocationManager) TouchTestCache.getInstance().getActivity().getSystemService(Context.LOCATION_SERVICE);		
		boolean enabled = false;
		try {
			enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			TTLog.log("Exception while checking if Location access is allowed.", e);
		}
		// When GPS is off or the check threw, no updates are requested, so location stays null and
		// getMetricData returns "".
		if (enabled) {
			try {
				requestUpdates(this);
			} catch (Exception e) {
				TTLog.log("Exception received from TTLocationMonitor constructor. ", e);
			}
		}
	}

	private void requestUpdates(final LocationListener listener) throws Exception {
		TouchTestHelper.runOnUiThread(new Runnable() {

			public void run() {
				Criteria crit = new Criteria();
				// An empty Criteria with enabledOnly false lets any provider be chosen, including
				// a disabled one.
				String provider = locationManager.getBestProvider(crit, false);
				// Seeds the field with the last known fix, so a reading can be available before
				// the first callback.
				location = locationManager.getLastKnownLocation(provider);
				// Asks for updates at most every 500 ms and only after at least 100 m of movement.
				locationManager.requestLocationUpdates(provider, 500, 100, listener);
			}
		});
	}

	public Location getLocation() {
		return location;
	}

	@Override
	public String getMetricData() {
		if (location == null) {
			return "";
		}
		String lat = String.valueOf(location.getLatitude());
		String lng = String.valueOf(location.getLongitude());
		return lat + ", " + lng;
	}

	// A monitor created with a sample rate of -1 only needs one fix, so it stops listening.
	public void onLocationChanged(Location loc) {
		location = loc;
		if (sampleRate == -1.0) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * These empty callbacks are required by LocationListener; provider changes do not affect the
	 * stored fix.
	 */
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
