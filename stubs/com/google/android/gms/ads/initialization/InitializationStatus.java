// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): see MobileAds.
package com.google.android.gms.ads.initialization;

/**
 * No getAdapterStatusMap here, unlike the real interface.
 */
public interface InitializationStatus {
}
