/*
 * Stand-in for the ad SDK's banner view (no registry here serves that SDK). It is a plain view that
 * the layout sizes and colours as a placeholder; loadAd fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
