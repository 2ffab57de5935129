// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): what the stand-in ads share. Loads fail
// with "no fill" unless com.google.android.gms.ads.MobileAds.isTestFill().
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.MobileAds;

final class MaxAnswers {
    private MaxAnswers() {
    }

    static boolean fill() {
        return MobileAds.isTestFill();
    }

    static MaxError noFill() {
        return new MaxError();
    }

    static MaxAd ad(int heightDp) {
        return new MaxAd(new AppLovinSdkUtils.Size(heightDp));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
