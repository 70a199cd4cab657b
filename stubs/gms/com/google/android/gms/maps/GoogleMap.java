// Stand-in for Google Play services (which needs its own app on a phone and can't run here),
// compiled with the app. Written from how the app calls it; only what the app uses.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, polylines, settings and the camera in memory. My-location fixes come from the
 * Android LocationManager (GPS provider). getMarkers, getPolylines and click let a run inspect and
 * drive the map.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final String TAG = "GoogleMap";

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private boolean myLocationEnabled;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            OnMyLocationChangeListener listener = onMyLocationChangeListener;
            if (listener != null) {
                listener.onMyLocationChange(location);
            }
        }
    };

    public GoogleMap(Context context) {
        this.context = context;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, m -> {
            InfoWindowAdapter adapter = infoWindowAdapter;
            if (adapter != null) {
                adapter.getInfoWindow(m);
            }
        });
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints(), p -> polylines.remove(p));
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** Nothing is drawn, so there is no camera to move. */
    public void animateCamera(CameraUpdate update) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The caller must hold the location permission before turning this on. */
    public void setMyLocationEnabled(boolean enabled) {
        boolean wasEnabled = myLocationEnabled;
        myLocationEnabled = enabled;
        if (!enabled && !wasEnabled) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            if (enabled) {
                // Asking again replaces the earlier request for the same listener.
                manager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper());
            } else {
                manager.removeUpdates(locationListener);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "location updates unavailable", e);
        }
    }

    /** The markers on the map. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polylines on the map (not removed). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** A tap on the map at point. */
    public void click(LatLng point) {
        OnMapClickListener listener = onMapClickListener;
        if (listener != null) {
            listener.onMapClick(point);
        }
    }
}
