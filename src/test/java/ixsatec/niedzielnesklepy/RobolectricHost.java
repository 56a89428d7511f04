package ixsatec.niedzielnesklepy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import ixsatec.niedzielnesklepy.activities.MainActivity;
import ixsatec.niedzielnesklepy.activities.MapsActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone and its system do for the app under Robolectric: permissions, GPS fixes,
 * running started services, finishing AsyncTasks; and reading back what a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-rPL")
public abstract class RobolectricHost {

    /** The app keeps its state in static fields, which outlive one test in Robolectric. */
    @Before
    public void newProcess() {
        MainActivity.chosenCity = null;
        MainActivity.searchText = null;
        MainActivity.userLocation = null;
        MainActivity.addresses = new ArrayList<>();
        MainActivity.filteredAddresses.clear();
        MainActivity.cities.clear();
        MainActivity.databasePopulated = false;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The phone's GPS reports a position. */
    static void giveLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system runs the services that the app started. */
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
    static void finishTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen after its first start has filled the database and the user came back. */
    static MainActivity filledMain() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        return main.pause().resume().get();
    }

    /** The texts of the visible TextViews in a view tree. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Each row of a list, its texts joined with " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
        return rows;
    }

    /** What the map stand-in shows of its camera: target, zoom and my-location. */
    static String camera(MapsActivity map) {
        return texts(map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).get(0);
    }

    /** Taps a drawer item of a screen and gives the class of the screen it opened. */
    static String navigate(Activity screen, int itemId) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The items a list dialog offers. */
    static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            items.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        return items;
    }

    static void pick(AlertDialog dialog, String item) {
        shadowOf(dialog.getListView()).performItemClick(items(dialog).indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An activity, not yet created, that reads the given text as one of its raw resources. */
    static <T extends Activity> ActivityController<T> withRaw(Class<T> type, final int rawId, String text) {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        Resources base = controller.get().getResources();
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ReflectionHelpers.setField(controller.get(), "mResources",
                new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return id == rawId ? new ByteArrayInputStream(bytes) : super.openRawResource(id);
                    }
                });
        return controller;
    }
}
