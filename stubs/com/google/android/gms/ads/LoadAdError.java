// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): see MobileAds.
package com.google.android.gms.ads;

public final class LoadAdError {
    private LoadAdError() {
    }

    /** The "no fill" error that every load gets while MobileAds.isTestFill() is off. */
    public static LoadAdError noFill() {
        // No code or message here; the real LoadAdError has getCode and getMessage.
        return new LoadAdError();
    }
}
