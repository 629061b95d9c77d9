/*
 * Stand-in for MobileAds of the Google Mobile Ads SDK (play-services-ads), written for this project
 * because no served version has the API the app uses. There is no ad network here: initialize
 * does nothing, and RewardedAd.load always hands back an ad (see RewardedAd).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
