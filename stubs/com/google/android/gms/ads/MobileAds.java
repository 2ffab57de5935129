// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): no ad server. Every
// ad load, AdMob here and AppLovin MAX (com.applovin.*), answers "no fill", posted to the main
// looper, so the app's fallbacks run.
//
// Test switch: MobileAds.setTestFill(true) makes later loads of both networks succeed, and a
// shown rewarded ad then pays its reward (AdMob: RewardItem "reward", 1). Off by default; only
// tests call it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static volatile boolean testFill;

    private MobileAds() {
    }

    /** The listener is called once, on the main looper. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // An empty status here; the real one maps each adapter to its state.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() { }));
    }

    /** For tests only: true makes ad loads succeed (AdMob and AppLovin MAX). */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public static boolean isTestFill() {
        return testFill;
    }
}
