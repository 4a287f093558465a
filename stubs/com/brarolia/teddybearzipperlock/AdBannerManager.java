/*
 * Stand-in for the ad service's banner manager: ad services are not rebuilt here, so it shows no ad.
 */
package com.brarolia.teddybearzipperlock;

import android.widget.LinearLayout;

public class AdBannerManager {

    /** Shows no banner; the slot stays empty. */
    public void showBanner(LinearLayout adLayout, String adUnitId) {
    }
}
