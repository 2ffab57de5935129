// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): a reward paid by a
// rewarded ad; the stand-in pays type "reward".
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
    private final String type;

    RewardItem(String type) {
        this.type = type;
    }

    /**
     * No getAmount here; the real RewardItem also carries an amount.
     */
    public String getType() {
        return type;
    }
}
