// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): why a load failed (always "no fill",
// code 204, while the test switch is off; see com.google.android.gms.ads.MobileAds).
package com.applovin.mediation;

public final class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
