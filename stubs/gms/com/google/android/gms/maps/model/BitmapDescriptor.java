// Stand-in for Google Play services (which needs its own app on a phone and can't run here),
// compiled with the app. Written from how the app calls it; only what the app uses.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
