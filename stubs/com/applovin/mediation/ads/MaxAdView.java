// Stand-in for AppLovin MAX (com.applovin:applovin-sdk): an empty banner view. loadAd answers the
// listener set at answer time; with no listener nothing happens.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    /** From XML: the stand-in declares no attributes, so the ad unit id is empty. */
    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.adUnitId = "";
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /** Posts onAdLoadFailed(no fill), or onAdLoaded while the test switch is on. */
    public void loadAd() {
        boolean fill = MaxAnswers.fill();
        MaxAnswers.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (fill) {
                listener.onAdLoaded(MaxAnswers.ad(50));
            } else {
                listener.onAdLoadFailed(adUnitId, MaxAnswers.noFill());
            }
        });
    }

    /**
     * Empty, so this banner never refreshes, unlike the SDK's.
     */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    /** Answers still pending are dropped. */
    public void destroy() {
        destroyed = true;
    }
}
