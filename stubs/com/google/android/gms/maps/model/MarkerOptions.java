// Stand-in for Google Maps (a renderer backed by Google's servers, which cannot run here): what a marker is made from.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    String title;
    String snippet;
    BitmapDescriptor icon;

    /**
     * The map lists markers rather than drawing them, so the position is not kept.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
