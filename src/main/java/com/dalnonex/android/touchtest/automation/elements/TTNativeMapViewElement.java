/*
 * Map element that recenters a MapView and then fits it to a region span, with both values given
 * as "lat,lng" text in degrees.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;

public class TTNativeMapViewElement extends TTNativeElement {
	protected TTNativeMapViewElement(View view, boolean mainWindowChild) {
		super(view, mainWindowChild);
	}

	@Override
	public void setMapRegion(final String regionCenter, final String regionSpan) throws Exception {
		TTAppActionStatus.setAppActionCompletionStatus(false);
		final MapView mapView = (MapView) getView();

		// Each string needs at least two comma-separated parts; fewer throws
		// ArrayIndexOutOfBoundsException.
		String[] coordinates = regionCenter.split(",");
		// GeoPoint takes microdegrees, so a latitude of 37.5 becomes 37500000.
		int actualLat = (int) (Float.valueOf(coordinates[0]) * 1E6F);
		int actualLng = (int) (Float.valueOf(coordinates[1]) * 1E6F);
		GeoPoint point = new GeoPoint(actualLat, actualLng);

		// The span is parsed and applied only in the animation's completion callback, so
		// completion is flagged true only after both the move and the zoom.
		mapView.getController().animateTo(point, new Runnable() {
			public void run() {
				String[] coordinates = regionSpan.split(",");
				int latSpanE6 = (int) (Float.valueOf(coordinates[0]) * 1E6F);
				int lngSpanE6 = (int) (Float.valueOf(coordinates[1]) * 1E6F);

				mapView.getController().zoomToSpan(latSpanE6, lngSpanE6);
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}
		});
	}
}
