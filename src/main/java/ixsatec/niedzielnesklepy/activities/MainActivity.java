/*
 * Drives the main list screen of shops, fuel stations and pharmacies. On the first start of each
 * app versionName it parses a bundled JSON resource into AddressDB in the background. It also
 * reads a bundled city list and shows points filtered by three type switches and by one of three
 * modes: a chosen city, the "Najbliżej mnie" nearby mode, or a free-text city search run by a
 * second background task. The user's position comes from fused location callbacks, the last known
 * location or coordinates saved in SharedPreferences, and each location_update broadcast rebuilds
 * the list. Most state lives in static fields shared by the activity, its adapter and both
 * AsyncTasks, and map screens open behind an interstitial ad whenever one is loaded.
 */
package ixsatec.niedzielnesklepy.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixsatec.niedzielnesklepy.AddressDB;
import ixsatec.niedzielnesklepy.R;
import ixsatec.niedzielnesklepy.models.AddressProperties;
import ixsatec.niedzielnesklepy.models.City;
import ixsatec.niedzielnesklepy.services.LocationService;

/**
 * Activity for the list screen. A permission answer is not handled by a callback here; it takes
 * effect on the next onResume, because permissionsWithoutRequest checks the grant state again
 * there.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * The fused client, request and callback are built in onCreate. Updates start in
     * permissionsWithoutRequest and are removed in onPause, so they run at most while the screen
     * is resumed.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    /**
     * Interstitial ad loaded once in onCreate and reloaded in every onAdClosed listener. Each map
     * launch either shows the ready ad first or goes straight to the map when none is loaded.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Latest device position, written by the location callback and by the last-location listeners.
     * It is null until a fix arrives; generateAddressesList then falls back to saved preference
     * coordinates, and the search leaves distances null.
     */
    public static Location userLocation;

    private final static int PERMISSIONS_REQUEST = 1;
    /**
     * App versionName read in onCreate. If the package lookup fails it stays null, and keyDB then
     * ends with the text "null".
     */
    String version;

    private SharedPreferences sharedPref;

    /**
     * Static so the static PopulateAddressesAsync can store the populated flag through it. It is
     * the editor of the PREFERENCES file opened in onCreate.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Preference keys for the last saved position, the location opt-in flag and the one-time
     * notice. Stored values are read back only under these exact strings, so changing one loses
     * what was saved under it.
     */
    private String keyLatitude = "user_latitude";
    private String keyLongitude = "user_longtitude";
    private String keyUseLocation = "use_location";
    private String keyGoingOfflineShown = "keyGoingOfflineShown";
    /**
     * Static for the same reason as editor. onCreate appends versionName to it, so each
     * versionName has its own populated flag, and a new one makes the bundled data load again.
     */
    private static String keyDB = "database_populated";

    /**
     * Keys for the three switch states and for the timestamp saved when a data load starts.
     */
    private String shopKey = "shop_enabled";
    private String stationKey = "station_enabled";
    private String pharmacyKey = "pharmacy_enabled";
    private String firstDateKey = "first_date";

    private CustomAdapter customAdapter;

    /**
     * Process-wide lists. cities is rebuilt by generateCities, addresses holds every parsed or
     * stored point, and filteredAddresses is what CustomAdapter draws. The adapter reads
     * filteredAddresses directly, so every change to it needs a new adapter or a notify call
     * before it shows on screen.
     */
    public static ArrayList<City> cities = new ArrayList<>();
    public static ArrayList<AddressProperties> addresses = new ArrayList<>();
    public static ArrayList<AddressProperties> filteredAddresses = new ArrayList<>();

    private Button pickCity;
    private Button pickCityCenter;
    private TextView shopsOpen;
    private FloatingActionButton fabMap;
    private BroadcastReceiver broadcastReceiver;
    private DrawerLayout mDrawerLayout;
    /**
     * The list follows chosenCity when it is set, otherwise a non-empty searchText. chooseCity
     * clears searchText, a submitted search clears chosenCity, and onResume falls back to
     * "Najbliżej mnie" when both are null.
     */
    public static String chosenCity;
    public static String searchText;
    /**
     * Switches are static so both background tasks and the static helpers can read their checked
     * state while filtering.
     */
    public static Switch switchShop;

    public static Switch switchStation, switchPharmacy;
    public static ProgressBar progressBar;
    /**
     * Raw address resource stream opened by populateAddressesDB.
     */
    public static InputStream inputStream;

    /**
     * populatingDB is true while PopulateAddressesAsync runs, and onResume uses it to show the
     * progress bar. databasePopulated gates generateAddressesList, which does nothing until the
     * data is in AddressDB. firstRun decides whether the blocking ProgressDialog appears during
     * the load.
     */
    public static boolean populatingDB;
    public static boolean databasePopulated;
    public static boolean firstRun;
    /**
     * Shared progress dialog. Each search replaces it, and so does the first-run load; whichever
     * task finishes dismisses the dialog that pd points to at that moment.
     */
    public static ProgressDialog pd;

    /**
     * Collator for the device's default locale, so city names sort by the local alphabet rather
     * than by raw char codes.
     */
    private Collator collator = Collator.getInstance();
    /**
     * Porównywanie nazw miast wg Collatora po zkonwertowaniu do duzych liter
     */
    public Comparator<City> CityNameComparator = new Comparator<City>()
    {
        // Both names are upper-cased before the collator compares them, so "łódź" and "Łódź" sort
        // together and case never changes the order.
        public int compare(City c1, City c2)
        {
            String CityName1 = c1.getName().toUpperCase();
            String CityName2 = c2.getName().toUpperCase();

            return collator.compare(CityName1, CityName2);
        }
    };

    /**
     * Porównywanie po odległoci
     */
    public Comparator<AddressProperties> DistanceComparator = new Comparator<AddressProperties>()
    {
        // Sorts ascending by distance in metres. For example, distances 1200, null and 300 end up
        // ordered 300, 1200, null.
        @Override
        public int compare(final AddressProperties o1, final AddressProperties o2)
        {
            // Jesli nie ma pozycji i GPS jest wylaczony to nie sortuj
            // Entries without a distance go after those with one.
            if (o1.getDistance() == null || o2.getDistance() == null)
                return o1.getDistance() == null ? (o2.getDistance() == null ? 0 : 1) : -1;

            return Float.compare(o1.getDistance(), o2.getDistance());
        }
    };

    /**
     * Coordinates of the last tapped row. They are kept in fields so the onAdClosed listener can
     * still read them after the ad is dismissed.
     */
    public String lat, lng;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Reset because the flag is static and can outlive an earlier instance in the same
        // process. A load that starts below sets it again in its onPreExecute.
        populatingDB = false;

        // Ads are initialised and the first interstitial is requested up front, which gives it
        // time to load before the first map launch.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        if(ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
        mDrawerLayout = findViewById(R.id.menu);

        // All settings live in the private PREFERENCES file. The editor is kept for the activity's
        // lifetime, and each write is followed by apply or commit.
        sharedPref = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
        editor = sharedPref.edit();

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must run before the check below, because that check reads the per-version key built
        // here.
        keyDB = "database_populated" + version;

        progressBar = findViewById(R.id.pBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        firstRun = false;
        // The timestamp is saved as first_date only on a run that starts a data load.
        long firstDate = Calendar.getInstance().getTimeInMillis();

        // If this version's flag is missing, the bundled data is parsed in the background, and
        // databasePopulated stays false until that finishes. Otherwise the stored data is usable
        // at once.
        if(!sharedPref.getBoolean(keyDB, false))
        {
            firstRun = true;
            populateAddressesDB();
            editor.putLong(firstDateKey, firstDate);
            editor.apply();
        }
        else
            databasePopulated = true;

        // Builds the city list here for the first time. onResume rebuilds it so the nearby entry
        // picks up the newest position.
        generateCities();

        fabMap = findViewById(R.id.fabMap);
        shopsOpen = findViewById(R.id.shopsOpen);
        pickCity = findViewById(R.id.city);
        pickCityCenter = findViewById(R.id.cityCenter);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // No interval or priority is set on the request, so it uses the location library's
        // defaults.
        mLocationRequest = LocationRequest.create();
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                if(locationResult == null)
                    return;

                // The loop overwrites userLocation on each pass, so only the last location of the
                // batch is kept.
                for(Location location : locationResult.getLocations())
                {
                    userLocation = location;
                }
            }
        };

        // wyswietlenie odpowiednich przyciskow
        if(chosenCity == null)
        {
            // With no city chosen the centre button is shown. onResume then sets a default city
            // and swaps the buttons back.
            pickCity.setVisibility(View.INVISIBLE);
            pickCityCenter.setVisibility(View.VISIBLE);
        }
        else
        {
            pickCity.setVisibility(View.VISIBLE);
            pickCityCenter.setVisibility(View.INVISIBLE);
            fabMap.setEnabled(true);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
            {
                mDrawerLayout.closeDrawers();

                // Items are matched by their visible title, so renaming a title in the menu
                // resource stops its case from matching. Unmatched titles do nothing but still
                // close the drawer and consume the event.
                switch(String.valueOf(menuItem.getTitle()))
                {
                    case "Mapa":
                        // When an ad is ready, the map opens only after the ad closes, and the
                        // same listener requests the next ad. Otherwise the map opens at once.
                        if(mInterstitialAd.isLoaded())
                        {
                            mInterstitialAd.show();
                            // setAdListener replaces any earlier listener, so when the ad closes,
                            // only the destination chosen by the latest launch is started.
                            mInterstitialAd.setAdListener(new AdListener()
                            {
                                @Override
                                public void onAdClosed()
                                {
                                    AdRequest adRequest = new AdRequest.Builder().build();
                                    mInterstitialAd.loadAd(adRequest);
                                    startActivity(new Intent(MainActivity.this, MapsActivity.class));
                                }
                            });
                        }
                        else
                            startActivity(new Intent(MainActivity.this, MapsActivity.class));
                        break;
                    case "Dni wolne od handlu":
                        startActivity(new Intent(MainActivity.this, ClosedSundayActivity.class));
                        break;
                }

                return true;
            }
        });

        // The prompt is attempted only while use_location is true, which is the default on a fresh
        // install.
        if(sharedPref.getBoolean(keyUseLocation, true))
            permissions();

        // use_location is rewritten from the grant state at this moment, before any answer to a
        // request made just above. When neither permission is granted here it becomes false, and
        // later onCreate calls skip permissions().
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            editor.putBoolean(keyUseLocation, true);
            editor.apply();
        }
        else
        {
            editor.putBoolean(keyUseLocation, false);
            editor.apply();
        }

        switchShop = findViewById(R.id.sklepy);
        switchStation = findViewById(R.id.stacje);
        switchPharmacy = findViewById(R.id.apteki);
        // Default switch states: shops and pharmacies on, stations off.
        switchShop.setChecked(sharedPref.getBoolean(shopKey, true));
        switchStation.setChecked(sharedPref.getBoolean(stationKey, false));
        switchPharmacy.setChecked(sharedPref.getBoolean(pharmacyKey, true));
        // Listeners are attached after setChecked, so restoring the saved states neither rebuilds
        // the list nor writes the preferences again.
        switchButtonsManager();

        mListView = findViewById(R.id.shopsAndStations);

        // Clicks read the row's hidden latitude and longitude TextViews, because CustomAdapter
        // returns null from getItem.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // get the TextViews of an item and get the longitude and latitude
                TextView textViewLatitude = view.findViewById(R.id.latitude);
                // The coordinates travel as strings, formatted by String.valueOf(double) in
                // getView.
                lat = String.valueOf(textViewLatitude.getText());
                TextView textViewLongitude = view.findViewById(R.id.longitude);
                lng = String.valueOf(textViewLongitude.getText());

                // start map activity with longitude and latitude of the specific item in extras
                if(mInterstitialAd.isLoaded())
                {
                    mInterstitialAd.show();
                    mInterstitialAd.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdClosed()
                        {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mInterstitialAd.loadAd(adRequest);
                            Intent mapActivity = new Intent(MainActivity.this, MapsActivity.class);
                            // MapsActivity receives the tapped point as string extras named lat
                            // and lng.
                            mapActivity.putExtra("lat", lat);
                            mapActivity.putExtra("lng", lng);
                            startActivity(mapActivity);
                        }
                    });
                }
                else
                {
                    Intent mapActivity = new Intent(MainActivity.this, MapsActivity.class);
                    mapActivity.putExtra("lat", lat);
                    mapActivity.putExtra("lng", lng);
                    startActivity(mapActivity);
                }
            }
        });

        // One-time notice. The flag is written only when OK is tapped, so closing the dialog any
        // other way shows it again on the next onCreate.
        if(!sharedPref.getBoolean(keyGoingOfflineShown, false))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView message = new TextView(this);
            message.setText("\nZ przykrością informujemy, że ze względów finansowych przekształciliśmy aplikację w wersję offline, tzn. usunęliśmy możliwość " +
                    "dodawania nowych punktów, oraz oceniania już istniejących.\n\n" +
                    "Wszystkie zgromadzone przez nas dane pozostaną w aplikacji.\n\n" +
                    "Pozdrawiamy i dziękujemy, że byliście z nami,\n" +
                    "Nordwind Apps");
            message.setGravity(Gravity.CENTER_HORIZONTAL);
            builder.setView(message);
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("Przechodzimy w tryb offline");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    editor.putBoolean(keyGoingOfflineShown, true);
                    editor.apply();
                }
            });

            alertDialog.show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The null check prevents a second registration when onResume runs again on the same
        // instance. Only onDestroy unregisters the receiver, so it stays active while the screen
        // is paused.
        if(broadcastReceiver == null)
        {
            broadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Recomputes distances from the new position before the adapter redraws.
                    generateAddressesList();

                    // An adapter created here is not attached to the list. Only an adapter already
                    // set by onResume, a switch change or a city pick actually redraws.
                    if(customAdapter == null)
                        customAdapter = new CustomAdapter();

                    customAdapter.notifyDataSetChanged();
                }
            };

            // The receiver is created and registered once. Each "location_update" broadcast
            // recomputes distances and refreshes the current adapter.
            registerReceiver(broadcastReceiver, new IntentFilter("location_update"));
        }

        // Restores the heading and buttons from static state, which outlives this instance, for
        // example after returning from the map.
        if(chosenCity != null)
        {
            shopsOpen.setText(chosenCity + ":");
            pickCity.setVisibility(View.VISIBLE);
            pickCityCenter.setVisibility(View.INVISIBLE);
        }
        else if(searchText != null)
        {
            shopsOpen.setText(searchText + ":");
            pickCity.setVisibility(View.VISIBLE);
            pickCityCenter.setVisibility(View.INVISIBLE);
        }
        else // wybranie opcji "Najbliżej mnie" jesli uzytkownik nie wybral miasta
        {
            // Default mode when nothing was picked or searched. generateAddressesList treats this
            // exact string as the nearby filter.
            chosenCity = "Najbliżej mnie";
            shopsOpen.setText(chosenCity + ":");
            pickCity.setVisibility(View.VISIBLE);
            pickCityCenter.setVisibility(View.INVISIBLE);
        }

        // Fills the in-memory list from the database when it is empty, for example in a new
        // process after an earlier load. The search task scans this list, not the database.
        if(addresses.size() == 0)
        {
            AddressDB db = new AddressDB(this);
            addresses = db.getAllData();
        }

        // Rebuilt on every resume so the nearby pseudo-city uses the newest userLocation or saved
        // coordinates.
        generateCities();

        // Restarts the location updates and the service that onPause stopped.
        permissionsWithoutRequest();

        generateAddressesList();

        // In search mode the adapter is left to PopulateListAfterSearch. generateAddressesList has
        // just started that task, and its displayResults attaches a fresh adapter.
        if(searchText == null)
        {
            customAdapter = new CustomAdapter();
            ListView lv = findViewById(R.id.shopsAndStations);
            lv.setAdapter(customAdapter);
        }

        // A load can still be running when the screen resumes, so the bar is shown again until
        // onPostExecute hides it.
        if(populatingDB)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        moveTaskToBack(true); // does the same thing as a user pressing the Home key
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Submitting a query switches to search mode. Clearing chosenCity makes onResume and
        // generateAddressesList follow searchText instead.
        SearchView searchView = (SearchView)menu.findItem(R.id.menuSearch).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Wyświetlenie odpowiednich przycisków
                pickCity.setVisibility(View.VISIBLE);
                pickCityCenter.setVisibility(View.INVISIBLE);
                chosenCity = null;
                // Wyślwietlenie miasta na liscie (najblizej mnie, krakow itd.)
                shopsOpen.setText(query + ":");

                searchText = query;
                // The list is emptied at once so old rows don't stay visible while the background
                // search runs.
                mListView.setAdapter(null);
                new PopulateListAfterSearch(MainActivity.this).execute();

                // Returning false lets the SearchView run its default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Typing alone never searches; only a submitted query starts
                // PopulateListAfterSearch.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    public void displayResults()
    {
        // Sorting before attaching puts the nearest points first and points without a distance
        // last. An empty result leaves the list with no adapter.
        Collections.sort(filteredAddresses, DistanceComparator);

        mListView = findViewById(R.id.shopsAndStations);

        if(filteredAddresses.size() > 0)
        {
            customAdapter = new CustomAdapter();
            mListView.setAdapter(customAdapter);
        }
        else
            mListView.setAdapter(null);
    }

    public static String stripAccents(String s)
    {
        String output;

        // NFD splits letters such as "ś" into "s" plus a combining accent, and the regex then
        // removes the accent. "ł" has no decomposition and is mapped by hand, so "Łódź" becomes
        // "Lodz".
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        output = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        output = output.replace("ł", "l");
        output = output.replace("Ł", "L");

        return output;
    }

    //ListView
    private ListView mListView;

    private void permissions()
    {
        // Requests both location permissions only when neither is granted. The empty branch covers
        // the case where either one already is.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST);
        }

        // Runs whether or not a grant exists. The null check keeps the previous userLocation when
        // the provider has no last fix.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>()
        {
            @Override
            public void onSuccess(Location location)
            {
                // Got last known location. In some rare situations this can be null
                if(location != null)
                    userLocation = location;
            }
        });
    }

    private void permissionsWithoutRequest()
    {
        // Unlike the check in onCreate, this one requires both fine and coarse permission before
        // starting anything, and it never prompts.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // A null looper makes the callbacks arrive on the calling thread's looper, which here
            // is the main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);

            mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)
                {
                    if(location != null)
                        userLocation = location;
                }
            });

            // Starts LocationService only when ActivityManager doesn't list it as running, so
            // repeated resumes don't call startService again while it runs.
            if(!isServiceRunning(LocationService.class.getName()))
                startService(new Intent(this, LocationService.class));
        }
    }

    /**
     * Takes a View so it can serve as a layout click handler. It uses the same ad-then-map flow as
     * the drawer's Mapa item.
     */
    public void loadMap(View view)
    {
        if(mInterstitialAd.isLoaded())
        {
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                    startActivity(new Intent(MainActivity.this, MapsActivity.class));
                }
            });
        }
        else
            startActivity(new Intent(this, MapsActivity.class));
    }

    public void onClick(View v)
    {
        // Refreshes location updates before the picker opens, so a fix may arrive before a city is
        // chosen and its position saved.
        permissionsWithoutRequest();
        chooseCity();
    }

    public void chooseCity()
    {
        // The array is sized for all cities. Entries are copied in list order with their own
        // counter, so dialog indices match array indices.
        final CharSequence[] categories = new CharSequence[cities.size()];

        int i = 0;
        for(City x : cities)
        {
            // Cities without coordinates are skipped. The nearby entry is kept even without a
            // position, so it can always be chosen.
            if(x.getLocalization() != null || x.getName().equals("<Najbliżej mnie>"))
            {
                categories[i] = x.getName();
                i++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Wybierz miasto");
        builder.setItems(categories, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Wyświetlenie odpowiednich przycisków
                pickCity.setVisibility(View.VISIBLE);
                pickCityCenter.setVisibility(View.INVISIBLE);

                // Wybrane miasto
                chosenCity = String.valueOf(categories[which]);
                // Leaving search mode here means onResume will keep showing this city.
                searchText = null;
                // The heading and the filter use the name without angle brackets, which is the
                // form generateAddressesList checks for.
                if(chosenCity.equals("<Najbliżej mnie>"))
                    chosenCity = "Najbliżej mnie";

                // Wyślwietlenie miasta na liscie (najblizej mnie, krakow itd.)
                shopsOpen.setText(chosenCity + ":");
                // Rebuilds the list and attaches it at once. A city with no matching points shows
                // an empty list.
                generateAddressesList();
                customAdapter = new CustomAdapter();
                ListView lv = findViewById(R.id.shopsAndStations);
                lv.setAdapter(customAdapter);

                // Zapisanie lokalizacji uzytkownika do SharedPreferences
                if(userLocation != null)
                {
                    // The current position is saved on every pick. This gives
                    // generateAddressesList and closeToMe a fallback when no fix is available
                    // after a restart.
                    float latitude = (float) userLocation.getLatitude();
                    float longitude = (float) userLocation.getLongitude();
                    editor.putFloat(keyLatitude, latitude);
                    editor.putFloat(keyLongitude, longitude);
                    editor.apply();
                }
            }
        });
        Toast.makeText(this, getString(R.string.no_city), Toast.LENGTH_LONG).show();
        AlertDialog cityDialog = builder.create();
        cityDialog.show();

        // The window exists only after show(), so it is resized then: 80% of screen height, pinned
        // to the top. For example, a 2000 px screen gives a 1600 px dialog.
        WindowManager.LayoutParams layoutParams = cityDialog.getWindow().getAttributes();
        layoutParams.height = (int) (getDeviceMetrics(this).heightPixels * 0.8);
        layoutParams.gravity = Gravity.TOP;
        cityDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Metoda poboczna pomagajaca uzyskac informacje o urzadzeniu
     * @param context Context
     * @return DisplayMetrics
     */
    public static DisplayMetrics getDeviceMetrics(Context context)
    {
        // Filled from the default display of the window service, in physical pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    private void generateCities()
    {
        // Cleared first because cities is static and this runs on every resume.
        cities.clear();

        // Reads R.raw.cities completely before parsing. A read error shows its message in a toast,
        // and only the lines read so far are parsed.
        InputStream is = getResources().openRawResource(R.raw.cities);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        ArrayList<String> lines = new ArrayList<>();

        try
        {
            while((line = br.readLine()) != null)
                lines.add(line);
            br.close();
        }
        catch(Exception e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        for(String x : lines)
        {
            // Each line must be "name;latitude;longitude", for example "Name;52.2;21.0". A line
            // with fewer fields or a bad number throws here and is not caught.
            String[] subLines = x.split(";");
            City a = new City();
            a.setName(subLines[0]);
            // The coordinates pass through Float before LatLng, so they keep only float precision.
            a.setLocalization(new LatLng(Float.valueOf(subLines[1]), Float.valueOf(subLines[2])));
            cities.add(a);
        }

        // The nearby entry is added before sorting, so it takes its place among the cities by
        // collator order.
        closeToMe();

        // posortowanie miast alfabetycznie z ignorowaniem wielkosci znakow
        Collections.sort(cities, CityNameComparator);
    }

    public void closeToMe()
    {
        // Builds the nearby pseudo-city. Its coordinates come from the live fix, otherwise from
        // saved preferences, otherwise they are null.
        City city = new City();
        city.setName("<Najbliżej mnie>");
        if(userLocation != null)
        {
            city.setLocalization(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
        }
        else if(sharedPref.getFloat(keyLatitude, 0) > 1)
        {
            // Saved coordinates count only when the stored latitude is above 1. The default 0 for
            // a key that was never saved therefore means no position.
            float latitude = sharedPref.getFloat(keyLatitude, 0);
            float longitude = sharedPref.getFloat(keyLongitude, 0);
            city.setLocalization(new LatLng(latitude, longitude));
        }
        else
            city.setLocalization(null);

        cities.add(city);
    }

    private void switchButtonsManager()
    {
        // The catch covers errors while the listeners are attached, not errors thrown later inside
        // them.
        try
        {
            switchShop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Each switch change filters again with the new state. In search mode,
                    // generateAddressesList restarts the search, so no adapter is set here.
                    generateAddressesList();

                    if(searchText == null)
                    {
                        customAdapter = new CustomAdapter();
                        ListView lv = findViewById(R.id.shopsAndStations);
                        lv.setAdapter(customAdapter);
                    }
                    // The new state is saved after the list work, under the key read back in
                    // onCreate.
                    editor.putBoolean(shopKey, switchShop.isChecked());
                    editor.apply();
                }
            });

            switchStation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    generateAddressesList();

                    if(searchText == null)
                    {
                        customAdapter = new CustomAdapter();
                        ListView lv = findViewById(R.id.shopsAndStations);
                        lv.setAdapter(customAdapter);
                    }

                    editor.putBoolean(stationKey, switchStation.isChecked());
                    editor.apply();
                }
            });

            switchPharmacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    generateAddressesList();

                    if(searchText == null)
                    {
                        customAdapter = new CustomAdapter();
                        ListView lv = findViewById(R.id.shopsAndStations);
                        lv.setAdapter(customAdapter);
                    }

                    editor.putBoolean(pharmacyKey, switchPharmacy.isChecked());
                    editor.apply();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void generateAddressesList()
    {
        // Nothing happens until the data is loaded, so calls during the first-run load leave
        // filteredAddresses as it was.
        if(databasePopulated)
        {
            // Each call clears the list and fills it again from AddressDB, not from the in-memory
            // addresses list.
            filteredAddresses.clear();
            AddressDB db = new AddressDB(this);

            if(chosenCity != null)
            {
                // Nearby mode scans every stored point. It keeps those whose type matches an
                // enabled switch and that lie within 50 km of the position.
                if(chosenCity.equals("Najbliżej mnie"))
                {
                    for(AddressProperties x : db.getAllData())
                    {
                        // Type matching ignores case. Points with no type, or a type other than
                        // SKLEP, STACJA or APTEKA, never appear.
                        if(x.getType() != null)
                        {
                            if((x.getType().toUpperCase().equals("SKLEP") && switchShop.isChecked()) || (x.getType().toUpperCase().equals("STACJA") && switchStation.isChecked()) || (x.getType().toUpperCase().equals("APTEKA") && switchPharmacy.isChecked()))
                            {
                                // With a live fix, distances are measured from it; otherwise from
                                // the saved coordinates. With neither, the point gets a null
                                // distance and is not added, so nearby mode without any position
                                // shows an empty list.
                                if(userLocation != null)
                                {
                                    float[] results = new float[1];
                                    Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), x.getLatitude(), x.getLongitude(), results);
                                    x.setDistance(results[0]);
                                    // The limit is strict: a point 49999 m away is listed, one at
                                    // 50000 m is not.
                                    if(results[0] < 50000)
                                        filteredAddresses.add(x);
                                }
                                else if(sharedPref.getFloat(keyLatitude, 0) > 1)
                                {
                                    float latitude = sharedPref.getFloat(keyLatitude, 0);
                                    float longitude = sharedPref.getFloat(keyLongitude, 0);

                                    float[] results = new float[1];
                                    Location.distanceBetween(latitude, longitude, x.getLatitude(), x.getLongitude(), results);
                                    x.setDistance(results[0]);

                                    if(results[0] < 50000)
                                        filteredAddresses.add(x);
                                }
                                else
                                    x.setDistance(null);
                            }
                        }
                    }
                }
                else
                {
                    // City mode keeps every matching point of that city, whatever its distance. A
                    // distance is measured when a position is known and left null otherwise.
                    for(AddressProperties x : db.getAddressByCityName(chosenCity))
                    {
                        if(x.getType() != null)
                        {
                            if((x.getType().toUpperCase().equals("SKLEP") && switchShop.isChecked()) || (x.getType().toUpperCase().equals("STACJA") && switchStation.isChecked()) || (x.getType().toUpperCase().equals("APTEKA") && switchPharmacy.isChecked()))
                            {
                                if(userLocation != null)
                                {
                                    float[] results = new float[1];
                                    Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), x.getLatitude(), x.getLongitude(), results);
                                    x.setDistance(results[0]);
                                    filteredAddresses.add(x);
                                }
                                else if(sharedPref.getFloat(keyLatitude, 0) > 1)
                                {
                                    float latitude = sharedPref.getFloat(keyLatitude, 0);
                                    float longitude = sharedPref.getFloat(keyLongitude, 0);

                                    float[] results = new float[1];
                                    Location.distanceBetween(latitude, longitude, x.getLatitude(), x.getLongitude(), results);
                                    x.setDistance(results[0]);
                                    filteredAddresses.add(x);
                                }
                                else
                                {
                                    x.setDistance(null);
                                    filteredAddresses.add(x);
                                }
                            }
                        }
                    }
                }
                // Nearest first, points without a distance last.
                Collections.sort(filteredAddresses, DistanceComparator);
            }
            else if(searchText != null && !searchText.equals(""))
            {
                // With no city set, a non-empty searchText runs the background search again, and
                // that search replaces the list when it finishes.
                mListView.setAdapter(null);
                new PopulateListAfterSearch(this).execute();
            }
        }
    }

    /**
     * Adapter over the static filteredAddresses list. It holds no data of its own, so getCount and
     * getView always see the list's current contents.
     */
    public class CustomAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return filteredAddresses.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Items are not exposed through the adapter. Click handling reads the row's TextViews
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            // Each call inflates a new row and ignores convertView, which the SuppressLint
            // annotation covers.
            convertView = getLayoutInflater().inflate(R.layout.custom_adapter, null);
            ImageView image = convertView.findViewById(R.id.image);
            TextView cityName = convertView.findViewById(R.id.cityName);
            TextView name = convertView.findViewById(R.id.name);
            TextView open = convertView.findViewById(R.id.open);
            TextView openTime = convertView.findViewById(R.id.newPointOpenTime);
            TextView distance = convertView.findViewById(R.id.distance);
            TextView likes = convertView.findViewById(R.id.likes);
            TextView dislikes = convertView.findViewById(R.id.dislikes);
            TextView latitude = convertView.findViewById(R.id.latitude);
            TextView longitude = convertView.findViewById(R.id.longitude);

            // Only typed points are added to filteredAddresses, so getType is non-null here. A
            // type outside the three cases keeps the layout's default icon.
            switch(filteredAddresses.get(i).getType().toUpperCase())
            {
                case "STACJA":
                    image.setImageResource(R.mipmap.ic_gas_station_round);
                    break;
                case "SKLEP":
                    image.setImageResource(R.mipmap.ic_shop_round);
                    break;
                case "APTEKA":
                    image.setImageResource(R.mipmap.ic_pharmacy_round);
                    break;
            }

            cityName.setText(filteredAddresses.get(i).getStrName() + " " + filteredAddresses.get(i).getStrNumber());
            name.setText(filteredAddresses.get(i).getName());
            open.setText(getString(R.string.openHours));

            // A null openTime leaves the layout's text in place; an empty one shows the unknown
            // string.
            if(filteredAddresses.get(i).getOpenTime() != null)
            {
                if(!filteredAddresses.get(i).getOpenTime().equals(""))
                    openTime.setText(filteredAddresses.get(i).getOpenTime());
                else
                    openTime.setText(getString(R.string.unknown));
            }

            if(filteredAddresses.get(i).getDistance() != null)
            {
                // Distances are rounded to whole metres. From 1000 m on, integer division
                // truncates to whole km: 1499 m shows "1 km", and 999.6 m rounds to 1000 and also
                // shows "1 km".
                int distanceValue = Math.round(filteredAddresses.get(i).getDistance());
                if(distanceValue < 1000)
                    distance.setText(String.valueOf(distanceValue) + " m");
                else
                    distance.setText(String.valueOf(distanceValue / 1000) + " km");
            }
            else
                distance.setText(getString(R.string.loc_unknown));

            // Null like or dislike counts show as zero.
            if(filteredAddresses.get(i).getLikes() != null)
            {
                likes.setText("+ (" + filteredAddresses.get(i).getLikes() + ")");
            }
            else
            {
                likes.setText("+ (0)");
            }

            if(filteredAddresses.get(i).getDislikes() != null)
            {
                dislikes.setText("- (" + filteredAddresses.get(i).getDislikes() + ")");
            }
            else
            {
                dislikes.setText("- (0)");
            }

            // Hidden fields that the list click listener reads back to open the map at this point.
            latitude.setText(String.valueOf(filteredAddresses.get(i).getLatitude()));
            longitude.setText(String.valueOf(filteredAddresses.get(i).getLongitude()));

            return convertView;
        }
    }

    public void populateAddressesDB()
    {
        // Marks the data as not ready, so generateAddressesList skips its work until the task
        // ends.
        databasePopulated = false;

        // Only the first line is read, so the whole JSON array in R.raw.adresy must sit on one
        // line.
        inputStream = getResources().openRawResource(R.raw.adresy);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String adresses = null;

        try
        {
            adresses = reader.readLine();
            // The task receives the string that was read and never uses the reader, so the reader
            // can be closed right after.
            new PopulateAddressesAsync(this, adresses).execute();
            reader.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Static, with a weak activity reference, so a running parse doesn't keep a finished activity
     * alive. Results go out through the activity's static fields.
     */
    public static class PopulateAddressesAsync extends AsyncTask<Void, Void, Void>
    {
        private final String adresses;
        private final WeakReference<MainActivity> weakActivity;
        /**
         * Set to true only after both the parse and the database write finish. onPostExecute reads
         * it to choose between the success and failure paths.
         */
        private boolean dbPopulated = false;

        private PopulateAddressesAsync(MainActivity activity, String adresses)
        {
            this.weakActivity = new WeakReference<>(activity);
            this.adresses = adresses;
        }

        @Override
        protected void onPreExecute()
        {
            // The blocking dialog appears only on the first-run path; the progress bar is shown in
            // every case.
            if(firstRun)
            {
                pd = new ProgressDialog(weakActivity.get());
                pd.setCancelable(false);
                pd.setMessage("Trwa wczytywanie bazy danych");
                pd.show();
            }

            populatingDB = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // Parses the whole array in memory. Any malformed element throws JSONException and
                // abandons the entire load.
                JSONArray jsonArray = new JSONArray(adresses);
                ArrayList<AddressProperties> parsedAddresses = new ArrayList<>();

                for(int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject ad = jsonArray.getJSONObject(i);
                    AddressProperties a = new AddressProperties();

                    // Absent or JSON-null fields are left unset. Latitude and longitude are read
                    // as strings and then parsed, so both numeric and string JSON values work.
                    if(!ad.isNull("cityName"))
                        a.setCityName(ad.getString("cityName"));
                    if(!ad.isNull("name"))
                        a.setName(ad.getString("name"));
                    if(!ad.isNull("latitude"))
                        a.setLatitude(Double.valueOf(ad.getString("latitude")));
                    if(!ad.isNull("longitude"))
                        a.setLongitude(Double.valueOf(ad.getString("longitude")));
                    if(!ad.isNull("type"))
                        a.setType(ad.getString("type"));
                    if(!ad.isNull("strNumber"))
                        a.setStrNumber(ad.getString("strNumber"));
                    if(!ad.isNull("strName"))
                        a.setStrName(ad.getString("strName"));
                    if(!ad.isNull("openTime"))
                        a.setOpenTime(ad.getString("openTime"));
                    if(!ad.isNull("userID"))
                        a.setUserID(ad.getString("userID"));

                    // Ratings are counted from the marks array: "1" adds a like, "-1" a dislike,
                    // and any other value is ignored. For example, marks 1, 1, -1, 0 give 2 likes
                    // and 1 dislike. A point without marks gets 0 and 0.
                    if(!ad.isNull("marks"))
                    {
                        JSONArray marks = ad.getJSONArray("marks");
                        int liked = 0;
                        int disliked = 0;

                        for(int j = 0; j < marks.length(); j++)
                        {
                            String typeOfMark = marks.getJSONObject(j).getString("typeOfMark");

                            if(typeOfMark.equals("1"))
                                liked += 1;
                            else
                            if(typeOfMark.equals("-1"))
                                disliked += 1;
                        }

                        a.setLikes(liked);
                        a.setDislikes(disliked);
                    }
                    else
                    {
                        a.setLikes(0);
                        a.setDislikes(0);
                    }

                    parsedAddresses.add(a);
                }

                // The old static list is cleared before the field points to the new one, so any
                // code still holding the old list sees it empty.
                addresses.clear();
                addresses = parsedAddresses;

                AddressDB db = new AddressDB(weakActivity.get());
                db.Delete();
                db.addMultiplayAddresses(parsedAddresses);
                dbPopulated = true;
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                dbPopulated = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            try
            {
                // Runs on the main thread. The flag and the bar are reset whether the load
                // succeeded or failed.
                populatingDB = false;
                progressBar.setVisibility(View.GONE);

                if(dbPopulated)
                {
                    firstRun = false;
                    // commit writes synchronously, so the populated flag is stored before the
                    // success toast. On failure the flag stays false, and the next onCreate starts
                    // the load again.
                    editor.putBoolean(keyDB, true);
                    editor.commit();
                    databasePopulated = true;
                    Toast.makeText(weakActivity.get(), "Pomyślnie zakutalizowano bazę danych", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    databasePopulated = false;
                    Toast.makeText(weakActivity.get(), "Nie udało się pobrać danych", Toast.LENGTH_SHORT).show();
                }

                if(pd.isShowing())
                    pd.dismiss();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static class PopulateListAfterSearch extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<MainActivity> weakActivity;

        private PopulateListAfterSearch(MainActivity activity)
        {
            this.weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute()
        {
            // Each search replaces the shared pd with its own blocking dialog.
            pd = new ProgressDialog(weakActivity.get());
            pd.setCancelable(false);
            pd.setMessage("Wyszukiwanie ...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Runs on a background thread. It clears the list, normalises the query and matches
            // city names only; the switch filter and the distance work are posted to the main
            // looper.
            filteredAddresses.clear();
            // searchText is replaced by its accent-free, lower-case form, so "Łódź" and "lodz"
            // both match. onResume later shows this normalised text as the heading.
            searchText = stripAccents(searchText);
            searchText = searchText.toLowerCase();

            for(final AddressProperties ap : addresses)
            {
                // Substring match on the normalised city name; for example, the query "krak"
                // matches "Kraków".
                if(ap.getCityName() != null && ap.getType() != null && stripAccents(ap.getCityName()).toLowerCase().contains(searchText))
                {
                    // Each runnable reads the switches and fills the list on the main thread. They
                    // are queued on the main looper before onPostExecute is delivered there, so
                    // displayResults sees the filled list.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(ap.getType().toUpperCase().equals("SKLEP") && switchShop.isChecked() || ap.getType().toUpperCase().equals("STACJA") && switchStation.isChecked() || ap.getType().toUpperCase().equals("APTEKA") && switchPharmacy.isChecked())
                            {
                                // Without a live fix, distances are null. Unlike
                                // generateAddressesList, this path doesn't use the saved
                                // coordinates.
                                if(userLocation != null)
                                {
                                    float[] results = new float[1];
                                    Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), ap.getLatitude(), ap.getLongitude(), results);
                                    ap.setDistance(results[0]);
                                    filteredAddresses.add(ap);
                                }
                                else
                                {
                                    ap.setDistance(null);
                                    filteredAddresses.add(ap);
                                }
                            }
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            try
            {
                // displayResults sorts by distance and attaches a new adapter; the search dialog
                // is dismissed afterwards.
                weakActivity.get().displayResults();
                pd.dismiss();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The service and the location updates are stopped on every pause. onResume() starts
        // them again through permissionsWithoutRequest().
        stopService(new Intent(this, LocationService.class));
        // Removes the callback registered in permissionsWithoutRequest, which is started again on
        // the next resume.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregisters the receiver created in onResume. The null check covers an activity
        // destroyed before its first resume.
        if(broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
    }

    private boolean isServiceRunning(String serviceName)
    {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if(manager != null)
        {
            // Compares full class names against every running service that ActivityManager
            // reports; Integer.MAX_VALUE puts no limit on the count.
            for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                if(serviceName.equals(service.service.getClassName()))
                    return true;
        }

        return false;
    }
}
