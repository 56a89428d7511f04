// Stand-in for Google's fused location provider, which runs inside the Play services app that no
// machine here has. It hands on to the platform's LocationManager: the last position is the newest
// last-known one of the enabled providers, and updates are those providers' updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>(locationManager.getProviders(true));
        // The passive provider repeats the other providers' positions.
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /**
     * Without a location permission the task fails, as Google's does.
     */
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : providers()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * A null looper delivers on the calling thread's looper. Asking again with the same callback
     * replaces its earlier request, as Google's does.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        for (String provider : providers())
            locationManager.requestLocationUpdates(provider, 0, 0, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            locationManager.removeUpdates(listener);
    }
}
