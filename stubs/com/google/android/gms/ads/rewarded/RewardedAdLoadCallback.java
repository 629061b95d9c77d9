/*
 * Stand-in for RewardedAdLoadCallback of the Google Mobile Ads SDK (play-services-ads), written for
 * this project: the load callback of the stand-in RewardedAd; both methods may be overridden.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
