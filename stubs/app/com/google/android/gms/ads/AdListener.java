/*
 * Stand-in for the ad SDK's listener (no registry here serves that SDK).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
