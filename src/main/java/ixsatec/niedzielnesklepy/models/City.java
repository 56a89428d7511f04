package ixsatec.niedzielnesklepy.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A city offered in the city pickers: its name and its position, null when it is not known.
 */
public class City {

    private String name;
    private LatLng localization;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLocalization() {
        return localization;
    }

    public void setLocalization(LatLng localization) {
        this.localization = localization;
    }
}
