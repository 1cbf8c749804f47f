/*
 * Shows one monument on a map. onShown stores the position, and onCreate uses it to find the
 * Monuments entry from preferences whose id matches. onViewCreated creates the MapView and asks
 * for fine location. initMap then runs whether the permission is granted or denied: it connects a
 * location API client and configures the map asynchronously with a custom marker, an info window
 * and the truncated name. Each fragment lifecycle callback is forwarded to the MapView, and
 * onShown must run before onCreate for the lookup to succeed.
 */
package pl.renbelio.krzyzanowice.fragment.monuments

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
import pl.renbelio.krzyzanowice.model.Monuments
import pl.renbelio.krzyzanowice.utils.Image

class MapMonumentsDetailFragment : BaseFragment() {

    private lateinit var mapView: MapView
    override fun getLayout(): Int = R.layout.fragment_map_detail

    /**
     * Stays -1 until onShown sets it, and getObject compares it against each monument id.
     */
    private var position = -1
    private var ids = -1
    private lateinit var data: Monuments

    override fun onShown(position: Int, ids: Int) {
        this.position = position
        this.ids = ids
        Log.e(TAG, "$position")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no entry's id matches position, getObject returns null and the !! throws here, which
        // is why onShown has to come first.
        data = getObject()!!

        // Registering with this fragment as lifecycle owner ties the callback to it, and while it
        // is enabled, back presses remove the fragment instead of going to the activity.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@MapMonumentsDetailFragment)
            }
        })

    }

    private fun getObject(): Monuments? {
        for (element in preferences.getMonumentsArray()) {
            // Entries with a null id are skipped, and with duplicate ids the first match in the
            // array wins.
            if (element.id != null && element.id == position) {
                return element
            }
        }
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mapView = view.findViewById(R.id.map_view_detail)
        // Passing savedInstanceState lets the MapView restore the state it saved in
        // onSaveInstanceState.
        mapView.onCreate(savedInstanceState)

        // The permission result only decides whether the my-location layer is shown, since both
        // outcomes call initMap and onMapReady checks the permission again.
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

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    Log.e("Permission", "RationaleShouldBeShown")
                    // Continuing the request shows the system permission dialog without any custom
                    // rationale.
                    token?.continuePermissionRequest()
                }
            }).check()

    }

    private fun initMap() {
        try {
            // Any exception from initialize is printed and ignored, so map setup still goes ahead.
            MapsInitializer.initialize(getMainActivity()!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val applicationContext = getMainActivity()!!.applicationContext
        // Kept in a field so onDestroy can disconnect it.
        googleApiClient =
            GoogleApiClient.Builder(applicationContext).addApi(LocationServices.API).build()
        googleApiClient?.connect()
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mMap: GoogleMap) {
                // The map can become ready after the fragment is detached, and requireContext or
                // requireView would then throw.
                if (!isAdded) return
                if (ContextCompat.checkSelfPermission(
                        this@MapMonumentsDetailFragment.requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) mMap.isMyLocationEnabled = true

                mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                mMap.uiSettings.isMapToolbarEnabled = true
                mMap.uiSettings.isZoomControlsEnabled = true
                mMap.uiSettings.isScrollGesturesEnabled = true
                mMap.uiSettings.isZoomGesturesEnabled = true
                mMap.uiSettings.isRotateGesturesEnabled = true
                mMap.uiSettings.isTiltGesturesEnabled = false
                mMap.infoWindowAdapter = GoogleMapInfoWindowAdapter()

                // setCameraPosition swallows any throwable, but the marker below reads latitude
                // and longitude with !! outside a try, so a null coordinate still throws there.
                setCameraPosition(mMap)
                mMap.addMarker(
                    MarkerOptions().position(
                        LatLng(
                            data.latitude!!,
                            data.longitude!!
                        )
                    )
                        .title(data.name)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                Image.createMapMarkerIcon(
                                    3, this@MapMonumentsDetailFragment.requireContext()
                                )
                            )
                        )
                        .anchor(0.5f, 1f)
                )

                // A 50-character name shows its first 40 characters plus "...", 43 in all, and a
                // name of 40 or fewer is shown unchanged.
                requireView().findViewById<TextView>(R.id.fragment_map_detail_name).text =
                    if (data.name!!.length > 40) data.name!!.take(40) + "..." else data.name
            }
        })
    }

    private fun setCameraPosition(mMap: GoogleMap) {
        try {
            // Zoom 12 centres on the monument, and a bearing of 360 degrees points north, the same
            // as 0.
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(data.latitude!!, data.longitude!!)).zoom(12.0f).bearing(360.0f)
                .build()
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        } catch (e: Throwable) {
        }
    }

    override fun onStart() {
        super.onStart()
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
        googleApiClient?.disconnect()
        removeFragment(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * Because getInfoWindow returns a non-null view, the map uses that view as the whole window
     * and never asks getInfoContents. The same view is returned for every marker.
     */
    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once, when onMapReady builds the adapter after the isAdded check, so activity
         * is attached at that point.
         */
        private val markerView: View =
            activity!!.layoutInflater.inflate(R.layout.popup_map_detail, null)

        override fun getInfoWindow(marker: Marker): View? {
            return markerView
        }

        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }

    /**
     * Null until initMap runs, and the safe call in onDestroy covers the case where it never did.
     */
    private var googleApiClient: GoogleApiClient? = null

    companion object {
        /**
         * Log tag used by onShown.
         */
        private val TAG = MapMonumentsDetailFragment::class.java.simpleName
    }

}
