// Stand-in for the Google Maps SDK's GoogleMap: the real map renderer needs the Google Play
// services app, which this host lacks. It keeps what the app gives it so that the app's code
// runs and tests can read it back.
package com.google.android.gms.maps;

import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private boolean myLocation;
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter adapter;
    private OnInfoWindowClickListener clickListener;
    private CameraPosition camera;

    public boolean isMyLocationEnabled() { return myLocation; }
    /**
     * No permission check is made here, unlike the real map, which throws SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean v) { myLocation = v; }
    public int getMapType() { return mapType; }
    public void setMapType(int v) { mapType = v; }
    public UiSettings getUiSettings() { return uiSettings; }
    public InfoWindowAdapter getInfoWindowAdapter() { return adapter; }
    public void setInfoWindowAdapter(InfoWindowAdapter v) { adapter = v; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return clickListener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener v) { clickListener = v; }
    /**
     * The position is taken at once, without animating, and the camera reads as null before the
     * first call, unlike the real map.
     */
    public void animateCamera(CameraUpdate update) { camera = update.getCameraPosition(); }
    public CameraPosition getCameraPosition() { return camera; }
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
    public void clear() { markers.clear(); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }
}
