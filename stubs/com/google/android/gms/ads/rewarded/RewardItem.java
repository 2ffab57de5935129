// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): a reward paid by a
// rewarded ad; the stand-in pays type "reward", amount 1.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
    private final String type;
    private final int amount;

    RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
