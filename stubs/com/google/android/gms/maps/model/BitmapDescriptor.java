// Stand-in for Google Maps (a renderer backed by Google's servers, which cannot run here): a marker icon, kept as the drawable resource it comes from.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
