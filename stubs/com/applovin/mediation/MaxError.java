// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): why a load failed (always "no fill" while
// the test switch is off; see com.google.android.gms.ads.MobileAds).
package com.applovin.mediation;

public final class MaxError {
}
