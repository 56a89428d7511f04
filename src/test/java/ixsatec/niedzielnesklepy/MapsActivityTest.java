/*
 * Opens MapsActivity after the main screen has filled the database, then reads the map fragment's
 * view to check camera, markers and info window. Markers follow the same shop, station and
 * pharmacy switches as the main screen, stored in PREFERENCES. The camera follows chosenCity or
 * falls back to a whole-country view. Taps on marker rows, switches, the own-position button and
 * the city picker are each checked for their effect on the view and on the stored flags.
 */
package ixsatec.niedzielnesklepy;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import ixsatec.niedzielnesklepy.activities.MainActivity;
import ixsatec.niedzielnesklepy.activities.MapsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapsActivityTest extends RobolectricHost {

    /** The map, opened after the main screen's first start filled the database. */
    private static MapsActivity openMap() throws Exception {
        // The map reads its markers from the database that this first start fills.
        filledMain();
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        finishTasks();
        return map;
    }

    /** The map stand-in's view: the camera line, the info window, then the marker rows. */
    private static ViewGroup part(MapsActivity map, int index) {
        View view = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        return (ViewGroup) ((ViewGroup) view).getChildAt(index);
    }

    private static List<String> markers(MapsActivity map) {
        return texts(part(map, 2));
    }

    /**
     * Clicks every marker row whose texts contain the title and returns the info window's texts.
     * With no match it returns whatever window was already shown.
     */
    private static List<String> tapMarker(MapsActivity map, String title) {
        ViewGroup rows = (ViewGroup) part(map, 2).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains(title))
                rows.getChildAt(i).performClick();
        return texts(part(map, 1));
    }

    /**
     * A key that was never written reads as false.
     */
    private static boolean pref(String key) {
        return app().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    @Test
    public void readyMapShowsSwitchedOnMarkersAroundPolandOrTheChosenCity() throws Exception {
        MapsActivity map = openMap();
        // With no chosen city the camera shows the whole country at zoom 7. Stations are off by
        // default, so only shops and pharmacies get markers.
        assertEquals("51.91944, 19.14514, zoom 7, moja pozycja: nie", camera(map));
        assertEquals(Arrays.asList("Biedronka", "Żabka", "Lidl Wawer", "Carrefour", "Stokrotka",
                "Apteka Centralna", "Apteka pod Orłem", "Apteka Dbam o Zdrowie"), markers(map));
        ViewGroup rows = (ViewGroup) part(map, 2).getChildAt(0);
        // Row 0 is a shop and row 7 a pharmacy, and each marker icon follows its point's type.
        ImageView shopIcon = (ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        ImageView pharmacyIcon = (ImageView) ((ViewGroup) rows.getChildAt(7)).getChildAt(0);
        assertEquals(R.drawable.marker_sklep, shadowOf(shopIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.marker_apteka, shadowOf(pharmacyIcon.getDrawable()).getCreatedFromResId());

        // A chosen city moves the camera to it at zoom 12.
        MainActivity.chosenCity = "Kraków";
        MapsActivity cityMap = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertEquals("50.06470, 19.94500, zoom 12, moja pozycja: nie", camera(cityMap));
    }

    @Test
    public void mapSwitchesRedrawAtOnceAndPersist() throws Exception {
        grantLocation();
        MapsActivity map = openMap();
        // With location granted, the own-position layer starts on.
        assertTrue(camera(map).endsWith("moja pozycja: tak"));

        // Stations on, then shops off, then pharmacies off; each click redraws the markers at once
        // and stores its flag.
        map.findViewById(R.id.stacje).performClick();
        map.findViewById(R.id.sklepy).performClick();
        assertEquals(Arrays.asList("Orlen", "BP", "Shell", "Apteka Centralna", "Apteka pod Orłem",
                "Apteka Dbam o Zdrowie"), markers(map));
        map.findViewById(R.id.apteki).performClick();
        assertEquals(Arrays.asList("Orlen", "BP", "Shell"), markers(map));
        assertTrue(pref("station_enabled"));
        assertFalse(pref("shop_enabled") || pref("pharmacy_enabled"));

        map.findViewById(R.id.my_location).performClick();
        assertTrue(camera(map).endsWith("moja pozycja: nie"));
        assertFalse(pref("location_enabled"));

        // Once permission is withdrawn, the button asks for it again instead of turning the layer
        // on.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        map.findViewById(R.id.my_location).performClick();
        assertTrue(Arrays.asList(shadowOf(map).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(camera(map).endsWith("moja pozycja: nie"));
    }

    @Test
    public void tappedMarkerShowsItsInfoWindow() throws Exception {
        MapsActivity map = openMap();
        // The info window lists title, likes, dislikes, street with number, and open time.
        assertEquals(Arrays.asList("Biedronka", "Polubienia: (2)", "Negatywne: (1)", "Marszałkowska 10",
                "Godziny otwarcia:", "8-22"), tapMarker(map, "Biedronka"));
        TextView likes = part(map, 1).findViewById(R.id.likes);
        TextView dislikes = part(map, 1).findViewById(R.id.dislikes);
        // Likes show in green and dislikes in red, as fixed ARGB colours.
        assertEquals(0xFF00AA00, likes.getCurrentTextColor());
        assertEquals(0xFFAA0000, dislikes.getCurrentTextColor());

        assertEquals(Arrays.asList("Lidl Wawer", "Polubienia: (0)", "Negatywne: (0)", "Patriotów 100",
                "Godziny otwarcia:", "nieznane"), tapMarker(map, "Lidl Wawer"));
    }

    @Test
    public void changeCityMovesTheCameraToThePickedCity() throws Exception {
        MapsActivity map = openMap();
        map.findViewById(R.id.changeCity).performClick();
        // This picker has no near-me entry, only the cities.
        assertEquals(Arrays.asList("Gdańsk", "Kraków", "Łódź", "Poznań", "Warszawa", "Wrocław"), items(latestDialog()));

        pick(latestDialog(), "Łódź");
        assertEquals("51.75920, 19.45600, zoom 12, moja pozycja: nie", camera(map));
        // The pick also writes the shared chosenCity, which the main screen reads.
        assertEquals("Łódź", MainActivity.chosenCity);
    }
}
