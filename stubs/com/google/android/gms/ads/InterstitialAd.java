// Stand-in for Google's Mobile Ads SDK (no ad server can be reached here): a full-screen ad that
// never loads, so isLoaded() stays false, no ad is shown or closed, and the app always takes its
// no-ad path.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
