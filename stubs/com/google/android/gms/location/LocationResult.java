// Stand-in for Google's fused location provider: the positions of one update, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
