/*
 * Shows a list of upcoming special Sundays read from a raw text resource, with a header marking
 * whether the nearest one is open or closed. onCreate captures the current time, wires the
 * toolbar, the navigation drawer and an interstitial ad, then calls listHandler. listHandler
 * parses each dot-separated line of the resource, keeps the lines whose date has not yet passed,
 * and styles the header from the first line it keeps. The inner adapter then draws each kept line
 * as a row with date, description and an open or closed icon. The drawer sends the user to the
 * start screen, or to the map screen, showing the ad first when one is loaded.
 */
package ixsatec.niedzielnesklepy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import ixsatec.niedzielnesklepy.R;

public class ClosedSundayActivity extends AppCompatActivity {

    /**
     * Holds the kept resource lines as raw text; listHandler fills it and the adapter splits each
     * line again when it draws a row.
     */
    private ArrayList<String> closedSundaysList = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private Context mContext;
    private ListView mListView;
    private ImageView closestSundayBackground;
    private TextView closestSundayType;
    private InterstitialAd mInterstitialAd;
    /**
     * Taken once in onCreate, so every line is compared against the same moment.
     */
    private long currentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closed_sunday);
        mContext = this;
        mListView = findViewById(R.id.listView);
        closestSundayBackground = findViewById(R.id.closestSundayBackground);
        closestSundayType = findViewById(R.id.closestSundayType);
        currentTime = Calendar.getInstance().getTimeInMillis();
        // A first ad is requested at start so that one may already be loaded by the time the user
        // opens the map.
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
        mDrawerLayout = findViewById(R.id.closed_sunday);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                mDrawerLayout.closeDrawers();
                // Menu items are matched by their visible title, so renaming a title in the menu
                // makes its item do nothing.
                switch (String.valueOf(item.getTitle())) {
                    case "Start":
                        startActivity(new Intent(mContext, MainActivity.class));
                        break;

                    case "Mapa":
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            // The listener is attached right after the ad is shown; when the ad is
                            // closed it loads the next ad and only then opens the map screen.
                            mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    AdRequest auxAdRequest = new AdRequest.Builder().build();
                                    mInterstitialAd.loadAd(auxAdRequest);
                                    startActivity(new Intent(mContext, MapsActivity.class));

                                }
                            });
                        } else {
                            startActivity(new Intent(mContext, MapsActivity.class));
                        }
                        break;
                }
                return true;
            }
        });
        listHandler();
    }

    @Override
    public void onBackPressed() {
        // The whole task goes to the background instead of this activity finishing, so back never
        // returns to an earlier screen.
        moveTaskToBack(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void listHandler() {
        // The list is cleared first so that calling this method again does not add the same lines
        // twice.
        closedSundaysList.clear();
        InputStream inputStream = getResources().openRawResource(R.raw.closed_sunday);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String currentLine;
        boolean closestSundayShown = false;
        try {
            while ((currentLine = bufferedReader.readLine()) != null) {
                // Each line is split on dots into day, month, year, description and type at
                // indexes 0 to 4; a shorter line makes an index fail and lands in the catch below.
                String[] currentLineSplit = currentLine.split("\\.");
                Calendar auxCalendar = Calendar.getInstance();
                // Month is lowered by one because Calendar counts months from zero, and day is
                // raised by one, so day 7 gives midnight at the start of day 8 and the Sunday
                // stays listed through its whole day; since Calendar is lenient by default, day 31
                // rolls over into the next month.
                auxCalendar.set(Integer.valueOf(currentLineSplit[2]),
                        Integer.valueOf(currentLineSplit[1]) - 1,
                        Integer.valueOf(currentLineSplit[0]) + 1,
                        0, 0, 0);
                if (auxCalendar.getTimeInMillis() > currentTime) {
                    closedSundaysList.add(currentLine);
                    // Only the first line kept, in file order, sets the header; a type other than
                    // closed or open leaves the header as it was.
                    if (!closestSundayShown) {
                        switch (currentLineSplit[4]) {
                            case "closed":
                                closestSundayBackground.setBackgroundColor(getResources().getColor(R.color.red));
                                closestSundayType.setText(getText(R.string.sunday_type_closed));
                                break;
                            case "open":
                                closestSundayBackground.setBackgroundColor(getResources().getColor(R.color.green));
                                closestSundayType.setText(getText(R.string.sunday_type_open));
                                break;
                        }
                        closestSundayShown = true;
                    }
                }
            }
        } catch (Exception e) {
            // A bad line stops the reading of the rest of the file: its message is shown, and the
            // lines kept up to that point are still listed.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The adapter is set even after a failure, so the list shows whatever was parsed.
        CustomAdapter customAdapter = new CustomAdapter();
        mListView.setAdapter(customAdapter);
    }

    public class CustomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count equals the number of kept lines; getItem and getItemId below return fixed
            // values and are not used to build rows.
            return closedSundaysList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row view is inflated on every call and the recycled view passed in is ignored,
            // which the SuppressLint annotation allows.
            View customView = getLayoutInflater().inflate(R.layout.open_sunday, null);
            TextView dateView = customView.findViewById(R.id.date);
            ImageView imageView = customView.findViewById(R.id.image);
            TextView mainText = customView.findViewById(R.id.main_text);
            try {
                String[] currentListElement = closedSundaysList.get(i).split("\\.");
                // Only day and month are shown, joined again with a dot; the year is left out.
                String currentDate = currentListElement[0] + "." + currentListElement[1];
                dateView.setText(currentDate);
                mainText.setText(currentListElement[3]);
                switch (currentListElement[4]) {
                    case "closed":
                        imageView.setImageResource(R.mipmap.ic_locked);
                        break;
                    case "open":
                        imageView.setImageResource(R.mipmap.ic_open);
                        break;
                    // Any type other than open gets the locked icon, the same as closed.
                    default:
                        imageView.setImageResource(R.mipmap.ic_locked);
                        break;
                }
            } catch (Exception e) {
                // When a line cannot be parsed, the row is still returned, holding whatever was
                // set before the error.
                e.printStackTrace();
            }
            return customView;
        }
    }
}
