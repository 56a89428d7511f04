// Stand-in for Google Maps (a renderer backed by Google's servers, which cannot run here): makes marker icons.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
