/*
 * Shows a Google map with markers for the entries of MainActivity.addresses, split into three
 * categories whose visibility follows three switches saved in SharedPreferences, plus a switch for
 * the user's location layer. Once the map is ready, onMapReady positions the camera, sets up the
 * location layer and starts GenerateMarkersAsync. That task builds the MarkerOptions lists off the
 * main thread and then calls drawMarkers. generateSnippet and MyInfoWindowAdapter share one
 * semicolon-separated snippet format, so a change to one must be matched in the other. State is
 * shared with MainActivity through its static fields addresses, cities, chosenCity, userLocation
 * and searchText.
 */
package ixsatec.niedzielnesklepy.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ixsatec.niedzielnesklepy.AddressDB;
import ixsatec.niedzielnesklepy.R;
import ixsatec.niedzielnesklepy.models.AddressProperties;
import ixsatec.niedzielnesklepy.models.City;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Class responsible for drawing google maps and markers on it.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    public static Double latitude;
    public static Double longitude;
    public static AddressProperties newMarkerAddress;

    /**
     * These lists are static and shared by every instance. GenerateMarkersAsync builds new lists and
     * then puts them in place, and drawMarkers reads them.
     */
    private static List<MarkerOptions> shopsList = new ArrayList<>();
    private static List<MarkerOptions> stationsList = new ArrayList<>();
    private static List<MarkerOptions> pharmacyList = new ArrayList<>();

    private DrawerLayout mDrawerLayout;
    private GoogleMap mMap;
    private Switch switchShop;
    private Switch switchStation;
    private Switch switchPharmacy;
    private Switch switchLocation;
    private FloatingActionButton fab;

    /**
     * Static, so every instance shares it; each onCreate reassigns it, and all switch listeners
     * write through it.
     */
    private static SharedPreferences.Editor editor;
    /**
     * Keys in the "PREFERENCES" file; onCreate reads them with defaults of true for shop, false
     * for station and true for pharmacy.
     */
    private String shopKey = "shop_enabled";
    private String stationKey = "station_enabled";
    private String locationKey = "location_enabled";
    private String pharmacyKey = "pharmacy_enabled";

    /**
     * Request code passed to requestPermissions when location access is asked for.
     */
    private int PERMISSIONS_REQUEST = 1;

    /**
     * Set only from the "lat" and "lng" intent extras; when both are non-null, moveCamera zooms to
     * this point at level 17 instead of looking up a city.
     */
    private Double intentLat;
    private Double intentLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        mDrawerLayout = findViewById(R.id.maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        //noinspection ConstantConditions
        mapFragment.getMapAsync(this);

        switchShop = findViewById(R.id.sklepy);
        switchStation = findViewById(R.id.stacje);
        switchLocation = findViewById(R.id.my_location);
        switchPharmacy = findViewById(R.id.apteki);

        // The switches are set here, before switchButtonsManager attaches listeners, so restoring
        // the saved state neither redraws markers nor writes the preferences back.
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        switchShop.setChecked(sharedPreferences.getBoolean(shopKey, true));
        switchStation.setChecked(sharedPreferences.getBoolean(stationKey, false));
        switchPharmacy.setChecked(sharedPreferences.getBoolean(pharmacyKey, true));
        // A stored value always wins; only its default depends on permission, false when neither
        // location permission is held and true otherwise.
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            switchLocation.setChecked(sharedPreferences.getBoolean(locationKey, false));
        } else {
            switchLocation.setChecked(sharedPreferences.getBoolean(locationKey, true));
        }
        editor.apply();

        switchButtonsManager();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                mDrawerLayout.closeDrawers();
                // Routing goes by the visible title text, so these case strings must match the
                // menu item titles exactly; any other title just closes the drawer and still
                // returns true.
                switch (String.valueOf(item.getTitle())) {
                    case "Start":
                        startActivity(new Intent(MapsActivity.this, MainActivity.class));
                        break;
                    case "Dni wolne od handlu":
                        startActivity(new Intent(MapsActivity.this, ClosedSundayActivity.class));
                        break;
                }
                return true;
            }
        });

        fab = findViewById(R.id.changeCity);
        // The static newMarkerAddress is replaced by a fresh empty object each time the activity
        // is created.
        newMarkerAddress = new AddressProperties();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.searchText = null;
        fab.setVisibility(View.VISIBLE);

        // Reloads from the database only when the list is empty, so a list already in memory is
        // kept; GenerateMarkersAsync reads this list.
        if (MainActivity.addresses.size() == 0) {
            MainActivity.addresses = new AddressDB(this).getAllData();
        }
    }

    @Override
    public void onBackPressed() {
        // Moves the whole task to the background instead of finishing, so the activity and its map
        // survive a back press.
        moveTaskToBack(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //main method that starts drawing markers, is activated when the map is ready
    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {
            mMap = googleMap;
            mMap.setInfoWindowAdapter(new MyInfoWindowAdapter());

            // Default view at zoom 7; the branches below replace it when intent coordinates or a
            // chosen city exist.
            LatLng poland = new LatLng(51.919437408447266, 19.1451358795166); //Poland coordinates
            CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(poland, 7);

            mMap.moveCamera(zoom);

            String latitude = getIntent().getStringExtra("lat");
            String longitude = getIntent().getStringExtra("lng");

            // Intent coordinates take precedence over MainActivity.chosenCity. A value that
            // Double.valueOf cannot parse throws NumberFormatException, which the catch below
            // handles, so location setup and marker generation are skipped for that load.
            if (latitude != null && longitude != null) {
                intentLat = Double.valueOf(latitude);
                intentLng = Double.valueOf(longitude);
                moveCamera();
            } else if (MainActivity.chosenCity != null) {
                moveCamera();
            }

            myLocationEnabled();

            // Markers are built in the background; drawMarkers runs from onPostExecute once the
            // new lists are in place.
            new GenerateMarkersAsync(this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //checks permissions, gets last user's location
    @SuppressWarnings({"MissingPermission"})
    private boolean myLocationEnabled() {

        try {
            // Either permission is enough. With neither, the switch is turned off and false is
            // returned, so callers do not save the location preference.
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                switchLocation.setChecked(false);
                editor.putBoolean(locationKey, false);

                return false;
            }

            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // getLastLocation answers asynchronously and may deliver null when no fix is known; in
            // that case the previous MainActivity.userLocation is kept.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        MainActivity.userLocation = location;
                    }
                }
            });

            // The my-location layer follows the switch; enabling it needs the permission checked
            // above.
            if (switchLocation.isChecked()) {
                mMap.setMyLocationEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
            }
            return true;
        } catch (Exception e) {
            // Any exception counts as failure, the same as a missing permission.
            return false;
        }
    }

    //changes map camera positon to chosen city after action
    private void moveCamera() {
        try {
            // Without intent coordinates, MainActivity.chosenCity must be non-null; onMapReady
            // calls here only in that case. The first city whose name matches wins, at zoom 12.
            if (intentLat == null || intentLng == null) {
                for (City city : MainActivity.cities) {
                    if (MainActivity.chosenCity.equals(city.getName())) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(city.getLocalization(), 12));
                        break;
                    } else if (city.getName().equals("<Najbliżej mnie>") && MainActivity.chosenCity.equals("Najbliżej mnie")) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(city.getLocalization(), 12));
                        break;
                    }
                }
            } else {
                LatLng point = new LatLng(intentLat, intentLng);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 17));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //method just invoked by button with press action in a layout
    public void changeCity(View v) {
        // Reached from the layout's click attribute, which finds the method by reflection, so it
        // must stay public void with one View parameter.
        choseCity();
    }

    //dialog box creator indicates the availability of choosing the city
    //connection between AlertDialog.Builder & MainActivity cities/city class
    private void choseCity() {
        try {
            // Sized one less than MainActivity.cities, for the bracketed entry that the loop
            // skips; cities with no localization are skipped too.
            final CharSequence[] categories = new CharSequence[MainActivity.cities.size() - 1]; // names of cities to list

            int i = 0;

            for (City city : MainActivity.cities) {
                if (city.getLocalization() != null && !city.getName().equals("<Najbliżej mnie>")) {
                    categories[i] = city.getName();
                    i++;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Wybierz miasto");
            builder.setItems(categories, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stored in the shared static so that moveCamera reuses the choice on a later
                    // map load.
                    MainActivity.chosenCity = String.valueOf(categories[which]);
                    for (City city : MainActivity.cities) {
                        if (MainActivity.chosenCity.equals(city.getName())) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(city.getLocalization(), 12));
                            break;
                        }
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the snippet that getInfoContents splits on semicolons:
     * ID;(likes);(dislikes);street[;Godziny otwarcia:;open time]. Null likes or dislikes become
     * (0), and the street number is left out when null. Example: ID 7, likes 3, dislikes null,
     * street "Long", number "5", open time "8-20" gives "7;(3);(0);Long 5;Godziny otwarcia:;8-20",
     * six fields. A semicolon inside any value would shift every later field.
     */
    private static String generateSnippet(AddressProperties addressProperties, int markerID) {

        StringBuilder snippet = new StringBuilder(String.valueOf(markerID) + ";");

        if (addressProperties.getLikes() == null) {
            snippet.append("(0);");
        } else {
            snippet.append("(" + addressProperties.getLikes().toString() + ");");
        }
        if (addressProperties.getDislikes() == null) {
            snippet.append("(0);");
        } else {
            snippet.append("(" + addressProperties.getDislikes().toString() + ");");
        }

        if (addressProperties.getStrNumber() != null) {
            snippet.append(addressProperties.getStrName()).append(" ").append(addressProperties.getStrNumber());
        } else {
            snippet.append(addressProperties.getStrName());
        }

        if (addressProperties.getOpenTime() != null) {
            snippet.append(";Godziny otwarcia:;").append(addressProperties.getOpenTime());
        }
        return snippet.toString();
    }

    //main method that responsible for drawing markers
    //works only when map is already initialized
    private void drawMarkers() {
        try {
            // Clears every marker first, so each call redraws the full set for the current
            // switches without duplicates. Before onMapReady sets mMap, the call fails and the
            // exception is only printed.
            mMap.clear();

            if (switchShop.isChecked()) {
                for (MarkerOptions markerOptions : shopsList) {
                    mMap.addMarker(markerOptions);
                }
            }

            if (switchStation.isChecked()) {
                for (MarkerOptions markerOptions : stationsList) {
                    mMap.addMarker(markerOptions);
                }
            }
            if (switchPharmacy.isChecked()) {
                for (MarkerOptions markerOptions : pharmacyList) {
                    mMap.addMarker(markerOptions);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //action listeners applied to the 4 switches responsible for the displayed marker types and the user's location
    private void switchButtonsManager() {
        try {
            // Each category listener redraws and then saves the switch's new state; apply writes
            // to disk asynchronously.
            switchShop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    drawMarkers();
                    editor.putBoolean(shopKey, switchShop.isChecked());
                    editor.apply();
                }
            });

            switchStation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    drawMarkers();
                    editor.putBoolean(stationKey, switchStation.isChecked());
                    editor.apply();
                }
            });

            switchPharmacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    drawMarkers();
                    editor.putBoolean(pharmacyKey, switchPharmacy.isChecked());
                    editor.apply();
                }
            });

            switchLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // requestPermissions returns before the user answers; myLocationEnabled saves
                    // the switch state only when it returns true, which needs a permission already
                    // held.
                    permissions();

                    if (myLocationEnabled()) {
                        editor.putBoolean(locationKey, switchLocation.isChecked());
                        editor.apply();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //checks & asks for location permissions
    private void permissions() {
        try {
            // Asks only when neither permission is held, and then requests both in one call.
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One view is inflated per adapter and reused for every marker, so getInfoContents sets the
     * visibility of each field on each call rather than relying on earlier state.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        @SuppressLint("InflateParams")
        MyInfoWindowAdapter() {
            myContentsView = getLayoutInflater().inflate(R.layout.snippet_adapter, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView markerTitle = myContentsView.findViewById(R.id.markerTitle);
            markerTitle.setText(marker.getTitle());

            TextView street = myContentsView.findViewById(R.id.street);
            TextView newPointOpenTime = myContentsView.findViewById(R.id.newPointOpenTime);
            TextView openHours = myContentsView.findViewById(R.id.openHours);
            TextView dislikes = myContentsView.findViewById(R.id.dislikes);
            TextView likes = myContentsView.findViewById(R.id.likes);

            // A marker titled "Nowy punkt handlowy" shows only its title; the others are parsed in
            // generateSnippet's format, with index 0, the ID, never shown. For the example above,
            // snippet[1] is "(3)", [4] is the label and [5] is "8-20". Without an open time the
            // array has four fields, so both hour lines fall back to string resources.
            if (!marker.getTitle().equals("Nowy punkt handlowy")) {
                String[] snippet = marker.getSnippet().split(";");

                if (snippet.length > 1) {
                    likes.setVisibility(View.VISIBLE);
                    likes.setText(getString(R.string.like) + " " + snippet[1]);
                    likes.setTextColor(Color.parseColor("#00aa00"));
                }

                if (snippet.length > 2) {
                    dislikes.setVisibility(View.VISIBLE);
                    dislikes.setText(getString(R.string.dislike) + " " + snippet[2]);
                    dislikes.setTextColor(Color.parseColor("#aa0000"));
                }

                street.setVisibility(View.VISIBLE);
                if (snippet.length > 3) {
                    street.setText(snippet[3]);
                }

                newPointOpenTime.setVisibility(View.VISIBLE);
                if (snippet.length > 4) {
                    newPointOpenTime.setText(snippet[4]);
                } else {
                    newPointOpenTime.setText(getString(R.string.openHours));
                }

                openHours.setVisibility(View.VISIBLE);
                if (snippet.length > 5) {
                    openHours.setText(snippet[5]);
                } else {
                    openHours.setText(getString(R.string.hrs_unknown));
                }
            } else {
                street.setVisibility(View.GONE);
                newPointOpenTime.setVisibility(View.GONE);
                openHours.setVisibility(View.GONE);
                dislikes.setVisibility(View.GONE);
                likes.setVisibility(View.GONE);
            }
            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null makes the map draw its default window frame and fill it with
            // getInfoContents.
            return null;
        }
    }

    /**
     * A static nested class holding only a WeakReference, so a pending task does not keep a
     * finished activity alive.
     */
    public static class GenerateMarkersAsync extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MapsActivity> weakActivity;

        private GenerateMarkersAsync(MapsActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // New lists are filled, so a repeated run does not duplicate markers, and
                // drawMarkers keeps reading the old lists until they are complete.
                List<MarkerOptions> shops = new ArrayList<>();
                List<MarkerOptions> stations = new ArrayList<>();
                List<MarkerOptions> pharmacies = new ArrayList<>();

                // i counts every address, including those skipped for a null or unknown type, so
                // IDs are 1-based positions in MainActivity.addresses. For example, the list
                // [SKLEP, null type, APTEKA] gives IDs 1 and 3.
                int i = 0;
                for (AddressProperties addr : MainActivity.addresses) {

                    i++;
                    if (addr.getType() != null) {
                        // Upper-casing lets lower-case types match; any other type gets no marker.
                        switch (addr.getType().toUpperCase()) {
                            case "SKLEP": {
                                String snippet = generateSnippet(addr, i);
                                LatLng pos = new LatLng(addr.getLatitude(), addr.getLongitude());

                                MarkerOptions marker = new MarkerOptions()
                                        .position(pos)
                                        .title(addr.getName())
                                        .snippet(snippet)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_sklep));
                                shops.add(marker);
                                // The address keeps the same number as its snippet's first field.
                                addr.setMarkerID(String.valueOf(i));
                                break;
                            }
                            case "STACJA": {
                                String snippet = generateSnippet(addr, i);
                                LatLng pos = new LatLng(addr.getLatitude(), addr.getLongitude());

                                MarkerOptions marker = new MarkerOptions()
                                        .position(pos)
                                        .title(addr.getName())
                                        .snippet(snippet)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_stacja));
                                stations.add(marker);
                                addr.setMarkerID(String.valueOf(i));
                                break;
                            }
                            case "APTEKA": {
                                String snippet = generateSnippet(addr, i);
                                LatLng pos = new LatLng(addr.getLatitude(), addr.getLongitude());

                                MarkerOptions marker = new MarkerOptions()
                                        .position(pos)
                                        .title(addr.getName())
                                        .snippet(snippet)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_apteka));
                                pharmacies.add(marker);
                                addr.setMarkerID(String.valueOf(i));
                                break;
                            }
                        }
                    }
                }
                // Swapped in only after the loop ends, so an exception part-way leaves the
                // previous lists in place.
                shopsList = shops;
                stationsList = stations;
                pharmacyList = pharmacies;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MapsActivity activity = weakActivity.get();
            // the activity may already be gone when the task finishes
            if (activity != null) {
                activity.drawMarkers();
            }
        }
    }
}
