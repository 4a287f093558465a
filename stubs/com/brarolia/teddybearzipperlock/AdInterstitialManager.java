/*
 * Stand-in for the ad service's interstitial manager: ad services are not rebuilt here, so it shows no ad.
 */
package com.brarolia.teddybearzipperlock;

import android.content.Context;

public class AdInterstitialManager {

    private static final AdInterstitialManager INSTANCE = new AdInterstitialManager();

    public static AdInterstitialManager getInstance() {
        return INSTANCE;
    }

    /** Shows no interstitial. */
    public void manageInterstitial(Context context) {
    }
}
