/*
 * Checks ClosedSundayActivity against its raw closed_sunday file, whose lines carry day, month,
 * year, a label and open or closed, separated by dots. Lines dated today or later become rows of
 * the form day.month | label. The first of those rows sets the banner's colour, its text and the
 * first row's icon. The second test swaps in its own file to check the date cut-off, and to check
 * that an unreadable line stops reading and raises a toast.
 */
package ixsatec.niedzielnesklepy;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixsatec.niedzielnesklepy.activities.ClosedSundayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ClosedSundayActivityTest extends RobolectricHost {

    /**
     * The banner background must be a ColorDrawable; any other drawable makes this cast throw.
     */
    private static int bannerColour(ClosedSundayActivity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.closestSundayBackground).getBackground()).getColor();
    }

    private static String bannerText(ClosedSundayActivity screen) {
        return String.valueOf(((TextView) screen.findViewById(R.id.closestSundayType)).getText());
    }

    /**
     * Writes a line in the file's layout with no zero padding, so a label containing a dot would
     * shift every later field.
     */
    private static String line(LocalDate date, String text, String type) {
        return date.getDayOfMonth() + "." + date.getMonthValue() + "." + date.getYear() + "." + text + "." + type + "\n";
    }

    @Test
    public void listsUpcomingSundaysWithTheNearestInTheBanner() throws Exception {
        ClosedSundayActivity screen = Robolectric.buildActivity(ClosedSundayActivity.class).setup().get();

        List<String> upcoming = new ArrayList<>();
        List<String> types = new ArrayList<>();
        BufferedReader file = new BufferedReader(new InputStreamReader(screen.getResources().openRawResource(R.raw.closed_sunday)));
        for (String line = file.readLine(); line != null; line = file.readLine()) {
            // The dot is escaped because split takes a regular expression, where a bare dot
            // matches any character.
            String[] field = line.split("\\.");
            LocalDate date = LocalDate.of(Integer.parseInt(field[2]), Integer.parseInt(field[1]), Integer.parseInt(field[0]));
            // Today counts as upcoming; only strictly earlier dates are dropped.
            if (!date.isBefore(LocalDate.now())) {
                upcoming.add(field[0] + "." + field[1] + " | " + field[3]);
                types.add(field[4]);
            }
        }
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(upcoming, rows(list));

        // Assumes the bundled file still holds at least one upcoming date; otherwise get(0)
        // throws.
        boolean open = types.get(0).equals("open");
        assertEquals(screen.getResources().getColor(open ? R.color.green : R.color.red), bannerColour(screen));
        assertEquals(screen.getString(open ? R.string.sunday_type_open : R.string.sunday_type_closed), bannerText(screen));
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.image);
        assertEquals(open ? R.mipmap.ic_open : R.mipmap.ic_locked, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sundayStaysListedOnItsOwnDayAndABrokenLineEndsTheList() throws Exception {
        LocalDate today = LocalDate.now();
        // Yesterday's line must vanish and today's must stay. The garbled line in between must end
        // reading, so next week's line never shows.
        String file = line(today.minusDays(1), "Wczoraj", "open") + line(today, "Dzisiaj", "closed")
                + "zly wiersz\n" + line(today.plusDays(7), "Za tydzien", "open");
        ClosedSundayActivity screen = withRaw(ClosedSundayActivity.class, R.raw.closed_sunday, file).setup().get();

        assertEquals(Arrays.asList(today.getDayOfMonth() + "." + today.getMonthValue() + " | Dzisiaj"),
                rows((ListView) screen.findViewById(R.id.listView)));
        assertEquals(screen.getResources().getColor(R.color.red), bannerColour(screen));
        assertEquals(screen.getString(R.string.sunday_type_closed), bannerText(screen));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
