// Stand-in for the Google Maps add-on library (com.google.android.maps), which no
// registry serves: compiled against only, never shipped. Only the members the tree calls.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
    GeoPoint mapCenter = new GeoPoint(0, 0);
    int latitudeSpan;
    int longitudeSpan;
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return mapCenter;
    }

    /**
     * Zero until zoomToSpan is called; Maps reports the span on screen.
     */
    public int getLatitudeSpan() {
        return latitudeSpan;
    }

    public int getLongitudeSpan() {
        return longitudeSpan;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
