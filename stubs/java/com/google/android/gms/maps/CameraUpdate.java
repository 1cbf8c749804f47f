// Stand-in for the Google Maps SDK's CameraUpdate: just carries the target camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) { this.cameraPosition = cameraPosition; }

    public CameraPosition getCameraPosition() { return cameraPosition; }
}
