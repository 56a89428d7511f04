// Stand-in for Google's fused location provider: receives the positions a client was asked for.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
