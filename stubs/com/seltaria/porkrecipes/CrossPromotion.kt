// Stand-in for the in-house cross-promotion ad presenter that shows Dilads' ads: with no ad to
// show (the stand-in Dilads has none), setup and show do nothing.
package com.seltaria.porkrecipes

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources

class CrossPromotion(
    val resources: Resources?,
    val context: Context?,
    val colors: ColorStateList?,
    val ads: Dilads?,
    val prefs: SharedPreferences?,
    val openCount: Int
) {
    companion object {
        val singleton = CrossPromotion(null, null, null, null, null, 0)
    }

    fun setupCrossPromotionAdOnCreate(activity: Activity) {
    }

    fun setupCrossPromotionAdOnStart() {
    }

    fun showInterstitialAd() {
    }
}
