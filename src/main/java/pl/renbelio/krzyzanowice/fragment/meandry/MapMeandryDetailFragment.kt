/*
 * Shows one stored Meandry item on a map: onCreate picks the item from preferences by the position
 * set through onShown, and onViewCreated asks for fine location permission and then builds the
 * map, camera, marker and name label. onShown must run before onCreate, because position starts at
 * -1 and the lookup result is force-unwrapped. Every MapView lifecycle call is forwarded from the
 * fragment's matching callback. googleApiClient is created and connected in initMap and
 * disconnected in onDestroy, and a back press removes the fragment.
 */
package pl.renbelio.krzyzanowice.fragment.meandry

import android.Manifest
import android.annotation.SuppressLint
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
import pl.renbelio.krzyzanowice.model.Meandry
import pl.renbelio.krzyzanowice.utils.Image

class MapMeandryDetailFragment: BaseFragment(){

    override fun getLayout(): Int = layout

    private val layout: Int = R.layout.fragment_map_detail
    private lateinit var data : Meandry

    private lateinit var mapView: MapView

    //position and id passed in through onShown
    private var position = -1
    private var ids= -1

    override fun onShown(position: Int, ids: Int) {
        this.position = position
        this.ids = ids
        Log.e(TAG, this.position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws NullPointerException when no stored item has an id equal to position, for example
        // when onShown was never called and position is still -1.
        data = getObject()!!

        activity?.also { activity ->
            activity.onBackPressedDispatcher?.also { dispatcher ->
                dispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        removeFragment(this@MapMeandryDetailFragment)
                    }
                })
            }
        }
    }

    /**
     * Scans the stored array in order and returns the first item whose id equals position, so
     * position 3 selects the item with id 3 wherever it sits in the array; an empty array or no
     * match gives null.
     */
    private fun getObject(): Meandry?{

        /*This function looks up the stored Meandry whose ID
        matches the current position, then returns this object.
         */

        val meandry = preferences.getMeandryArray()
        for(item in meandry){
            if(item.id == this.position){
                return item
            }
        }
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapView = view.findViewById(R.id.map_view_detail)
        // The MapView has to receive onCreate with the saved state before getMapAsync is called in
        // initMap.
        mapView.onCreate(savedInstanceState)

        // Both the granted and the denied branch call initMap, so the map is always shown; the
        // permission only decides whether the my-location layer is switched on in onMapReady.
        Dexter.withContext(context)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                @SuppressLint("MissingPermission")
                override fun onPermissionGranted(response: PermissionGrantedResponse) {

                    Log.e("Permission", "Granted")

                    initMap()
                }
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {

                    Log.e("Permission", "RationaleShouldBeShown")

                    // A null token means the request is not continued, and initMap is not called
                    // from this branch.
                    token?.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Log.e("Permission", "Denied")
                    initMap()
                }
            }).check()
    }

    private fun initMap(){

        try {
            // An initialization failure is only printed, and the map setup goes on regardless.
            MapsInitializer.initialize(getMainActivity()!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        googleApiClient = GoogleApiClient.Builder(getMainActivity()!!.applicationContext).addApi(LocationServices.API).build()
        googleApiClient!!.connect()

        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                // The map can arrive after the fragment is detached, and requireContext below
                // would then throw.
                if (!isAdded) return

                //Map settings
                if (ContextCompat.checkSelfPermission(requireContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.isMyLocationEnabled = true
                }
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                map.uiSettings.isMapToolbarEnabled = true
                map.uiSettings.isZoomControlsEnabled = true
                map.uiSettings.isScrollGesturesEnabled = true
                map.uiSettings.isZoomGesturesEnabled = true
                map.uiSettings.isRotateGesturesEnabled = true
                map.uiSettings.isTiltGesturesEnabled = false

                map.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())
                setCameraPosition(map)

                // Unlike in setCameraPosition, a null latitude or longitude here is not caught and
                // ends the callback with an exception.
                val markerOptions = MarkerOptions().position(
                    LatLng(
                        data.latitude!!,
                        data.longitude!!
                    )
                ).title(
                    data.name
                )
                // An anchor of (0.5, 1.0) puts the bottom centre of the icon on the coordinate.
                map.addMarker(
                    markerOptions.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            Image.createMapMarkerIcon(
                                2,
                                requireContext()
                            )
                        )
                    ).anchor(0.5f, 1.0f)
                )

                // A 50-character name is shown as its first 40 characters followed by "...", 43
                // characters in total; a name of 40 characters or fewer is shown unchanged.
                view!!.findViewById<TextView>(R.id.fragment_map_detail_name).text =
                    if (data.name!!.length > 40) data.name!!.take(40) + "..." else data.name
            }
        })
    }

    /**
     * Centres the camera on the item at zoom 12 with a bearing of 360, which points north like 0;
     * every Error or Exception, including a null coordinate, is swallowed, so the camera stays
     * where it was.
     */
    private fun setCameraPosition(mMap: GoogleMap) {
        try {
            // for animating the camera
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(data.latitude!!, data.longitude!!))
                .zoom(12f).bearing(360f)
                .build()
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
        catch (e: Error) {
        }
        catch (e: Exception) {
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
        // The client is still null here if initMap never ran, and the safe call then skips the
        // disconnect.
        googleApiClient?.disconnect()
        removeFragment(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    private var googleApiClient: GoogleApiClient? = null

    companion object {
        private val TAG = MapMeandryDetailFragment::class.java.simpleName

    }

    /**
     * Inner class so that it can reach the fragment's activity; the popup view is inflated once,
     * when the adapter is created in onMapReady. Because getInfoWindow returns that same non-null
     * view for every marker, it replaces the whole default info window, and getInfoContents is
     * never used.
     */
    inner class GoogleMapInfoWindowAdapter: GoogleMap.InfoWindowAdapter {
        private val markerView: View

        init {
            markerView = activity!!.layoutInflater.inflate(R.layout.popup_map_detail, null)
        }

        override fun getInfoWindow(marker: Marker): View? {
            return markerView
        }

        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }
}
