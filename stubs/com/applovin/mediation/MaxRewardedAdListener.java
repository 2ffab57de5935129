// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): rewarded ad events, in the older SDK
// shape that still has onRewardedVideoStarted/Completed (the app overrides them).
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);

    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);
}
