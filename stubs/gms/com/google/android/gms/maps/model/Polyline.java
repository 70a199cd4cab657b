// Stand-in for Google Play services (which needs its own app on a phone and can't run here),
// compiled with the app. Written from how the app calls it; only what the app uses.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final List<LatLng> points;
    private final Consumer<Polyline> onRemove;

    /** Made by GoogleMap.addPolyline; onRemove takes it off that map. */
    public Polyline(List<LatLng> points, Consumer<Polyline> onRemove) {
        this.points = new ArrayList<>(points);
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /** Takes the polyline off its map; again is harmless. */
    public void remove() {
        onRemove.accept(this);
    }
}
