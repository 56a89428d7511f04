// Stand-in for Google Maps (a renderer backed by Google's servers, which cannot run here): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null)
            throw new NullPointerException("latLng must not be null");
        return new CameraUpdate(latLng, zoom);
    }
}
