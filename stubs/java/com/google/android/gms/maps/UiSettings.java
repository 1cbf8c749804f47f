// Stand-in for the Google Maps SDK's UiSettings: only keeps the flags the app sets.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * All flags start false here, while the real map starts with gestures and the map toolbar
     * enabled.
     */
    private boolean mapToolbar, zoomControls, scrollGestures, zoomGestures, rotateGestures, tiltGestures;

    public boolean isMapToolbarEnabled() { return mapToolbar; }
    public void setMapToolbarEnabled(boolean v) { mapToolbar = v; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean v) { zoomControls = v; }
    public boolean isScrollGesturesEnabled() { return scrollGestures; }
    public void setScrollGesturesEnabled(boolean v) { scrollGestures = v; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setZoomGesturesEnabled(boolean v) { zoomGestures = v; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setRotateGesturesEnabled(boolean v) { rotateGestures = v; }
    public boolean isTiltGesturesEnabled() { return tiltGestures; }
    public void setTiltGesturesEnabled(boolean v) { tiltGestures = v; }
}
