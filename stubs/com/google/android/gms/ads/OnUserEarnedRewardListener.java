/*
 * Stand-in for OnUserEarnedRewardListener of the Google Mobile Ads SDK (play-services-ads), written
 * for this project: told by the stand-in RewardedAd.show that the user earned the reward.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(@NonNull RewardItem rewardItem);
}
