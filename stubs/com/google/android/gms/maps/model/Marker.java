// Stand-in for Google Maps (a renderer backed by Google's servers, which cannot run here): a marker placed on the map.
package com.google.android.gms.maps.model;

public class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    /**
     * The drawable of the marker's icon, 0 when it has none.
     */
    public int getIconResource() {
        return options.icon == null ? 0 : options.icon.resourceId;
    }
}
