/*
 * Shows one stored event on a map with a single marker and its name. onShown records the event id
 * in position, and onCreate then looks that event up in the stored events array, so onShown has to
 * run before onCreate for the lookup to match. onViewCreated asks for fine location through
 * Dexter, and whichever way the user answers, initMap connects a location client and loads the map
 * asynchronously. The ready callback styles the map, centres the camera and adds the marker, while
 * the fragment's lifecycle calls are passed on to the MapView.
 */
package pl.renbelio.krzyzanowice.fragment.events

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
import pl.renbelio.krzyzanowice.model.Event
import pl.renbelio.krzyzanowice.utils.Image

class MapEventDetailFragment : BaseFragment() {
    private val layout: Int = R.layout.fragment_map_detail
    private lateinit var mapView: MapView

    override fun getLayout(): Int { return layout }
    private lateinit var data: Event
    /**
     * Stores the values without any lookup; position is read later by getObject as the event id to
     * match.
     */
    override fun onShown(position: Int, ids: Int) {
        this.position = position
        this.ids = ids
        Log.e(TAG,position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookup returns null while position is still -1 or when no stored event has that id,
        // and the !! then throws, so a matching event must exist before the fragment is created.
        data = getObject() !!
        // Registered with this fragment as lifecycle owner, so the callback goes away with the
        // fragment; while it is active, back removes this fragment instead of taking the default
        // back action.
        this.activity?.onBackPressedDispatcher?.addCallback(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@MapEventDetailFragment)
            }
        })
    }

    private var position = -1
    private var ids = -1

    /**
     * Scans the events in order and returns the first one whose non-null id equals position;
     * events with a null id are skipped, and an empty array or no match gives null.
     */
    private fun getObject(): Event? {
        val events = preferences.getEventsArray()

        for (data in events) {
            if (data.id != null) {
                if (data.id == position) {
                    return data
                }
            }
        }

        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // インスタンス取得
        this.mapView = view.findViewById(R.id.map_view_detail)

        // 地図の起動
        mapView.onCreate(savedInstanceState)

        // 位置情報パーミッションがない場合は位置情報アクセスのリクエストを行う
        Dexter.withContext(context)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                // Both grant and denial load the map; the answer only decides whether onMapReady
                // turns on the my-location layer.
                override fun onPermissionGranted(permissionGrantedResponse: PermissionGrantedResponse) {
                    // パーミッションが許可された場合に実行されるメソッド
                    Log.e("Permission", "Granted")
                    initMap()
                }

                override fun onPermissionDenied(permissionDeniedResponse: PermissionDeniedResponse) {
                    // 位置情報アクセスが許可されなかった場合に実行されるメソッド
                    Log.e("Permission", "Denied")
                    initMap()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissionRequest: PermissionRequest,
                    permissionToken: PermissionToken?
                ) {
                    // アプリケーションがデバイスのロケーションにアクセスするために許可を有効にする必要があるときに実行されるメソッド
                    Log.e("Permission", "RationaleShouldBeShown")
                    // Continuing the token lets the system permission dialog appear without a
                    // rationale screen first.
                    permissionToken?.continuePermissionRequest()
                }
            }).check()
    }

    private fun initMap() {
        try {
            // Failures are only printed, so map loading goes on even if initialization throws.
            MapsInitializer.initialize(getMainActivity()!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Kept in a field so onDestroy can disconnect it; it stays null if initMap never runs.
        googleApiClient = GoogleApiClient.Builder(getMainActivity()!!.applicationContext)
            .addApi(LocationServices.API)
            .build()

        googleApiClient!!.connect()

        // Google Map起動処理
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                // The map can become ready after the fragment is detached, when requireContext and
                // requireView below would throw, so the callback stops early.
                if (!isAdded) return
                // ユーザーへのパーミッションの許可要求でＯＫをしたときは現在地がわかるようにする
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Set only after a fresh permission check, because enabling the location layer
                    // without the granted permission throws a SecurityException.
                    map.isMyLocationEnabled = true
                }
                //マップの種類
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                //「マップツールバー」を表示する
                map.uiSettings.isMapToolbarEnabled = true
                //【ズーム（拡大/縮小）ボタン】地図を拡大または縮小するボタンを表示します
                map.uiSettings.isZoomControlsEnabled = true
                //スクロールを有効化する
                map.uiSettings.isScrollGesturesEnabled = true
                //ズームを有効化する
                map.uiSettings.isZoomGesturesEnabled = true
                //回転を有効化する
                map.uiSettings.isRotateGesturesEnabled = true
                //【マップのチルト（傾き）】地図の表示角度の傾きを変更する
                map.uiSettings.isTiltGesturesEnabled = false

                map.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())

                setCameraPosition(map)

                // Anchor 0.5, 1.0 puts the bottom centre of the icon on the event's coordinates.
                map.addMarker(
                    MarkerOptions().position(LatLng(data.latitude !!, data.longitude !!))
                        .title(data.name)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                Image.createMapMarkerIcon(
                                    9,
                                    requireContext()
                                )
                            )
                        )
                        .anchor(
                            0.5f,
                            1.0f
                        )
                )

                // Names longer than 40 characters are cut to 40 and end with "...", so a
                // 50-character name shows as 43 characters; a null name makes the !! throw.
                requireView().findViewById<TextView>(R.id.fragment_map_detail_name).text = if (data.name !!.length <= 40) { data.name } else { data.name !!.take(40) + "..." }
            }
        })
    }

    private fun setCameraPosition(mMap: GoogleMap) {
        try {
            // Bearing 360 faces the same way as 0, so the map is north up; any error or exception
            // from building or animating is swallowed, leaving the default view while the marker
            // is still added.
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(data.latitude !!, data.longitude !!))
                .zoom(12f)
                .bearing(360f)
                .build()
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }catch (e: Error){
        }catch (e: Exception){
        }
    }

    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once per adapter, so every marker's info window is this same view with the
         * popup layout unchanged.
         */
        private val markerView: View = requireActivity().layoutInflater.inflate(R.layout.popup_map_detail, null)

        override fun getInfoWindow(marker: Marker): View? = markerView
        /**
         * The map asks for contents only when getInfoWindow returns null, which it never does
         * here.
         */
        override fun getInfoContents(marker: Marker): View? = null

    }

    /**
     * Each lifecycle override calls super and then forwards the same call to the MapView, keeping
     * the map in step with the fragment.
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

    /**
     * Besides releasing the map, this disconnects the location client if initMap created one and
     * removes the fragment through the base class.
     */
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
     * Null until initMap builds the client.
     */
    private var googleApiClient: GoogleApiClient? = null

    companion object {
        /**
         * Tag for the position log in onShown.
         */
        private val TAG =
            MapEventDetailFragment::class.java.simpleName
    }
}
