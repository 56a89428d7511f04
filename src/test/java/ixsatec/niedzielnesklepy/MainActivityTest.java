/*
 * Drives MainActivity under Robolectric through its first-start import of the raw adresy data into
 * AddressDB and its one-time offline notice. It also covers the list built from a live or saved
 * position, a picked city or a search, the type switches, navigation, and position updates from
 * LocationService. The activity shares state through static fields such as pd, chosenCity,
 * userLocation, addresses and filteredAddresses, and through the PREFERENCES file. Tests therefore
 * seed those before building the activity and read them afterwards. Most list tests begin with
 * filledMain so that stored points exist.
 */
package ixsatec.niedzielnesklepy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ixsatec.niedzielnesklepy.activities.ClosedSundayActivity;
import ixsatec.niedzielnesklepy.activities.MainActivity;
import ixsatec.niedzielnesklepy.activities.MapsActivity;
import ixsatec.niedzielnesklepy.models.AddressProperties;
import ixsatec.niedzielnesklepy.services.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends RobolectricHost {

    /**
     * Same file and mode the app writes its flags and saved position to, so tests can read and
     * seed them.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
    }

    private static String header(MainActivity main) {
        return String.valueOf(((TextView) main.findViewById(R.id.shopsOpen)).getText());
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.shopsAndStations);
    }

    /**
     * Keeps only the name, which is the text before the first " | " separator of each row.
     */
    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (String row : rows(list(main)))
            names.add(row.split(" \\| ")[0]);
        return names;
    }

    @Test
    public void firstStartFillsTheDatabaseOnce() throws Exception {
        // Parks a task on AsyncTask's serial executor so the import queued during setup cannot
        // start. This lets the test see the progress dialog and bar while the import waits;
        // countDown releases it.
        final CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.pd.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pBar).getVisibility());

        hold.countDown();
        finishTasks();
        assertEquals("Pomyślnie zakutalizowano bazę danych", ShadowToast.getTextOfLatestToast());
        // The import must record this flag only on success; the broken-JSON test checks that it
        // stays absent.
        assertTrue(prefs().getBoolean("database_populated1.0", false));
        assertFalse(MainActivity.pd.isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.pBar).getVisibility());
        List<AddressProperties> stored = new AddressDB(app()).getAllData();
        // These counts and values come from the bundled adresy file: eleven points, the first with
        // two likes and one dislike, and the fifth with zero likes.
        assertEquals(11, stored.size());
        assertEquals("Biedronka", stored.get(0).getName());
        assertEquals(Integer.valueOf(2), stored.get(0).getLikes());
        assertEquals(Integer.valueOf(1), stored.get(0).getDislikes());
        assertEquals(Integer.valueOf(0), stored.get(4).getLikes());

        // With the flag now set, a second start must show no new toast, so the import does not run
        // again.
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void firstFillOfBrokenJsonFailsWithoutFlag() throws Exception {
        // Truncated JSON makes the import fail: the failure toast shows and the flag is never
        // written.
        withRaw(MainActivity.class, R.raw.adresy, "[{\"cityName\":\"Warszawa\",").setup();
        finishTasks();
        assertEquals("Nie udało się pobrać danych", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("database_populated1.0"));
    }

    @Test
    public void offlineNoticeShowsUntilConfirmed() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        AlertDialog notice = latestDialog();
        assertTrue(notice.isShowing());
        assertTrue(texts(notice.getWindow().getDecorView()).contains("Przechodzimy w tryb offline"));

        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        assertTrue(prefs().getBoolean("keyGoingOfflineShown", false));

        // A later start with the flag stored must not show the notice again, so the latest dialog
        // is still the old one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void nearMeListsSwitchedOnPointsWithin50kmNearestFirst() throws Exception {
        grantLocation();
        giveLocation(52.2297, 21.0122);
        MainActivity main = filledMain();

        assertEquals("Najbliżej mnie:", header(main));
        // Distances under a kilometre show in metres and longer ones in kilometres, as in 93 m
        // against 11 km. Rows run nearest first and carry likes and dislikes in brackets.
        assertEquals(Arrays.asList(
                "Biedronka | Marszałkowska 10 | Godziny otwarcia: | 8-22 | 93 m | + (2) | - (1)",
                "Apteka Centralna | Nowy Świat 5 | Godziny otwarcia: | nieznane | 146 m | + (0) | - (1)",
                "Żabka | Złota 44 | Godziny otwarcia: | 6-23 | 656 m | + (0) | - (0)",
                "Lidl Wawer | Patriotów 100 | Godziny otwarcia: |  | 11 km | + (0) | - (0)"), rows(list(main)));
        View pharmacy = list(main).getAdapter().getView(1, null, list(main));
        assertEquals(R.mipmap.ic_pharmacy_round,
                shadowOf(((ImageView) pharmacy.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        // Points less than a metre apart, and points with no known distance, still go nearest first.
        MainActivity.filteredAddresses.clear();
        // Expected order is 0.2, 0.9, 5, null. Values under one metre keep their order instead of
        // being rounded together, and null sorts after every number.
        for (Float distance : Arrays.asList(0.9f, null, 0.2f, 5f)) {
            AddressProperties point = new AddressProperties();
            point.setType("SKLEP");
            point.setDistance(distance);
            MainActivity.filteredAddresses.add(point);
        }
        // displayResults sorts filteredAddresses in place, which is why the loop below reads the
        // static list.
        main.displayResults();
        List<Float> distances = new ArrayList<>();
        for (AddressProperties point : MainActivity.filteredAddresses)
            distances.add(point.getDistance());
        assertEquals(Arrays.asList(0.2f, 0.9f, 5f, null), distances);
    }

    @Test
    public void nearMeFallsBackToTheSavedPositionElseListsNothing() throws Exception {
        // With no live location the saved Kraków position is used. The key spelling
        // user_longtitude must match what the app writes.
        prefs().edit().putFloat("user_latitude", 50.0647f).putFloat("user_longtitude", 19.945f).commit();
        MainActivity main = filledMain();
        assertEquals(Arrays.asList("Carrefour", "Apteka pod Orłem"), names(main));

        // Once the saved position is gone too, there is nothing to measure from and the list is
        // empty.
        prefs().edit().remove("user_latitude").remove("user_longtitude").commit();
        main.generateAddressesList();
        assertEquals(0, list(main).getAdapter().getCount());
    }

    @Test
    public void pickedCityListsItsPointsByDistanceAndSavesThePosition() throws Exception {
        grantLocation();
        giveLocation(52.2297, 21.0122);
        MainActivity main = filledMain();

        // Clicking the city button before any city is picked toasts no_city and opens the picker.
        main.findViewById(R.id.city).performClick();
        assertEquals(main.getString(R.string.no_city), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Wybierz miasto"));
        // The picker puts the near-me entry first, then the cities in Polish alphabetical order.
        // Plain code-point order would put Łódź last, since Ł lies beyond every ASCII letter.
        assertEquals(Arrays.asList("<Najbliżej mnie>", "Gdańsk", "Kraków", "Łódź", "Poznań", "Warszawa", "Wrocław"),
                items(dialog));

        pick(dialog, "Kraków");
        assertEquals("Kraków:", header(main));
        assertEquals(Arrays.asList("Carrefour", "Apteka pod Orłem"), names(main));
        // Distance is still measured from the live Warsaw position, about 251 km to the first
        // Kraków point.
        assertTrue(rows(list(main)).get(0).contains("| 251 km |"));
        // Picking a city saves the live position as floats, so the check allows a 1e-4 tolerance.
        assertEquals(52.2297f, prefs().getFloat("user_latitude", 0), 1e-4);
        assertEquals(21.0122f, prefs().getFloat("user_longtitude", 0), 1e-4);
    }

    @Test
    public void cityWithoutAnyPositionListsAllItsPointsAtUnknownDistance() throws Exception {
        MainActivity main = filledMain();
        main.findViewById(R.id.city).performClick();
        pick(latestDialog(), "Łódź");
        // With neither a live nor a saved position, every switched-on Łódź point is listed, and
        // each shows the no-location text in place of a distance.
        assertEquals(Arrays.asList(
                "Stokrotka | Piotrkowska 120 | Godziny otwarcia: | 7-22 | brak lokalizacji | + (0) | - (0)",
                "Apteka Dbam o Zdrowie | Narutowicza 8 | Godziny otwarcia: |  | brak lokalizacji | + (0) | - (0)"),
                rows(list(main)));
    }

    @Test
    public void typeSwitchesFilterAtOnceAndPersistForTheMap() throws Exception {
        // chosenCity is static, so it is set before the activity is built and is read during its
        // start.
        MainActivity.chosenCity = "Warszawa";
        MainActivity main = filledMain();
        assertEquals(Arrays.asList("Biedronka", "Żabka", "Apteka Centralna", "Lidl Wawer"), names(main));

        // Each click toggles one switch and refilters at once: stations on and pharmacies off,
        // then shops off, which leaves only Orlen.
        main.findViewById(R.id.stacje).performClick();
        main.findViewById(R.id.apteki).performClick();
        assertEquals(Arrays.asList("Biedronka", "Żabka", "Orlen", "Lidl Wawer"), names(main));
        main.findViewById(R.id.sklepy).performClick();
        assertEquals(Arrays.asList("Orlen"), names(main));

        // A map built afterwards shows the same switch states, so the choices are stored where
        // MapsActivity reads them.
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertFalse(((Switch) map.findViewById(R.id.sklepy)).isChecked());
        assertTrue(((Switch) map.findViewById(R.id.stacje)).isChecked());
        assertFalse(((Switch) map.findViewById(R.id.apteki)).isChecked());
    }

    @Test
    public void searchFindsCitiesIgnoringCaseAndPolishAccentsThenACityReplacesIt() throws Exception {
        MainActivity main = filledMain();
        // A Łódź point with no type is added to check that the search does not list it.
        AddressProperties untyped = new AddressProperties();
        untyped.setCityName("Łódź");
        MainActivity.addresses.add(untyped);
        // Idling lets the options menu be created so the search view can be found.
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menuSearch).getActionView();
        // "lodz" matches Łódź although case and accents differ, and the header repeats the query
        // as typed.
        search.setQuery("lodz", true);
        finishTasks();
        assertEquals("lodz:", header(main));
        assertEquals(Arrays.asList("Stokrotka", "Apteka Dbam o Zdrowie"), names(main));

        main.findViewById(R.id.city).performClick();
        pick(latestDialog(), "Kraków");
        main.findViewById(R.id.stacje).performClick();
        // The picked city replaces the search results, and turning stations on adds BP between the
        // Kraków shop and pharmacy.
        assertEquals(Arrays.asList("Carrefour", "BP", "Apteka pod Orłem"), names(main));
        assertEquals(3, list(main).getCount());
    }

    @Test
    public void tappedRowOpensTheMapOnItsPoint() throws Exception {
        MainActivity.chosenCity = "Warszawa";
        MainActivity main = filledMain();
        ListView list = list(main);
        // Tapping the first Warsaw row, Biedronka, must start MapsActivity aimed at that point.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        finishTasks();
        // The map opened from that intent centres on the point at zoom 17, with the own-position
        // layer off.
        assertEquals("52.23010, 21.01100, zoom 17, moja pozycja: nie", camera(map));
    }

    @Test
    public void drawerMapButtonAndBackNavigate() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(android.R.id.home);
        // The drawer slides in as the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = main.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DrawerLayout) main.findViewById(R.id.menu)).isDrawerOpen(GravityCompat.START));

        // Each drawer entry and the floating map button must start its screen.
        assertEquals(MapsActivity.class.getName(), navigate(main, R.id.nav_map));
        assertEquals(ClosedSundayActivity.class.getName(), navigate(main, R.id.nav_closed_sunday));
        main.findViewById(R.id.fabMap).performClick();
        assertEquals(MapsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void positionUpdatesFromTheServiceRebuildTheList() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        // Without permission, the activity asks for fine location and starts no service.
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(shadowOf(app()).peekNextStartedService());

        grantLocation();
        // Once permission is granted, a pause and resume is what starts LocationService.
        controller.pause().resume();
        assertEquals(LocationService.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
        // Creating the service subscribes it to the fused provider, so giveLocation afterwards
        // reaches its callback. That callback sets userLocation and broadcasts the update that
        // rebuilds the list.
        runStartedServices();
        giveLocation(52.2297, 21.0122);
        assertEquals(52.2297, MainActivity.userLocation.getLatitude(), 1e-9);
        assertTrue(rows(list(controller.get())).get(0).startsWith("Biedronka | Marszałkowska 10 | Godziny otwarcia: | 8-22 | 93 m"));

        // Moving onto Biedronka's own position brings its distance to 0 m.
        giveLocation(52.2301, 21.0110);
        assertTrue(rows(list(controller.get())).get(0).startsWith("Biedronka | Marszałkowska 10 | Godziny otwarcia: | 8-22 | 0 m"));

        controller.pause();
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
