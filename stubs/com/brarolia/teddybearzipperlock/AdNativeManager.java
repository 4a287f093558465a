/*
 * Stand-in for the ad service's native ad manager: ad services are not rebuilt here, so it shows no ad.
 */
package com.brarolia.teddybearzipperlock;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdNativeManager {

    /** Shows no native ad; the slot stays empty. */
    public static void showNativeAd(Activity activity, LinearLayout adLayout, String adUnitId, boolean large) {
    }
}
