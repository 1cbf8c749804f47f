// Stand-in for the Google Maps SDK's MarkerOptions: a fluent holder of marker settings.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng v) { position = v; return this; }
    public MarkerOptions title(String v) { title = v; return this; }
    public MarkerOptions snippet(String v) { snippet = v; return this; }
    public MarkerOptions icon(BitmapDescriptor v) { icon = v; return this; }
    /** Nothing is drawn here, so the anchor is taken and not kept. */
    public MarkerOptions anchor(float u, float v) { return this; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
}
