// Stand-in for Google's Mobile Ads SDK (no ad server can be reached here): the ad events the app listens to.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
