/*
 * Tests MapFragment against the in-memory GoogleMap. startMap caches the articles, grants fine
 * location, sets the location switch, builds MainActivity and waits until getMapAsync hands the
 * fragment its map. The tests then read the map's markers and polylines, open markers with
 * showInfoWindow, tap the map with click, and feed GPS fixes through the shadow LocationManager;
 * the fixes reach the fragment through the map's location listener. Each marker's snippet is
 * "articleId.pointId", and that snippet is how the tests find and compare markers.
 */
package pl.renbelio.lublinlrot

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.renbelio.lublinlrot.fragments.DetailFragment
import pl.renbelio.lublinlrot.fragments.MapFragment
import pl.renbelio.lublinlrot.utils.DataManager
import pl.renbelio.lublinlrot.utils.DataManagerCallback
import pl.renbelio.lublinlrot.utils.Preferences

class MapTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var fragment: MapFragment
    /**
     * Throws until the map callback has reached the fragment.
     */
    private val map: GoogleMap get() = fragment.myMap!!
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Runs every task queued on the main looper, such as the posted map callback and location
     * updates delivered there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }
    private fun <T : View> view(id: Int): T = requireNotNull(activity.findViewById<T>(id))
    private fun <T : View> AlertDialog.v(id: Int): T = requireNotNull(findViewById<T>(id))
    /**
     * Sorted so that comparisons ignore the order in which markers were added.
     */
    private fun snippets() = map.markers.map { it.snippet }.sorted()
    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun startMap(locationOn: Boolean = true) {
        // The callback is left empty; readiness is judged by the "articles" key appearing in
        // Preferences.
        DataManager(app).getArticlesData(object : DataManagerCallback { override fun onFinish() {} })
        waitFor { Preferences(app).has("articles") }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Set before the activity is built; with false, the fragment shows the GPS dialog when it
        // starts.
        shadowOf(locationManager).setLocationEnabled(locationOn)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        // The primary navigation fragment can still be null right after setup, so the first child
        // fragment is used in its place.
        fragment = (host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments[0]) as MapFragment
        waitFor { fragment.myMap != null }
    }

    private fun locationFix() {
        // The fix comes from the GPS provider, which is the provider the map listens on.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.2465; longitude = 22.5684; time = System.currentTimeMillis()
        })
        idle()
    }

    private fun selectRoute(snippet: String) {
        locationFix()
        assertNotNull(fragment.myLocation)
        map.markers.first { it.snippet == snippet }.showInfoWindow()
        idle()
        // Waits until a route polyline exists and the distance text has changed from its initial
        // "00km".
        waitFor { map.polylines.isNotEmpty() && view<TextView>(R.id.fragment_map_card_distance).text != "00km" }
    }

    // GPS-off dialog, one marker per cached point with coordinates, filter by category
    @Test
    fun gpsDialogMarkersAndFilter() {
        startMap(locationOn = false)
        val gps = latestDialog()
        assertTrue(gps.isShowing)
        gps.v<View>(R.id.dialog_gps_button_no).performClick()
        assertFalse(gps.isShowing)

        val all = Preferences(app).getArticlesArray().flatMap { a ->
            a.pointArray!!.filter { it.latitude != null && it.longitude != null }.map { "${a.id}.${it.id}" }
        }.sorted()
        // Only points with both coordinates get a marker; the cached data holds six of them.
        assertEquals(6, all.size)
        assertEquals(all, snippets())

        click(R.id.map_fragment_filter)
        val filter = latestDialog()
        listOf(R.id.cat_one_wrap, R.id.cat_two_wrap, R.id.cat_three_wrap)
            .forEach { assertEquals(View.VISIBLE, filter.v<View>(it).visibility) }
        // The filter dialog shows three category switches and hides the fourth.
        assertEquals(View.GONE, filter.v<View>(R.id.cat_four_wrap).visibility)
        mapOf(R.id.cat_one_switch to true, R.id.cat_two_switch to false, R.id.cat_three_switch to true)
            .forEach { (id, on) -> filter.v<SwitchCompat>(id).isChecked = on }
        filter.v<View>(R.id.dialog_filter_button_apply).performClick()
        idle()
        assertFalse(filter.isShowing)
        // Turning off category two removes every marker of article 16: for example, "16.5" goes
        // and "15.1" stays.
        assertEquals(all.filterNot { it.startsWith("16.") }, snippets())
    }

    // a marker fills the card (the text too after a point without one), a location fix draws the
    // route, nav intent, "more" opens the detail
    @Test
    fun markerCardRouteNavigationAndDetail() {
        startMap()
        // The point behind marker "15.1": point 1 of article 15.
        val point = Preferences(app).getArticlesArray().first { it.id == 15 }.pointArray!!.first { it.id == 1 }
        map.markers.first { it.snippet == "17.7" }.showInfoWindow()
        idle()
        // Point 7 of article 17 has no description, so the card hides that text.
        assertEquals(View.GONE, view<View>(R.id.fragment_map_card_desc).visibility)
        selectRoute("15.1")
        assertEquals(View.VISIBLE, view<View>(R.id.fragment_map_card_wrap).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.fragment_map_card_desc).visibility)
        assertEquals("Zamek Lubelski", view<TextView>(R.id.fragment_map_card_name).text.toString())
        assertEquals(
            "Zamek Lubelski stoi na wzgórzu zamkowym od XIV wieku. Dziś mieści Muzeum Narodowe i Kaplicę Trójcy Świętej.",
            view<TextView>(R.id.fragment_map_card_desc).text.toString()
        )
        // Accepts texts such as "1.2 km" or "850 m": digits, an optional single decimal, a space,
        // then "km" or "m".
        assertTrue(view<TextView>(R.id.fragment_map_card_distance).text.matches(Regex("""\d+(\.\d)? k?m""")))
        assertEquals(LatLng(51.25056, 22.57227), map.polylines.single().points.last())

        click(R.id.fragment_map_card_button_nav)
        val nav: Intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, nav.action)
        assertEquals("google.navigation:q=${point.latitude}, ${point.longitude}", nav.dataString)

        click(R.id.fragment_map_card_button_more)
        val detail = activity.supportFragmentManager.fragments.filterIsInstance<DetailFragment>().single()
        // The detail page reads its point from the static DetailFragment.item.
        assertEquals(point.id, DetailFragment.item!!.id)
        assertEquals(point.name, detail.requireView().findViewById<TextView>(R.id.fragment_detail_name)!!.text.toString())
    }

    // a map tap drops card and route; map type toggle; back asks to close and "yes" finishes
    @Test
    fun mapTapMapTypeAndBackClose() {
        startMap()
        selectRoute("16.5")
        // A tap away from any marker must hide the card and remove the route.
        map.click(LatLng(51.0, 22.0))
        idle()
        assertEquals(View.GONE, view<View>(R.id.fragment_map_card_wrap).visibility)
        assertTrue(map.polylines.isEmpty())

        // The fragment starts in terrain mode, and the button toggles between hybrid and terrain.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType)
        click(R.id.fragment_map_map_type)
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        click(R.id.fragment_map_map_type)
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType)

        // Back on the map asks for confirmation in a close dialog, and its "yes" button finishes
        // the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        val close = latestDialog()
        assertTrue(close.isShowing)
        close.v<View>(R.id.dialog_close_button_yes).performClick()
        assertTrue(activity.isFinishing)
    }
}
