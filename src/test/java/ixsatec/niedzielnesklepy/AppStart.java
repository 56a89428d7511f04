package ixsatec.niedzielnesklepy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with Robolectric as the host: not part of the test run
 * (mvn test -Dtest=AppStart). The phone has granted location and is in the centre of Warsaw.
 * Prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        giveLocation(app, 52.2297, 21.0122);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        runStartedServices(app);
        finishTasks();
        giveLocation(app, 52.2297, 21.0122);
        finishTasks();

        for (String text : texts(activity.findViewById(R.id.shopsOpen)))
            System.out.println("header: " + text);
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.shopsAndStations)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            System.out.println("row: " + String.join(" | ", texts(adapter.getView(i, null, null))));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView())));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/main-screen.png");
    }

    /** The phone's GPS reports a position. */
    static void giveLocation(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system runs the services that the app started. */
    static void runStartedServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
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
}
