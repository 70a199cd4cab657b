// Stand-in for Google Play services (which needs its own app on a phone and can't run here),
// compiled with the app. Written from how the app calls it; only what the app uses.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Consumer<Marker> onShowInfoWindow;

    /** Made by GoogleMap.addMarker; onShowInfoWindow hands the marker to the map's adapter. */
    public Marker(MarkerOptions options, Consumer<Marker> onShowInfoWindow) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** As a tap on the marker does: its map's InfoWindowAdapter.getInfoWindow gets it. */
    public void showInfoWindow() {
        onShowInfoWindow.accept(this);
    }
}
