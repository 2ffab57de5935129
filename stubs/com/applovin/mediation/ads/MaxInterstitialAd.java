// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): an interstitial ad. Loads fail with "no
// fill" unless the test switch is on; showing a loaded ad reports displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAd<MaxAdListener> {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }

    @Override
    void shown(MaxAdListener listener, MaxAd ad) {
        listener.onAdDisplayed(ad);
        // Hidden follows at once here; in AppLovin MAX it comes only when the user closes the ad.
        listener.onAdHidden(ad);
    }
}
