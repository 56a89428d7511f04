// Stand-in for Google's fused location provider, which runs inside the Play services app that no
// machine here has: hands out a client that reads the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
