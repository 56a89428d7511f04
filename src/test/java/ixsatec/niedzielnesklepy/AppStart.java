package ixsatec.niedzielnesklepy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, with Robolectric as the host; not part of the test run
 * (mvn test -Dtest=AppStart). The phone has granted location and is in the centre of Warsaw.
 * Prints what the main screen shows and writes target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends RobolectricHost {

    @Test
    public void start() throws Exception {
        grantLocation();
        giveLocation(52.2297, 21.0122);

        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        runStartedServices();
        finishTasks();
        // The next GPS fix, once the first-start fill is done.
        giveLocation(52.2297, 21.0122);

        System.out.println("header: " + texts(activity.findViewById(R.id.shopsOpen)).get(0));
        for (String row : rows((ListView) activity.findViewById(R.id.shopsAndStations)))
            System.out.println("row: " + row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()).get(0));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/main-screen.png");
    }
}
