// Stand-in for Google Maps (a renderer backed by Google's servers, which cannot run here). No tiles: the view shows the
// camera's target and zoom, whether my-location is on, and one row per marker (its icon and
// title); tapping a row shows that marker's info window above the rows.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class GoogleMap {

    private final TextView state;
    private final FrameLayout infoWindow;
    private final LinearLayout rows;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(LinearLayout view) {
        view.setOrientation(LinearLayout.VERTICAL);
        state = new TextView(view.getContext());
        infoWindow = new FrameLayout(view.getContext());
        rows = new LinearLayout(view.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(view.getContext());
        scroll.addView(rows);
        view.addView(state);
        view.addView(infoWindow);
        view.addView(scroll);
        showState();
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        showState();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        showState();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        LinearLayout row = new LinearLayout(rows.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(rows.getContext());
        icon.setImageResource(marker.getIconResource());
        TextView title = new TextView(rows.getContext());
        title.setText(marker.getTitle());
        row.addView(icon);
        row.addView(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        rows.addView(row);
        return marker;
    }

    /**
     * Removes every marker and any open info window.
     */
    public void clear() {
        rows.removeAllViews();
        infoWindow.removeAllViews();
    }

    private void showInfoWindow(Marker marker) {
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null)
            window = infoWindowAdapter.getInfoContents(marker);
        // An adapter may hand back the same view for every marker.
        if (window.getParent() != null)
            ((ViewGroup) window.getParent()).removeView(window);
        infoWindow.removeAllViews();
        infoWindow.addView(window);
    }

    private void showState() {
        state.setText(String.format(Locale.US, "%.5f, %.5f, zoom %.0f, moja pozycja: %s",
                target.latitude, target.longitude, zoom, myLocationEnabled ? "tak" : "nie"));
    }
}
