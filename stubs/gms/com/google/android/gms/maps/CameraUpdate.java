// Stand-in for Google Play services (which needs its own app on a phone and can't run here),
// compiled with the app. Written from how the app calls it; only what the app uses.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
