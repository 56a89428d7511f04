// Stand-in for Google's Mobile Ads SDK (no ad server can be reached here): an empty ad request.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
