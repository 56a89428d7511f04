// Stand-in for Google's fused location provider: a request for every update the providers give.
package com.google.android.gms.location;

public class LocationRequest {

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }
}
