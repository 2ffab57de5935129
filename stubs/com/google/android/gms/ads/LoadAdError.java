// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): see MobileAds.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The "no fill" error (code 3) that every load gets while MobileAds.isTestFill() is off. */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
