// Stand-in for the Google Maps add-on library (com.google.android.maps), which no
// registry serves: compiled against only, never shipped. Only the members the tree calls.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Jumps at once and runs the runnable before returning; Maps animates first.
     */
    public void animateTo(GeoPoint point, Runnable runnable) {
        mapView.mapCenter = point;
        runnable.run();
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.latitudeSpan = latSpanE6;
        mapView.longitudeSpan = lonSpanE6;
    }
}
