/*
 * Shows the articles' points as markers on a Google map and lets the user filter them by four
 * categories. Tapping a marker opens a detail card with a route. onViewCreated creates the MapView
 * and requests fine location through Dexter; initMap runs whether permission is granted or denied
 * and adds a marker for each point that has both coordinates once the map is ready. addMapMarker
 * records in companion-level flags which categories (article ids 15 to 18) have markers, and
 * showFilterDialog reads those flags to show its switches and rebuild the markers. A marker tap
 * reaches onSelectMarker through the info window adapter, which turns the "<article id>.<point
 * id>" snippet back into the selected point.
 */
package pl.renbelio.lublinlrot.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import org.jsoup.Jsoup

import pl.renbelio.lublinlrot.MAP_CENTER
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.base.BaseFragment
import pl.renbelio.lublinlrot.models.Articles
import pl.renbelio.lublinlrot.models.PointArray
import pl.renbelio.lublinlrot.utils.AvailableNetwork
import pl.renbelio.lublinlrot.utils.Directions
import pl.renbelio.lublinlrot.utils.DirectionsCallback
import pl.renbelio.lublinlrot.utils.Events
import pl.renbelio.lublinlrot.utils.Image
import pl.renbelio.lublinlrot.utils.PlayAudioManager

class MapFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated; the lifecycle forwarders at the bottom of the class read it, so
     * they depend on onViewCreated having run first.
     */
    private lateinit var mapView: MapView

    companion object {
        private val TAG = MapFragment::class.java.simpleName

        /**
         * Kept in the companion, so it is shared by every MapFragment instance; initMap builds and
         * connects it and onDestroyView disconnects it.
         */
        private var googleApiClient: GoogleApiClient? = null

        /**
         * These say whether each category's filter switch starts checked. addMapMarker sets a flag
         * to true whenever it adds a marker of that category, and Apply in the filter dialog
         * overwrites all four with the switch states. Because they live in the companion, they
         * outlive the fragment instance.
         */
        private var isCatOne = false
        private var isCatTwo = false
        private var isCatThree = false
        private var isCatFour = false

        /**
         * Each holds the pointArray size of the last article of that category that went through
         * addMapMarker. That size counts every point in the article, including points without
         * coordinates. showFilterDialog only makes a category's row VISIBLE when the value is
         * above zero.
         */
        private var isCatOneSize = 0
        private var isCatTwoSize = 0
        private var isCatThreeSize = 0
        private var isCatFourSize = 0

        /**
         * Loaded from preferences in onViewCreated and shared through the companion. It is the
         * source for the first markers, for filter rebuilds and for the id lookup in
         * onSelectMarker.
         */
        var array: ArrayList<Articles> = arrayListOf()
    }

    override val layout: Int = R.layout.fragment_map

    /**
     * Null until onMapReady assigns it; Apply's myMap?.clear() does nothing while it is still
     * null.
     */
    var myMap: GoogleMap? = null
    /**
     * The route drawn for the last selected marker. It is removed whenever the card is hidden by a
     * map click, the filter button or a new marker selection.
     */
    var selectPolyline: Polyline? = null
    /**
     * Set only by the my-location listener, which is registered only when fine location is
     * granted; onSelectMarker asks for directions only when this is non-null.
     */
    var myLocation: LatLng? = null

    /**
     * Kept as fields because each dialog's button listeners are created before the dialog exists
     * and dismiss it through the field; every show call overwrites its field.
     */
    var dialogClose: AlertDialog? = null
    var dialogGPS: AlertDialog? = null
    var dialogFilter: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is enabled from the start and tied to this fragment's lifecycle, so while
        // the fragment is active a back press always opens the close dialog instead of going back.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                showCloseDialog()
            }
        })
    }

    override fun onShown(position: Int, point: PointArray) {
        // Only logs the position; the point is not used.
        Log.e(TAG, position.toString())
    }

    /**
     * On API 28 and above this reads LocationManager.isLocationEnabled. Below that it reads
     * Settings.Secure.LOCATION_MODE with LOCATION_MODE_OFF as the default, so a missing setting
     * counts as disabled.
     */
    fun isLocationEnabled(context: Context): Boolean? {
        return if (Build.VERSION.SDK_INT >= 28) {
            val lm = context
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.isLocationEnabled
        } else {
            val mode = Settings.Secure.getInt(
                context.contentResolver, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            )
            mode != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stops any audio that is still playing once the map screen is shown.
        if (PlayAudioManager.isPlay()) {
            PlayAudioManager.killMediaPlayer()
        }

        mapView = view.findViewById(R.id.mapView)
        // The MapView needs onCreate forwarded before getMapAsync is called, and
        // savedInstanceState lets it restore its own state.
        mapView.onCreate(savedInstanceState)

        // Both the granted and denied callbacks call initMap, so the map always loads. The
        // permission only decides, inside onMapReady, whether the my-location layer and the
        // location listener are switched on.
        Dexter.withContext(context)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    Log.e("Permission", "Granted")
                    initMap()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Log.e("Permission", "Denied")
                    initMap()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    Log.e("Permission", "RationaleShouldBeShown")
                    // Continues straight to the system request without showing any explanation
                    // first.
                    token?.continuePermissionRequest()
                }
            }).check()

        // The filter button hides the card and removes any route before it opens the dialog, so no
        // stale selection stays on a map that Apply may clear.
        requireView().findViewById<ImageView>(R.id.map_fragment_filter).setOnClickListener {

            if (requireView().findViewById<LinearLayout>(R.id.fragment_map_card_wrap).visibility == View.VISIBLE) {
                requireView().findViewById<LinearLayout>(R.id.fragment_map_card_wrap).visibility =
                    View.GONE
            }

            if (selectPolyline != null) {
                selectPolyline?.remove()
            }
            showFilterDialog()
        }

        // Read later by the marker loop in onMapReady, by Apply in the filter dialog and by the
        // lookup in onSelectMarker.
        array = preferences.getArticlesArray()
    }

    /**
     * Each switch starts from its companion flag, and a category row is shown only when its size
     * is above zero. Back and the close icon only dismiss the dialog. Apply clears the map,
     * gathers the articles for the checked switches, saves the switch states and adds their
     * markers again.
     */
    private fun showFilterDialog() {
        //<editor-fold defaultstate="collapsed" desc="Start alert dialog">
        val alertDialogBuilder = AlertDialog.Builder(context)
        val inflater = this.layoutInflater

        @SuppressLint("InflateParams") val dialogView =
            inflater.inflate(R.layout.dialog_filtr, null)
        alertDialogBuilder.setView(dialogView)
        // Not cancelable, so the dialog closes only through its three buttons.
        alertDialogBuilder.setCancelable(false)
        // </editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Initializations">
        val buttonClose = dialogView.findViewById<ImageView>(R.id.dialog_filter_button_close)
        val buttonBack = dialogView.findViewById<Button>(R.id.dialog_filter_button_back)
        val buttonApply = dialogView.findViewById<Button>(R.id.dialog_filter_button_apply)

        val switchOne = dialogView.findViewById<SwitchCompat>(R.id.cat_one_switch)
        switchOne.isChecked = isCatOne

        val switchTwo = dialogView.findViewById<SwitchCompat>(R.id.cat_two_switch)
        switchTwo.isChecked = isCatTwo

        val switchThree = dialogView.findViewById<SwitchCompat>(R.id.cat_three_switch)
        switchThree.isChecked = isCatThree

        val switchFour = dialogView.findViewById<SwitchCompat>(R.id.cat_four_switch)
        switchFour.isChecked = isCatFour

        if (isCatOneSize > 0) {
            dialogView.findViewById<LinearLayout>(R.id.cat_one_wrap).visibility = View.VISIBLE
        }
        if (isCatTwoSize > 0) {
            dialogView.findViewById<LinearLayout>(R.id.cat_two_wrap).visibility = View.VISIBLE
        }
        if (isCatThreeSize > 0) {
            dialogView.findViewById<LinearLayout>(R.id.cat_three_wrap).visibility = View.VISIBLE
        }
        if (isCatFourSize > 0) {
            dialogView.findViewById<LinearLayout>(R.id.cat_four_wrap).visibility = View.VISIBLE
        }
        //</editor-fold>

        buttonBack.setOnClickListener {
            dialogFilter!!.dismiss()
        }

        buttonApply.setOnClickListener {

            // clear() removes every marker and polyline, the selected route included, before the
            // chosen categories are drawn again.
            myMap?.clear()

            val articlesTmpArray = ArrayList<Articles>()

            val isCatOneTmp = dialogView.findViewById<SwitchCompat>(R.id.cat_one_switch).isChecked
            if (isCatOneTmp) {
                // Each switch matches articles by id, in switch order 15, 16, 17, 18. For example,
                // with switches one and three checked, the articles with id 15 are gathered and
                // then those with id 17.
                val arr = array.filter { e -> e.id == 15 }
                articlesTmpArray.addAll(arr)
            }
            // Saved right after the switch is read. In the loop below, addMapMarker sets to true
            // only the flags of categories that were just gathered, so unchecked categories stay
            // false.
            isCatOne = isCatOneTmp

            val isCatTwoTmp = dialogView.findViewById<SwitchCompat>(R.id.cat_two_switch).isChecked
            if (isCatTwoTmp) {
                val arr = array.filter { e -> e.id == 16 }
                articlesTmpArray.addAll(arr)
            }
            isCatTwo = isCatTwoTmp

            val isCatThreeTmp = dialogView.findViewById<SwitchCompat>(R.id.cat_three_switch).isChecked
            if (isCatThreeTmp) {
                val arr = array.filter { e -> e.id == 17 }
                articlesTmpArray.addAll(arr)
            }
            isCatThree = isCatThreeTmp

            val isCatFourTmp = dialogView.findViewById<SwitchCompat>(R.id.cat_four_switch).isChecked
            if (isCatFourTmp) {
                val arr = array.filter { e -> e.id == 18 }
                articlesTmpArray.addAll(arr)
            }
            isCatFour = isCatFourTmp


            // Works the same way as the loop in onMapReady: points that lack either coordinate are
            // skipped, and the article's whole pointArray size is passed as the count.
            for (element in articlesTmpArray) {
                if (element.pointArray!!.isNotEmpty()) {
                    element.pointArray.forEach {
                        if (it.latitude != null && it.longitude != null) {
                            addMapMarker(
                                myMap!!,
                                LatLng(it.latitude!!, it.longitude!!),
                                it.name,
                                element.id!!,
                                it.id!!,
                                it.marker!!,
                                element.pointArray.size
                            )
                        }
                    }
                }
            }

            dialogFilter!!.dismiss()
        }

        buttonClose.setOnClickListener {
            dialogFilter!!.dismiss()
        }

        dialogFilter = alertDialogBuilder.create()
        dialogFilter!!.show()
    }

    private fun initMap() {
        // If location services are off, the GPS dialog is shown, but map setup below still
        // continues.
        if (isLocationEnabled(requireContext()) != null && !isLocationEnabled(requireContext())!!) {
            showGPSDialog()
        }

        try {

            try {
                // If initialisation fails, the error is printed and the API client and map setup
                // still run.
                MapsInitializer.initialize(mainActivity!!.applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Built on the application context, so the client is not tied to this fragment's view.
            googleApiClient = GoogleApiClient.Builder(mainActivity!!.applicationContext)
                .addApi(LocationServices.API)
                .build()
            googleApiClient!!.connect()

            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    myMap = googleMap

                    // Permission is checked again here because initMap also runs after a denial,
                    // and isMyLocationEnabled needs fine location granted.
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        googleMap.isMyLocationEnabled = true

                        // Keeps myLocation current so that onSelectMarker can ask for a route from
                        // it.
                        googleMap.setOnMyLocationChangeListener { location ->
                            myLocation =
                                LatLng(location.latitude, location.longitude)
                        }
                    }

                    googleMap.mapType = GoogleMap.MAP_TYPE_TERRAIN

                    googleMap.uiSettings.isMapToolbarEnabled = true
                    googleMap.uiSettings.isZoomControlsEnabled = true

                    googleMap.uiSettings.isScrollGesturesEnabled = true
                    googleMap.uiSettings.isZoomGesturesEnabled = true
                    googleMap.uiSettings.isRotateGesturesEnabled = true
                    googleMap.uiSettings.isTiltGesturesEnabled = false

                    // The adapter's getInfoWindow works as the marker-tap hook: it opens the card
                    // for the tapped marker.
                    googleMap.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())

                    // Moves the camera to MAP_CENTER at zoom 8; a bearing of 360 degrees points
                    // north, the same as 0.
                    googleMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder().target(
                                MAP_CENTER
                            ).zoom(
                                8f
                            ).bearing(360f).build()
                        )
                    )

                    // The view's tag holds the current map type, and the image shows the type a
                    // click switches to. Only the two tag strings do anything, so the tag set in
                    // the layout decides whether the first click works; the map starts in terrain.
                    requireView().findViewById<ImageView>(R.id.fragment_map_map_type)
                        .setOnClickListener {
                            if (it.tag.toString() == "maptypeterrain") {
                                googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                                requireView().findViewById<ImageView>(R.id.fragment_map_map_type)
                                    .setImageResource(R.drawable.maptypeterrain)
                                it.tag = "maptypehybrid"
                            } else if (it.tag.toString() == "maptypehybrid") {
                                googleMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
                                requireView().findViewById<ImageView>(R.id.fragment_map_map_type)
                                    .setImageResource(R.drawable.maptypehybrid)
                                it.tag = "maptypeterrain"
                            }
                        }

                    // The article id becomes the marker's type. Points missing either coordinate
                    // get no marker.
                    array.forEach {
                        if (it.pointArray!!.isNotEmpty()) {
                            it.pointArray.forEach { it2 ->
                                if (it2.latitude != null && it2.longitude != null) {
                                    addMapMarker(
                                        googleMap,
                                        LatLng(it2.latitude!!, it2.longitude!!),
                                        it2.name,
                                        it.id!!,
                                        it2.id!!,
                                        it2.marker!!,
                                        it.pointArray.size
                                    )
                                }
                            }
                        }
                    }

                    // A click on an empty part of the map hides the card and removes the current
                    // route.
                    googleMap.setOnMapClickListener {
                        if (requireView().findViewById<LinearLayout>(R.id.fragment_map_card_wrap).visibility == View.VISIBLE) {
                            requireView().findViewById<LinearLayout>(R.id.fragment_map_card_wrap).visibility =
                                View.GONE
                        }

                        if (selectPolyline != null) {
                            selectPolyline?.remove()
                        }
                    }
                }
            })

        } catch (err: java.lang.Error) {
        } catch (e: Exception) {
        }

    }

    //---------------------------------------------------------------- Map Methods
    fun addMapMarker(
        mMap: GoogleMap,
        coordinate: LatLng,
        name: String?,
        type: Int,
        pointID: Int,
        marker: String,
        count: Int
    ) {
        try {
            // This is category bookkeeping for the filter dialog. Ids other than 15 to 18 still
            // get a marker but change no flags.
            when (type) {
                15 -> {
                    isCatOne = true
                    isCatOneSize = count
                }
                16 -> {
                    isCatTwo = true
                    isCatTwoSize = count
                }
                17 -> {
                    isCatThree = true
                    isCatThreeSize = count
                }
                18 -> {
                    isCatFour = true
                    isCatFourSize = count
                }
            }

            // The snippet carries the lookup key: article 16 with point 203 gives "16.203", which
            // onSelectMarker splits back into both ids.
            val markerOptions = MarkerOptions()
                .position(coordinate)
                .title(name)
                .snippet("$type.$pointID")

            // An anchor of (0.5, 1.0) puts the bottom centre of the custom icon on the coordinate.
            mMap.addMarker(
                markerOptions.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        Image.createMapMarkerIcon(
                            marker, requireContext()
                        )
                    )
                )
                    .anchor(0.5f, 1.0f)
            )

        } catch (e: java.lang.Exception) {
        } catch (err: java.lang.Error) {
        }
    }

    /**
     * Fills the card from the point found through the marker's snippet. It also wires the card's
     * navigation and details buttons, and requests a route when the user's position is known.
     */
    private fun onSelectMarker(marker: Marker) {

        requireView().findViewById<LinearLayout>(R.id.fragment_map_card_wrap).visibility =
            View.VISIBLE

        // Setting a click listener makes the card clickable, so taps on it are consumed and do not
        // reach the map underneath.
        requireView().findViewById<LinearLayout>(R.id.fragment_map_card_wrap)
            .setOnClickListener { }

        // snippet has the form "<article id>.<point id>"
        val snippet = marker.snippet.split('.')
        // Splitting "16.203" gives ["16", "203"]. The first article with id 16 is taken, then the
        // first of its points with id 203.
        val selectedArticles = array.filter { it.id == snippet[0].toInt() }[0]
        val selectedPoint =
            selectedArticles.pointArray!!.filter { it.id == snippet[1].toInt() }[0]

        requireView().findViewById<TextView>(R.id.fragment_map_card_name).text = marker.title

        // The description is HTML, so html2text strips it to plain text; a null description hides
        // the view.
        if (selectedPoint.desc != null) {
            requireView().findViewById<TextView>(R.id.fragment_map_card_desc).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_map_card_desc).text =
                html2text(selectedPoint.desc)
        } else {
            requireView().findViewById<TextView>(R.id.fragment_map_card_desc).visibility =
                View.GONE
        }

        if (selectedPoint.banner != null) {
            requireView().findViewById<ImageView>(R.id.fragment_map_card_image).visibility =
                View.VISIBLE

            // With no network the banner view is hidden instead of being loaded; if Glide throws
            // while starting the load, the view is hidden too.
            if (!AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
                requireView().findViewById<ImageView>(R.id.fragment_map_card_image).visibility =
                    View.GONE
            } else {
                try {
                    Glide.with(requireContext())
                        .load(selectedPoint.banner)
                        .into(requireView().findViewById(R.id.fragment_map_card_image))
                } catch (error: Exception) {
                    error.printStackTrace()
                    requireView().findViewById<ImageView>(R.id.fragment_map_card_image).visibility =
                        View.GONE
                }
            }

        } else {
            requireView().findViewById<ImageView>(R.id.fragment_map_card_image).visibility =
                View.GONE
        }

        // The distance text is reset here and replaced only if a route result arrives with a
        // distance.
        requireView().findViewById<TextView>(R.id.fragment_map_card_distance).text = "00km"

        requireView().findViewById<ImageView>(R.id.fragment_map_card_button_nav)
            .setOnClickListener {
                // Passes the marker's coordinates as a "lat, lng" string.
                Events.openGoogleNav(
                    requireContext(),
                    "${marker.position.latitude}, ${marker.position.longitude}"
                )
            }

        // Directions are requested only when myLocation is known. On success the polyline is
        // stored so that the next map click, filter or selection can remove it.
        if (myLocation != null) {
            Directions().getDirection(
                marker,
                myLocation,
                myMap!!,
                mainActivity!!,
                object : DirectionsCallback {
                    override fun onSuccess(polyline: Polyline, duration: String?, distance: String?) {
                        selectPolyline = polyline
                        if (distance != null) {
                            requireView().findViewById<TextView>(R.id.fragment_map_card_distance).text =
                                distance
                        }
                    }

                    override fun onFailure(message: String) {
                        Log.e("Directions() onFailure", message)
                    }
                }
            )
        }

        requireView().findViewById<Button>(R.id.fragment_map_card_button_more)
            .setOnClickListener {
                // Opens the detail screen for the selected point.
                addFragment(DetailFragment(), 0, selectedPoint)
            }
    }

    fun html2text(html: String?): String {
        // Jsoup parses the fragment and text() returns only its visible text, with whitespace
        // normalised.
        return Jsoup.parse(html).text()
    }

    override fun onResume() {
        super.onResume()
        // The MapView has to receive the host's lifecycle calls, so onResume, onPause, onDestroy
        // and onLowMemory are passed on to it.
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disconnects the shared client that initMap connected.
        googleApiClient?.disconnect()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * Opened by the back-press callback; Yes finishes the hosting activity, and No or the close
     * icon only dismiss the dialog.
     */
    private fun showCloseDialog() {
        //<editor-fold defaultstate="collapsed" desc="Start alert dialog">
        val alertDialogBuilder = AlertDialog.Builder(context)
        val inflater = this.layoutInflater
        @SuppressLint("InflateParams") val dialogView =
            inflater.inflate(R.layout.dialog_close, null)
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setCancelable(false)
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Initializations">
        val buttonClose = dialogView.findViewById<ImageView>(R.id.dialog_close_button_close)
        val buttonYes = dialogView.findViewById<Button>(R.id.dialog_close_button_yes)
        val buttonNo = dialogView.findViewById<Button>(R.id.dialog_close_button_no)
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Listeners">
        buttonYes.setOnClickListener {
            mainActivity!!.finish()
        }

        buttonNo.setOnClickListener {
            dialogClose!!.dismiss()
        }

        buttonClose.setOnClickListener {
            dialogClose!!.dismiss()
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Return Dialog">
        dialogClose = alertDialogBuilder.create()
        dialogClose!!.show()
        // </editor-fold>
    }

    /**
     * Offered by initMap when location is off. Yes opens the system location settings and
     * dismisses the dialog; the other two buttons only dismiss it.
     */
    private fun showGPSDialog() {
        try {
            //<editor-fold defaultstate="collapsed" desc="Start alert dialog">
            val alertDialogBuilder = AlertDialog.Builder(context)
            val inflater = this.layoutInflater
            @SuppressLint("InflateParams") val dialogView =
                inflater.inflate(R.layout.dialog_gps, null)
            alertDialogBuilder.setView(dialogView)
            alertDialogBuilder.setCancelable(false)
            // </editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Initializations">
            val buttonClose = dialogView.findViewById<ImageView>(R.id.dialog_gps_button_close)
            val buttonYes = dialogView.findViewById<Button>(R.id.dialog_gps_button_yes)
            val buttonNo = dialogView.findViewById<Button>(R.id.dialog_gps_button_no)
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Listeners">
            buttonClose.setOnClickListener {
                dialogGPS!!.dismiss()
            }

            buttonYes.setOnClickListener {
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    0
                )
                dialogGPS!!.dismiss()
            }

            buttonNo.setOnClickListener {
                dialogGPS!!.dismiss()
            }
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Return Dialog">
            dialogGPS = alertDialogBuilder.create()
            dialogGPS!!.show()
            // </editor-fold>
        } catch (err: java.lang.Error) {
        } catch (e: Exception) {
        }
    }

    //---------------------------------------------------------------- Google Map InfoWindowAdapter
    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once per adapter and returned for every marker, so all markers share one popup
         * view.
         */
        private val markerView: View = activity!!.layoutInflater.inflate(R.layout.popup_map, null)

        /**
         * The map calls this when a marker's info window is about to open. It clears the previous
         * card and route first, so only one selection is shown at a time.
         */
        override fun getInfoWindow(marker: Marker): View {
            if (requireView().findViewById<LinearLayout>(R.id.fragment_map_card_wrap).visibility == View.VISIBLE) {
                requireView().findViewById<LinearLayout>(R.id.fragment_map_card_wrap).visibility =
                    View.GONE
            }

            if (selectPolyline != null) {
                selectPolyline?.remove()
            }
            onSelectMarker(marker)
            return markerView
        }

        override fun getInfoContents(marker: Marker): View? {
            // The map calls getInfoContents only when getInfoWindow returns null, which never
            // happens here.
            return null
        }

    }
}
