// Stand-in for Google Play services (which needs its own app on a phone and can't run here),
// compiled with the app. Written from how the app calls it; only what the app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate();
    }
}
