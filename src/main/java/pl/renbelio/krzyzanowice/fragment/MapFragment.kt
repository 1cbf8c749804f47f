/*
 * Shows points of interest from a server as map markers, with a category filter dialog and a
 * detail card for each object. Once the location permission request settles, whether granted or
 * not, initMap prepares the map; when it is ready, the camera is centred and getObjects loads
 * objects. getObjects caches the list in preferences, and createMapMarker and addMapMarker draw
 * the markers while setting one flag field per category that appears. The filter dialog reads
 * those flags into its switches and calls getObjects again. Tapping an info window looks the
 * object up in the cached list using the snippet and opens buildCardDialog.
 */
package pl.renbelio.krzyzanowice.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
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
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.IOException
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.base.RetrofitClient
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.model.Objects
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import pl.renbelio.krzyzanowice.utils.Events
import pl.renbelio.krzyzanowice.utils.Image
import retrofit2.Call
import retrofit2.Response

/**
 * The map, filter and card all run through the single MapView below, so each lifecycle override
 * forwards its call to it.
 */
class MapFragment : BaseFragment() {

    override fun getLayout(): Int = R.layout.fragment_map
    private lateinit var mapView: MapView
    /**
     * These five flags record which categories drew at least one marker in the last pass.
     * createMapMarker clears them and addMapMarker sets them; the filter dialog then starts its
     * switches from them.
     */
    private var isFilterMonuments = false
    private var isFilterMeandry = false
    private var isFilterPlaces = false
    private var isFilterFauna = false
    private var isFilterTrails = false
    /**
     * Holds the filter dialog's scroll view only while that dialog is open, so
     * onConfigurationChanged can resize it; both dialog buttons clear it again.
     */
    private var filterScrollView: ScrollView? = null
    private var dialogCard: AlertDialog? = null
    private var dialogFilter: AlertDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mapView = view.findViewById(R.id.mapView)
        // MapView needs onCreate before getMapAsync or any of the forwarded lifecycle calls.
        mapView.onCreate(savedInstanceState)
        // The permission only decides whether the my-location layer is turned on. Both the granted
        // and the denied path go on to initMap, so the map and markers appear either way.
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

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken?) {
                    Log.e("Permission", "RationaleShouldBeShown")
                    // Continues to the system permission prompt without showing an in-app
                    // rationale first.
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    private fun initMap() {
        try {
            // Initialises the Maps SDK so that factories such as BitmapDescriptorFactory and
            // CameraUpdateFactory can be used. A failure is only printed, and setup continues.
            MapsInitializer.initialize(getMainActivity()!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Connected here and disconnected in onDestroy.
        googleApiClient = GoogleApiClient.Builder(getMainActivity()!!.applicationContext).addApi(LocationServices.API).build()
        googleApiClient!!.connect()

        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                // The map may become ready after the fragment has been detached. Returning here
                // avoids requireContext and view!! throwing below.
                if (!isAdded) return
                // Enabling the my-location layer without the permission throws a
                // SecurityException, so it is only switched on when the permission is held.
                if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.isMyLocationEnabled = true
                }
                map.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener{
                    override fun onInfoWindowClick(marker: Marker) {
                        // The snippet holds "<id>.<type>"
                        val id = marker.snippet
                        // Example: the snippet "12.3" splits into ["12", "3"], so markerId is 12
                        // and categoryId is "3". The category is taken from the last character
                        // only.
                        val array = id.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val categoryId = id.takeLast(1)
                        val markerId = Integer.parseInt(array[0])
                        // The lookup uses the list that preferences holds, which is the last list
                        // that was fetched and cached, not the list the markers were drawn from.
                        val finalArray = preferences.getObjectsArray()
                        val resultArray = ArrayList<Objects>()
                        for (i in finalArray) {
                            if (i.type?.equals(Integer.parseInt(categoryId)) == true) {
                                resultArray.add(i)
                            }
                        }
                        // Every object matching both the type and the id opens a card. Phone is
                        // passed as null, so the card's phone row is always hidden from this path.
                        for (i in resultArray) {
                            if (i.id?.equals(markerId) == true) {
                                buildCardDialog(
                                    i.banner!!,
                                    i.name!!,
                                    i.address,
                                    null,
                                    i.desc,
                                    i.gallery,
                                    i.latitude,
                                    i.longitude
                                )
                            }
                        }
                    }

                })
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                map.uiSettings.isMapToolbarEnabled = true
                map.uiSettings.isZoomControlsEnabled = true
                map.uiSettings.isScrollGesturesEnabled = true
                map.uiSettings.isZoomGesturesEnabled = true
                map.uiSettings.isRotateGesturesEnabled = true
                map.uiSettings.isTiltGesturesEnabled = false
                map.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())
                // The camera is animated first, and then all categories except fauna are requested
                // for the first load.
                setCameraPosition(map)
                getObjects(map, "monuments;meandry;places;trails")

                // The filter button only works after the map is ready, so buildFilterDialog always
                // gets a non-null map from here.
                view!!.findViewById<ImageView>(R.id.map_fragment_filter)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            buildFilterDialog(map)
                        }
                    })
            }
        })
    }

    /**
     * Fills the card layout from the arguments and keeps the created dialog in dialogCard, so the
     * close button can dismiss it. Any null optional argument hides or skips its part of the card.
     */
    fun buildCardDialog(
        banner: String,
        name: String,
        address: String?,
        phone: String?,
        html: String?,
        gallery: Int?,
        latitude: Double?,
        longitude: Double?
    ) {
        val alertDialog = AlertDialog.Builder(context)
        val alertLayout = layoutInflater.inflate(R.layout.dialog_card, null)
        alertDialog.setView(alertLayout)

        // The gallery icon is shown only when the object has a gallery value. That value is sent
        // to GalleryActivity as a string extra named "position".
        if (gallery != null) {
            alertLayout.findViewById<ImageView>(R.id.dialog_card_gallery).visibility = View.VISIBLE
            alertLayout.findViewById<ImageView>(R.id.dialog_card_gallery).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val intent = Intent(requireContext(), GalleryActivity::class.java)
                    intent.putExtra("position", gallery.toString())
                    startActivity(intent)
                }
            })
        }

        try {
            // Picasso loads the banner asynchronously. If the load fails, the logo drawable
            // replaces it, but only on API 21 and above, where Context.getDrawable exists.
            Picasso.get().load(banner)
                .into(alertLayout.findViewById<ImageView>(R.id.dialog_card_image), object : Callback {
                    override fun onSuccess() {
                        Log.d(ContentValues.TAG, "success")
                    }

                    override fun onError(exception: Exception) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            alertLayout.findViewById<ImageView>(R.id.dialog_card_image)
                                .setImageDrawable(context!!.getDrawable(R.drawable.ic_logo))
                        }
                    }
                });
        } catch (e: Exception) {
            e.printStackTrace()
        }

        alertLayout.findViewById<TextView>(R.id.dialog_card_name).text = name

        alertLayout.findViewById<ImageView>(R.id.dialog_card_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialogCard!!.dismiss()
            }
        })

        // The description is rendered by initWebView. It is skipped when there is no text or when
        // the fragment has no context.
        if (html != null) {
            context?.let { initWebView(alertLayout.findViewById<WebView>(R.id.dialog_card_web_view), it, html) }
        }

        if (phone == null) {
            alertLayout.findViewById<LinearLayout>(R.id.dialog_card_phone_wrap).visibility = View.GONE
        } else {
            alertLayout.findViewById<TextView>(R.id.dialog_card_phone).text = phone
            alertLayout.findViewById<LinearLayout>(R.id.dialog_card_phone_wrap).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    showCallDialog(phone)
                }
            })
        }

        // With no address the location row is hidden. Otherwise tapping it opens navigation, but
        // only if both coordinates are present; they are passed as "lat, lng".
        if (address == null) {
            alertLayout.findViewById<LinearLayout>(R.id.dialog_card_location_wrap).visibility = View.GONE
        } else {
            alertLayout.findViewById<TextView>(R.id.dialog_card_location).text = phone
            alertLayout.findViewById<LinearLayout>(R.id.dialog_card_location_wrap).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if ( latitude != null && longitude != null) {
                        Events.openGoogleNav(requireContext(), "$latitude, $longitude")
                    }
                }
            })
        }

        alertLayout.findViewById<TextView>(R.id.dialog_card_location).text = address

        dialogCard = alertDialog.create()
        dialogCard!!.show()
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. Both buttons clear every
     * marker before a new request redraws them.
     */
    fun buildFilterDialog(mMap: GoogleMap?) {
        val alertDialog = AlertDialog.Builder(context)
        val alertLayout = layoutInflater.inflate(R.layout.dialog_filter, null)
        alertDialog.setView(alertLayout)
        alertDialog.setCancelable(false)
        filterScrollView = alertLayout.findViewById<ScrollView>(R.id.filter_scroll)!!
        // The scroll height is set in raw pixels: 150 in landscape and 270 otherwise.
        // onConfigurationChanged applies the same values if the device rotates while the dialog is
        // open.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            var params = alertLayout.findViewById<ScrollView>(R.id.filter_scroll).layoutParams
            params.height = 150
            alertLayout.findViewById<ScrollView>(R.id.filter_scroll).layoutParams = params
        } else {
            var params = alertLayout.findViewById<ScrollView>(R.id.filter_scroll).layoutParams
            params.height = 270
            alertLayout.findViewById<ScrollView>(R.id.filter_scroll).layoutParams = params
        }
        // This button ignores the switches and reloads the same four categories as the first load,
        // leaving fauna out.
        alertLayout.findViewById<Button>(R.id.dialog_filter_button_negative).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                mMap!!.clear()
                getObjects(mMap!!, "monuments;meandry;places;trails")
                view!!.findViewById<ProgressBar>(R.id.map_fragment_progress_bar).visibility = View.VISIBLE
                dialogFilter!!.dismiss()
                filterScrollView = null
            }
        })
        alertLayout.findViewById<Button>(R.id.dialog_filter_button_positive).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                mMap!!.clear()
                view!!.findViewById<ProgressBar>(R.id.map_fragment_progress_bar).visibility = View.VISIBLE
                // Builds a semicolon-separated list from the checked switches. For example,
                // monuments and fauna checked gives "monuments;fauna;", which getObjects trims to
                // "monuments;fauna". With no switch checked the list is empty.
                getObjects(mMap, "" +
                        "${if (alertLayout.findViewById<Switch>(R.id.switch_monuments).isChecked) "monuments;" else ""}" +
                        "${if (alertLayout.findViewById<Switch>(R.id.switch_meandry).isChecked) "meandry;" else ""}" +
                        "${if (alertLayout.findViewById<Switch>(R.id.switch_places).isChecked) "places;" else ""}" +
                        "${if (alertLayout.findViewById<Switch>(R.id.switch_fauna).isChecked) "fauna;" else ""}" +
                        "${if (alertLayout.findViewById<Switch>(R.id.switch_trails).isChecked) "trails;" else ""}")
                dialogFilter!!.dismiss()
                filterScrollView = null
            }
        })

        // The switches start from the categories that drew markers last time, not from what the
        // user picked before.
        alertLayout.findViewById<Switch>(R.id.switch_monuments).isChecked = isFilterMonuments
        alertLayout.findViewById<Switch>(R.id.switch_meandry).isChecked = isFilterMeandry
        alertLayout.findViewById<Switch>(R.id.switch_places).isChecked = isFilterPlaces
        alertLayout.findViewById<Switch>(R.id.switch_fauna).isChecked = isFilterFauna
        alertLayout.findViewById<Switch>(R.id.switch_trails).isChecked = isFilterTrails

        dialogFilter = alertDialog.create()
        dialogFilter!!.show()
    }

    /**
     * Animates to a fixed target at zoom 12. A bearing of 360 degrees is the same as 0, so north
     * points up. Any throwable is swallowed, and a null map is skipped.
     */
    fun setCameraPosition(mMap: GoogleMap?) {
        try {
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(49.935070,18.340734))
                .zoom(12F)
                .bearing(360F)
                .build()
            mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        } catch (e: Error) {
        } catch (e: Exception) {
        }
    }

    fun getObjects(mMap: GoogleMap?, param: String) {
        // Drops one trailing semicolon. "monuments;" becomes "monuments", while a list without
        // one, or an empty list, is sent unchanged.
        val parameter = if (param.takeLast(1) == ";") param.dropLast(1) else param
        // Online, the list is requested for the current language. Offline, the whole cached list
        // is drawn, whatever categories were requested.
        if (AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!)) {
            try {
                MapFragment.client.getDataObjects(getJsonObject(parameter, getCurrentLanguage()))
                    .enqueue(object : retrofit2.Callback<ArrayList<Objects>> {
                        override fun onResponse(call: Call<ArrayList<Objects>>, response: Response<ArrayList<Objects>>) {
                            // A non-success answer has no body; it ends as a failed request does.
                            if (!response.isSuccessful) return onFailure(call, IOException("HTTP ${response.code()}"))
                            // The fresh list replaces the cache before drawing, so later
                            // info-window lookups and offline loads use it.
                            preferences.putObjectsArray(response.body()!!)
                            createMapMarker(mMap, response.body()!!)
                        }

                        override fun onFailure(call: Call<ArrayList<Objects>>, throwable: Throwable) {
                            Log.e(MapFragment.TAG, throwable.message)
                            // No markers are drawn, and the progress bar is hidden.
                            view?.findViewById<ProgressBar>(R.id.map_fragment_progress_bar)?.visibility = View.GONE
                        }
                    })
            } catch(e: IOException) {
                Log.e(MapFragment.TAG,  e.message)
            }
        } else {
            if (preferences.getObjectsArray().isNotEmpty()) {
                // With an empty cache, nothing is drawn offline.
                createMapMarker(mMap, preferences.getObjectsArray())
            }
        }
    }

    /**
     * Resets the category flags, then adds one marker per object that has both coordinates, and
     * finally hides the progress bar. Any throwable aborts the loop silently, so the markers after
     * the failing object are not drawn and the progress bar stays visible.
     */
    private fun createMapMarker(mMap: GoogleMap?, array: ArrayList<Objects>) {
        try {
            isFilterMonuments = false
            isFilterMeandry = false
            isFilterPlaces = false
            isFilterFauna = false
            isFilterTrails = false
            for (i in array) {
                if (i.latitude != null && i.longitude != null) {
                    val coordinate = LatLng(i.latitude!!, i.longitude!!)
                    addMapMarker(mMap, coordinate, i.name!!, i.id!!, i.type.toString())
                }
            }
            view!!.findViewById<ProgressBar>(R.id.map_fragment_progress_bar).visibility = View.GONE
        } catch (e: Error) {
        } catch (e: Exception) {
        }
    }

    /**
     * Maps the type to its flag: 1 places, 2 meandry, 3 monuments, 4 fauna, 5 trails. Any other
     * type sets no flag but still gets a marker.
     */
    private fun addMapMarker(mMap: GoogleMap?, coordinate: LatLng, name: String, id: Int, type: String) {
        try {
            when (type) {
                "1" -> isFilterPlaces = true
                "2" -> isFilterMeandry = true
                "3" -> isFilterMonuments = true
                "4" -> isFilterFauna = true
                "5" -> isFilterTrails = true
            }
            // The snippet "id.type" is the key the info-window listener parses. The anchor (0.5,
            // 1) puts the icon's bottom centre on the coordinate. The type string must parse as an
            // integer for the icon, or the catch drops the marker.
            mMap!!.addMarker(
                MarkerOptions()
                    .position(coordinate)
                    .title("$name")
                    .snippet("$id.$type")
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            Image.createMapMarkerIcon(Integer.parseInt(type), requireContext())
                        )
                    )
                    .anchor(.5f, 1f)
            )
        } catch (e: Error) {
        } catch (e: Exception) {
        }
    }

    /**
     * Because getInfoWindow returns null, the map draws its default window frame around the view
     * that getInfoContents returns.
     */
    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        /**
         * A single view is inflated once and reused for every marker. Each call only updates the
         * title, and the map draws the window from that view when it is shown.
         */
        private val markerView: View = this@MapFragment.activity!!.layoutInflater.inflate(R.layout.popup_map, null)

        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        override fun getInfoContents(marker: Marker): View? {
            markerView.findViewById<TextView>(R.id.title).text = marker.title
            return markerView
        }
    }

    /**
     * The MapView does not follow the fragment lifecycle by itself, so each callback here passes
     * the matching call through to it.
     */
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
        // Pairs with the connect in initMap. A null client, as when the map was never initialised,
        // is skipped.
        googleApiClient?.disconnect()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onShown(position: Int, id: Int) {

    }

    /**
     * The created dialog is kept in dialogCall so its close button can dismiss it. The dialog
     * cannot be cancelled, so only its buttons close it.
     */
    private fun showCallDialog(number: String) {
        val builder = AlertDialog.Builder(context)
        val view = layoutInflater.inflate(R.layout.dialog_call, null)
        builder.setView(view)
        builder.setCancelable(false)

        view.findViewById<TextView>(R.id.dialog_call_number).text = number
        view.findViewById<Button>(R.id.dialog_call_button_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // This dismisses the call dialog this fragment created last.
                dialogCall!!.dismiss()
            }
        })
        view.findViewById<Button>(R.id.dialog_call_button_call).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Events.makeCall runs whether CALL_PHONE is granted or denied. A rationale
                // request continues straight to the system prompt.
                Dexter.withContext(context)
                    .withPermission(Manifest.permission.CALL_PHONE)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse) {
                            Log.e("Permission", "Granted")
                            Events.makeCall(requireContext(), number)
                        }

                        override fun onPermissionDenied(response: PermissionDeniedResponse) {
                            Log.e("Permission", "Denied")
                            Events.makeCall(requireContext(), number)
                        }

                        override fun onPermissionRationaleShouldBeShown(
                            permission: PermissionRequest,
                            token: PermissionToken?
                        ) {
                            Log.e("Permission", "RationaleShouldBeShown")
                            token?.continuePermissionRequest()
                        }
                    }).check()
            }

        })

        dialogCall = builder.create()
        dialogCall!!.show()
    }

    private var googleApiClient: GoogleApiClient? = null
    private var dialogCall: AlertDialog? = null

    /**
     * The Retrofit client is created lazily on first use and then shared by every MapFragment
     * instance.
     */
    companion object {
        private val TAG = MapFragment::class.java.simpleName
        val client: RetrofitClient by lazy { RetrofitClient.create() }
    }

    /**
     * Reapplies the filter scroll height after rotation, using the same pixel values as
     * buildFilterDialog. When no filter dialog is open, filterScrollView is null and nothing
     * changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            var params = filterScrollView?.layoutParams
            params?.height = 150
            filterScrollView?.layoutParams = params
        } else {
            var params = filterScrollView?.layoutParams
            params?.height = 270
            filterScrollView?.layoutParams = params
        }
    }
}
