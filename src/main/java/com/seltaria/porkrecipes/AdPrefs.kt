package com.seltaria.porkrecipes

import android.content.Context

/**
 * Ad consent. No consent form is shown here, so none is asked for: consent is given.
 */
fun Context.adMobConsent(): Boolean = true

/**
 * The open counter kept under "numbers" in the preferences file of that name.
 */
fun Context.loadInterstitialCounter(prefsName: String): Int {
    // Returns 0 when the file or the "numbers" key does not exist yet.
    return getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("numbers", 0)
}
