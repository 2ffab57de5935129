// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): a loaded ad. Only made while
// com.google.android.gms.ads.MobileAds.isTestFill() (the one test switch for all ads).
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAd {
    private final AppLovinSdkUtils.Size size;

    public MaxAd(AppLovinSdkUtils.Size size) {
        this.size = size;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }
}
