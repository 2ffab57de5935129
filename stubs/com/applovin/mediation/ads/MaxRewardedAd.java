// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): a rewarded ad, one per ad unit id. Loads
// fail with "no fill" unless the test switch is on; showing a loaded ad reports displayed,
// rewarded, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd<MaxRewardedAdListener> {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return INSTANCES.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    @Override
    void shown(MaxRewardedAdListener listener, MaxAd ad) {
        listener.onAdDisplayed(ad);
        listener.onUserRewarded(ad, new MaxReward());
        // Hidden comes at once here; MAX reports it when the user closes the ad.
        listener.onAdHidden(ad);
    }
}
