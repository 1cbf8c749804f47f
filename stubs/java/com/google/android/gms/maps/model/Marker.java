// Stand-in for the Google Maps SDK's Marker: a read-only copy of the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title, snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions o) {
        position = o.getPosition(); title = o.getTitle(); snippet = o.getSnippet();
        icon = o.getIcon();
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
}
