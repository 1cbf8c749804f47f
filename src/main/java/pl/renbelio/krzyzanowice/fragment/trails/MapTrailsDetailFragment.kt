/*
 * Shows a single trail on a map. onShown records a position, onCreate uses it to find the stored
 * trail whose id equals it, and onViewCreated requests fine location through Dexter and builds the
 * map whatever the answer. When the map is ready, the callback configures gestures, moves the
 * camera, adds one marker and shows the trail name. Every fragment lifecycle callback from onStart
 * to onDestroy is forwarded to the MapView. onShown must run before onCreate: otherwise position
 * is still -1 and the lookup finds a trail only if one has id -1.
 */
package pl.renbelio.krzyzanowice.fragment.trails

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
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
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.model.Trails
import pl.renbelio.krzyzanowice.utils.Image

class MapTrailsDetailFragment : BaseFragment() {

    private val layout = R.layout.fragment_map_detail
    /**
     * Compared against trail ids in getObject, so it holds an id rather than a list index.
     */
    private var position = -1
    private var ids = -1
    private lateinit var mapView: MapView
    private lateinit var data: Trails

    private var googleApiClient: GoogleApiClient? = null

    companion object {

        private val TAG = MapTrailsDetailFragment::class.java.simpleName
    }

    override fun getLayout(): Int = layout

    override fun onShown(position: Int, ids: Int) {
        this.position = position
        this.ids = ids
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws NullPointerException when no stored trail has an id equal to position, so onShown
        // has to be called with a valid id beforehand.
        data = getObject()!!

        // Backpress
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@MapTrailsDetailFragment)
                }
            }
        )
    }

    /**
     * Scans the stored trails in order and returns the first whose id equals position, so a
     * duplicate id resolves to the earliest entry. An empty array, or no match, gives null.
     */
    private fun getObject(): Trails? {

        preferences.getTrailsArray().forEach {
            if (it.id == position) {
                return it
            }
        }
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mapView = view.findViewById(R.id.map_view_detail)
        mapView.onCreate(savedInstanceState)

        // Both the granted and denied branches call initMap, so the map is always built; only the
        // my-location layer depends on the answer.
        Dexter.withContext(context)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {

                override fun onPermissionGranted(
                    response: PermissionGrantedResponse
                ) {
                    Log.e("Permission", "Granted")
                    initMap()
                }

                override fun onPermissionDenied(
                    response: PermissionDeniedResponse
                ) {
                    Log.e("Permission", "Denied")
                    initMap()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    Log.e("Permission", "RationaleShouldBeShown")
                    // Continuing the request lets the system dialog appear, and the outcome then
                    // arrives in the granted or denied callback.
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    private fun initMap() {

        try {
            // A failed initialisation is only printed, and setup goes on. getMainActivity()!!
            // throws if no activity is available.
            MapsInitializer.initialize(getMainActivity()!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        googleApiClient = GoogleApiClient.Builder(getMainActivity()!!.applicationContext)
            .addApi(LocationServices.API)
            .build()
        googleApiClient?.connect()

        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                // The map can become ready after the fragment is detached, and requireContext
                // would throw then, so nothing is configured.
                if (!isAdded) return
                // Permission is checked again because enabling the my-location layer without it
                // raises a SecurityException.
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    map.isMyLocationEnabled = true
                }

                // Set the map type and configure map settings
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                map.uiSettings.isMapToolbarEnabled = true
                map.uiSettings.isZoomControlsEnabled = true
                map.uiSettings.isScrollGesturesEnabled = true
                map.uiSettings.isZoomGesturesEnabled = true
                map.uiSettings.isRotateGesturesEnabled = true
                map.uiSettings.isTiltGesturesEnabled = false
                map.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())

                // Any error while building or animating the camera is swallowed inside
                // setCameraPosition, so the marker is still added.
                setCameraPosition(map)

                // An anchor of (0.5, 1) puts the bottom centre of the icon on the trail's
                // coordinate.
                map.addMarker(
                    MarkerOptions()
                        .position(
                            LatLng(
                                data.latitude!!, data.longitude!!
                            )
                        )
                        .title(data.name)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                Image.createMapMarkerIcon(
                                    5,
                                    requireContext()
                                )
                            )
                        )
                        .anchor(0.5f, 1f)
                )

                // Names over 40 characters are shortened. For example, a 50-character name becomes
                // its first 40 characters plus "...", 43 in all, while a name of exactly 40 is
                // shown unchanged.
                view!!.findViewById<TextView>(R.id.fragment_map_detail_name).text =
                    if (data.name!!.length > 40) {
                        data.name!!.take(40) + "..."
                    } else {
                        data.name
                    }
            }
        })
    }

    private fun setCameraPosition(mMap: GoogleMap) {

        try {
            // Bearing 360 equals 0, so the map faces north, centred on the trail at zoom 12.
            val position = CameraPosition.Builder()
                .target(LatLng(data.latitude!!, data.longitude!!))
                .zoom(12f)
                .bearing(360f)
                .build()

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        } catch (e: Throwable) {
        }
    }

    override fun onStart() {
        super.onStart()
        // MapView must receive the host's lifecycle events to start, resume and release its map.
        mapView.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A fragment whose view is gone has no map state left to save.
        if (view != null) mapView.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        // The client exists only if initMap ran, which the safe call allows for.
        googleApiClient?.disconnect()
        removeFragment(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once for each adapter, so the same view is handed back for every marker.
         * activity!! throws if the fragment has no activity when the adapter is created.
         */
        private val markerView = this@MapTrailsDetailFragment.activity!!.layoutInflater.inflate(
            R.layout.popup_map_detail,
            null
        )

        /**
         * Returning a non-null view replaces the whole default info window, so getInfoContents is
         * never used. The marker argument is ignored, so the popup does not change with the
         * marker.
         */
        override fun getInfoWindow(marker: Marker): View {
            return markerView
        }

        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }
}
