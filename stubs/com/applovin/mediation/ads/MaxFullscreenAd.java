// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): what the interstitial and rewarded stand-ins
// share. Loads fail with "no fill" unless the test switch is on; showing a loaded ad reports to the listener.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

abstract class MaxFullscreenAd<L extends MaxAdListener> {
    private final String adUnitId;
    L listener;
    private MaxAd loaded;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void loadAd() {
        boolean fill = MaxAnswers.fill();
        MaxAnswers.post(() -> {
            if (fill) {
                loaded = MaxAnswers.ad(0);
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
                shown(listener, ad);
            }
        });
    }

    abstract void shown(L listener, MaxAd ad);
}
