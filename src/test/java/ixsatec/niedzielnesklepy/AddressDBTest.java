/*
 * Exercises AddressDB on a Robolectric-hosted app. Rows go in singly and in batches, come back in
 * insertion order with every field intact, and can be filtered by exact city name, updated and
 * deleted by ID, or all removed. A second test checks that unknown IDs leave rows alone, and that
 * a file marked with an older schema version comes back empty when AddressDB reopens it.
 */
package ixsatec.niedzielnesklepy;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixsatec.niedzielnesklepy.models.AddressProperties;

import static org.junit.Assert.assertEquals;

public class AddressDBTest extends RobolectricHost {

    /**
     * Fixes every field except city, name and type, so rows differ only there. That leaves open
     * time as the field the update step can visibly change.
     */
    private static AddressProperties address(String city, String name, String type) {
        AddressProperties address = new AddressProperties();
        address.setCityName(city);
        address.setName(name);
        address.setType(type);
        address.setLatitude(51.7592);
        address.setLongitude(19.456);
        address.setStrName("Piotrkowska");
        address.setStrNumber("120");
        address.setOpenTime("7-22");
        address.setLikes(3);
        address.setDislikes(1);
        address.setUserID("7");
        return address;
    }

    private static List<String> names(List<AddressProperties> addresses) {
        List<String> names = new ArrayList<>();
        for (AddressProperties address : addresses)
            names.add(address.getName() + " " + address.getOpenTime());
        return names;
    }

    @Test
    public void storesQueriesUpdatesAndDeletesAddresses() {
        AddressDB db = new AddressDB(app());
        db.addAddress(address("Kraków", "Carrefour", "SKLEP"));
        db.addMultiplayAddresses(new ArrayList<>(Arrays.asList(address("Łódź", "Shell", "STACJA"),
                address("Łódź", "Stokrotka", "SKLEP"))));

        List<AddressProperties> all = db.getAllData();
        // The expected order is insertion order: the single row first, then the batch in list
        // order.
        assertEquals(Arrays.asList("Carrefour 7-22", "Shell 7-22", "Stokrotka 7-22"), names(all));
        AddressProperties shell = all.get(1);
        // Coordinates box to Double and compare with equals, so they must come back from storage
        // exactly as written.
        assertEquals(Arrays.asList("Łódź", "STACJA", "Piotrkowska", "120", "7", 51.7592, 19.456, 3, 1),
                Arrays.asList(shell.getCityName(), shell.getType(), shell.getStrName(), shell.getStrNumber(),
                        shell.getUserID(), shell.getLatitude(), shell.getLongitude(), shell.getLikes(), shell.getDislikes()));
        assertEquals(Arrays.asList("Shell 7-22", "Stokrotka 7-22"), names(db.getAddressByCityName("Łódź")));
        // A prefix of the city finds nothing, because the filter matches the whole name.
        assertEquals(0, db.getAddressByCityName("Łód").size());

        shell.setOpenTime("24h");
        db.updateAddress(shell);
        assertEquals(Arrays.asList("Carrefour 7-22", "Shell 24h", "Stokrotka 7-22"), names(db.getAllData()));
        db.deleteAddress("" + all.get(0).getID());
        assertEquals(Arrays.asList("Shell 24h", "Stokrotka 7-22"), names(db.getAllData()));
        db.Delete();
        assertEquals(0, db.getAllData().size());
    }

    @Test
    public void unknownIdsChangeNothingAndANewVersionRebuildsTheTableEmpty() {
        AddressDB db = new AddressDB(app());
        db.addAddress(address("Łódź", "Stokrotka", "SKLEP"));
        AddressProperties unknown = address("Łódź", "Shell", "STACJA");
        unknown.setID(999);
        // ID 999 was never stored, so update and delete must both run without error and without
        // touching the one real row.
        db.updateAddress(unknown);
        db.deleteAddress("999");
        assertEquals(Arrays.asList("Stokrotka 7-22"), names(db.getAllData()));
        db.close();

        // The same rows as stored by the app's previous database version.
        SQLiteDatabase previous = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("Addresses"), null);
        // Marking the file with version 60 makes AddressDB's next open treat it as out of date,
        // and the test expects that path to leave the table empty.
        previous.setVersion(60);
        previous.close();
        assertEquals(0, new AddressDB(app()).getAllData().size());
    }
}
