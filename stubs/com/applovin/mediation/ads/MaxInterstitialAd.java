// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): an interstitial ad. Loads fail with "no
// fill" unless the test switch is on; showing a loaded ad reports displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAd loaded;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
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

    public boolean isReady() {
        return loaded != null;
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
                listener.onAdHidden(ad);
            }
        });
    }
}
