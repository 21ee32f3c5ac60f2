/*
 * Stand-in for the ad SDK's full-screen ad (no registry here serves that SDK). It counts as loaded
 * once loadAd was called; show() displays nothing and reports onAdClosed to the listener at once,
 * as a user closing the ad would, and the ad then has to be loaded again.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
