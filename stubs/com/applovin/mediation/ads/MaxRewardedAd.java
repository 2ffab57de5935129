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

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAd loaded;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return INSTANCES.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        boolean fill = MaxAnswers.fill();
        MaxAnswers.post(() -> {
            if (fill) {
                loaded = MaxAnswers.ad(0, 0);
            }
            if (listener == null) {
                return;
            }
            if (fill) {
                listener.onAdLoaded(loaded);
            } else {
                listener.onAdLoadFailed(adUnitId, MaxAnswers.noFill());
            }
        });
    }

    /** Does nothing unless an ad is loaded. */
    public void showAd() {
        MaxAd ad = loaded;
        if (ad == null) {
            return;
        }
        loaded = null;
        MaxAnswers.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed(ad);
                listener.onUserRewarded(ad, new MaxReward());
                listener.onAdHidden(ad);
            }
        });
    }
}
