/*
 * Fetches a walking route from the user's location to a marker and draws it as a blue polyline.
 * getDirection builds the URL, runs route on a new thread and posts the result to the main looper.
 * route parses the JSON into the private classes and returns a Route or a failure message.
 * decodePolyline turns the encoded overview line into coordinates.
 */
package pl.renbelio.lublinlrot.utils

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.net.HttpURLConnection
import java.net.URL

interface DirectionsCallback {
    fun onSuccess(polyline: Polyline, duration: String?, distance: String?)
    fun onFailure(message: String)
}

/**
 * Asks the directions web service for a walking route and draws it on the map. The address is
 * the Google Directions API unless the system property "lublinlrot.directions.url" names another.
 * The request runs on its own thread; the callback always runs on the main thread.
 */
class Directions {

    fun getDirection(
        marker: Marker,
        myLocation: LatLng?,
        map: GoogleMap,
        activity: Activity,
        callback: DirectionsCallback
    ) {
        // Every outcome goes through this handler, including the missing location below, so the
        // callback always runs later on the main thread.
        val handler = Handler(Looper.getMainLooper())
        if (myLocation == null) {
            handler.post { callback.onFailure("No current location") }
            return
        }
        val destination: LatLng = marker.position
        // The base address can be swapped through the system property, as the tests do, and gets
        // origin, destination and walking mode appended.
        val address = System.getProperty(URL_PROPERTY, DEFAULT_URL) +
                "?origin=${myLocation.latitude},${myLocation.longitude}" +
                "&destination=${destination.latitude},${destination.longitude}" +
                "&mode=walking"

        Thread {
            // The worker hands back a Route on success or a String message on any failure,
            // including exceptions from the network or from JSON parsing.
            val result: Any = try {
                route(address)
            } catch (e: Exception) {
                Log.e(TAG, "directions request failed", e)
                e.message ?: e.toString()
            }
            handler.post {
                // If the activity was destroyed meanwhile, nothing is drawn and neither callback
                // runs.
                if (activity.isDestroyed) return@post
                if (result is Route) {
                    val polyline = map.addPolyline(
                        PolylineOptions().addAll(result.points).color(Color.BLUE).width(10f)
                    )
                    callback.onSuccess(polyline, result.duration, result.distance)
                } else {
                    callback.onFailure(result.toString())
                }
            }
        }.start()
    }

    private class Route(val points: List<LatLng>, val duration: String?, val distance: String?)

    /** Returns the route, or a message saying why there is none. */
    private fun route(address: String): Any {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            val code = connection.responseCode
            // Any status other than 200 becomes a message such as "HTTP 403", and the body is not
            // read.
            if (code != HttpURLConnection.HTTP_OK) return "HTTP $code"
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val response = Gson().fromJson(body, DirectionsResponse::class.java)
                ?: return "Empty response"
            // Only the first route and its first leg are used; an empty route list reports the
            // service's status instead.
            val route = response.routes?.firstOrNull()
                ?: return "No route (${response.status ?: "no status"})"
            val encoded = route.overviewPolyline?.points ?: return "No route polyline"
            val points = decodePolyline(encoded)
            if (points.isEmpty()) return "Empty route"
            val leg = route.legs?.firstOrNull()
            return Route(points, leg?.duration?.text, leg?.distance?.text)
        } finally {
            // Disconnect runs on every path, including the early returns and exceptions.
            connection.disconnect()
        }
    }

    /** Google's encoded polyline format: zig-zag, 5-bit chunks offset by 63, 1e-5 degrees. */
    private fun decodePolyline(encoded: String): List<LatLng> {
        val points = ArrayList<LatLng>()
        var index = 0
        fun next(): Int {
            var result = 0
            var shift = 0
            var b: Int
            do {
                // Each character minus 63 gives a chunk. Bit 0x20 means more chunks follow, and
                // the low five bits are appended, lowest first. A truncated string throws here,
                // which getDirection turns into a failure message.
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            // Zig-zag decoding: an odd value is negative, so 3 gives -2 and 4 gives 2.
            return if ((result and 1) != 0) (result shr 1).inv() else (result shr 1)
        }
        var lat = 0
        var lng = 0
        // Values are deltas: each point adds to the previous latitude and longitude, so only the
        // first point is absolute.
        while (index < encoded.length) {
            lat += next()
            lng += next()
            // Units are 1e-5 degrees, so 5125000 becomes 51.25.
            points.add(LatLng(lat / 1e5, lng / 1e5))
        }
        return points
    }

    private class DirectionsResponse(
        val routes: List<RouteJson>? = null,
        val status: String? = null
    )

    private class RouteJson(
        @SerializedName("overview_polyline") val overviewPolyline: PolylineJson? = null,
        val legs: List<LegJson>? = null
    )

    private class PolylineJson(val points: String? = null)

    private class LegJson(val distance: TextJson? = null, val duration: TextJson? = null)

    private class TextJson(val text: String? = null)

    companion object {
        private const val TAG = "Directions"
        private const val URL_PROPERTY = "lublinlrot.directions.url"
        private const val DEFAULT_URL = "https://maps.googleapis.com/maps/api/directions/json"
        private const val TIMEOUT_MS = 15000
    }
}
