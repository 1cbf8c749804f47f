/*
 * Shows one saved place on a Google map, with a custom marker, an info window and a shortened
 * title. getObject finds the place whose id equals the position stored by onShown; if none
 * matches, or onShown has not run and the position is still -1, the !! in onCreate throws.
 * onViewCreated asks for fine location, and either answer leads to initMap, which connects a
 * location client, sets up the map, moves the camera and adds the marker. Each lifecycle callback
 * is passed on to the MapView, and onDestroy also disconnects the client.
 */
package pl.renbelio.krzyzanowice.fragment.places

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
import pl.renbelio.krzyzanowice.model.Places
import pl.renbelio.krzyzanowice.utils.Image

class MapPlacesDetailFragment : BaseFragment()
{
    private var googleApiClient: GoogleApiClient? = null

    companion object {
        private val TAG : String = MapPlacesDetailFragment::class.java.simpleName
    }

    private val layout : Int = R.layout.fragment_map_detail
    private lateinit var mapView : MapView
    private lateinit var data : Places
    /**
     * Both stay -1 until onShown sets them; getObject matches place ids against position.
     */
    private var position : Int = -1
    private var ids : Int = -1

    override fun getLayout() = layout

    override fun onShown(position: Int, ids: Int)
    {
        this.position = position
        this.ids = ids

        Log.e(TAG,""+position)
    }

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)

        data = getObject()!!

        // This fragment is the callback's lifecycle owner, so the back press removes it only while
        // it is at least started.
        this.activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true)
        {
            override fun handleOnBackPressed()
            {
                removeFragment(this@MapPlacesDetailFragment)
            }
        })
    }

    private fun getObject(): Places?
    {
        preferences.getPlacesArray().forEach {
            // The first place whose id equals position is returned, and a null id never matches.
            if (it.id != null && it.id == this@MapPlacesDetailFragment.position) return it
        }

        return null
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?)
    {
        super.onViewCreated(view,savedInstanceState)

        mapView = view.findViewById(R.id.map_view_detail)
        // The MapView needs onCreate before the start, resume and other calls below are passed on
        // to it, and it restores its own state from the saved bundle.
        mapView.onCreate(savedInstanceState)

        Dexter.withContext(context)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener
                {
                    override fun onPermissionGranted(response: PermissionGrantedResponse)
                    {
                        Log.e("Permission", "Granted")

                        // Both the grant and the denial call initMap; without the permission the
                        // map only lacks the my-location layer.
                        initMap()
                    }

                    /* THE MAP IS SHOWN EVEN WITHOUT THE PERMISSION */

                    override fun onPermissionDenied(response: PermissionDeniedResponse)
                    {
                        Log.e("Permission", "Denied")

                        initMap()
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?)
                    {
                        Log.e("Permission", "RationaleShouldBeShown")

                        // Continuing the request shows the system dialog again without a custom
                        // rationale.
                        token?.continuePermissionRequest()
                    }

                })
                .check()
    }

    /* GOOGLE MAPS SETTINGS */

    private fun initMap()
    {
        try
        {
            // A failed initialize is only printed, and setup continues.
            MapsInitializer.initialize(getMainActivity()!!.applicationContext)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        googleApiClient = GoogleApiClient.Builder(getMainActivity()!!.applicationContext).addApi(LocationServices.API).build()
        googleApiClient!!.connect()

        // The map can arrive after the fragment is detached; the isAdded check returns first,
        // before requireContext or getView could throw. The title is then cut to 40 characters: a
        // 50-character name shows its first 40 characters plus "...", and a 40-character name
        // shows unchanged.
        mapView.getMapAsync{ mMap: GoogleMap ->
            if (!isAdded) return@getMapAsync

            // initMap also runs after a denial, so the permission is checked again here, because
            // enabling the my-location layer requires it.
            if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mMap.isMyLocationEnabled = true
            }

            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            mMap.uiSettings.isMapToolbarEnabled = true
            mMap.uiSettings.isZoomControlsEnabled = true
            mMap.uiSettings.isScrollGesturesEnabled = true
            mMap.uiSettings.isZoomGesturesEnabled = true
            mMap.uiSettings.isRotateGesturesEnabled = true
            mMap.uiSettings.isTiltGesturesEnabled = false

            // The adapter supplies the whole window, so every marker shows the same popup view.
            mMap.infoWindowAdapter = GoogleMapInfoWindowAdapter()

            setCameraPosition(mMap)

            /* SET THE PLACE MARKER */

            mMap.addMarker(MarkerOptions()
                    .position(LatLng(data.latitude!!, data.longitude!!))
                    .title(data.name)
                    .icon(BitmapDescriptorFactory.fromBitmap(Image.createMapMarkerIcon(1,requireContext())))
                    .anchor(0.5f,1.0f)
            )

            /* SET TITLE */

            getView()!!.findViewById<TextView>(R.id.fragment_map_detail_name).text = if (data.name!!.length > 40) data.name!!.take(40).plus("...") else data.name
        }
    }

    private fun setCameraPosition(mMap : GoogleMap)
    {
        try
        {
            // Zoom 12 is at city level, and bearing 360 points north, the same as 0. Any error,
            // such as a null coordinate, is swallowed and the camera stays where it is.
            val cameraPosition: CameraPosition = CameraPosition.Builder().target(LatLng(data.latitude!!, data.longitude!!))
                    .zoom(12f)
                    .bearing(360f)
                    .build()

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
        catch (e: Throwable) { }
    }

    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter
    {
        // The popup is inflated once when the adapter is created, with no parent, and that view is
        // reused for every marker.
        private val markerView: View = this@MapPlacesDetailFragment.activity!!.layoutInflater.inflate(R.layout.popup_map_detail,null)

        override fun getInfoWindow(marker: Marker): View?
        {
            return markerView
        }

        override fun getInfoContents(marker: Marker): View?
        {
            // Returning null here has no effect, because getInfoWindow always supplies a view.
            return null
        }
    }

    override fun onStart()
    {
        super.onStart()
        mapView.onStart()
    }

    override fun onStop()
    {
        super.onStop()
        mapView.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // A fragment whose view is gone has no map state left to save.
        if (view != null) mapView.onSaveInstanceState(outState)
    }

    override fun onResume()
    {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause()
    {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        mapView.onDestroy()
        // The client is null if initMap never ran, and the safe call skips it.
        googleApiClient?.disconnect()

        // The fragment removes itself on destroy, just as it does on a back press.
        removeFragment(this@MapPlacesDetailFragment)
    }

    override fun onLowMemory()
    {
        super.onLowMemory()
        // The map is told about low memory so that it can free its caches.
        mapView.onLowMemory()
    }
}
