package com.seltaria.porkrecipes

import android.content.Context
import android.preference.PreferenceManager

/**
 * Ad consent as the consent SDK leaves it in the default preferences (IAB TCF keys): given when
 * GDPR does not apply, or when purpose 1 (store/access information) is consented.
 */
fun Context.adMobConsent(): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    if (prefs.getInt("IABTCF_gdprApplies", 0) != 1) {
        return true
    }
    return (prefs.getString("IABTCF_PurposeConsents", "") ?: "").startsWith("1")
}

/**
 * The open counter kept under "numbers" in the preferences file of that name.
 */
fun Context.loadInterstitialCounter(prefsName: String): Int {
    return getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("numbers", 0)
}
