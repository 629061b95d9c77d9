/*
 * Stand-in for RewardItem of the Google Mobile Ads SDK (play-services-ads), written for this
 * project: the reward handed to OnUserEarnedRewardListener by the stand-in RewardedAd.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    String getType();

    int getAmount();
}
