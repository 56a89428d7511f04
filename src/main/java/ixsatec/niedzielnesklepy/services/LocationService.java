package ixsatec.niedzielnesklepy.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import ixsatec.niedzielnesklepy.activities.MainActivity;

/**
 * Follows the device's position while the main screen is in front: every new position is stored
 * in MainActivity.userLocation and announced with the "location_update" broadcast, on which the
 * main screen rebuilds its list.
 */
public class LocationService extends Service {

    private FusedLocationProviderClient mFusedLocationClient;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                MainActivity.userLocation = location;
                sendBroadcast(new Intent("location_update"));
            }
        }
    };

    @SuppressWarnings({"MissingPermission"})
    @Override
    public void onCreate() {
        super.onCreate();
        // MainActivity starts this service only once the location permissions are granted.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationClient.requestLocationUpdates(LocationRequest.create(), mLocationCallback, Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
