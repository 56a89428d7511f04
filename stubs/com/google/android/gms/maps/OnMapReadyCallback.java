// Stand-in for Google Maps (a renderer backed by Google's servers, which cannot run here): told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
