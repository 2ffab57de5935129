// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): a rewarded ad. Loads
// fail with "no fill" unless MobileAds.isTestFill(); a loaded ad's show() pays RewardItem
// ("reward", 1) on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            RewardedAdLoadCallback callback) {
        boolean fill = MobileAds.isTestFill();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.onAdLoaded(new RewardedAd());
            } else {
                callback.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Pays on each call and shows nothing; a real RewardedAd shows once and pays when earned.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onUserEarnedReward(new RewardItem("reward")));
    }
}
