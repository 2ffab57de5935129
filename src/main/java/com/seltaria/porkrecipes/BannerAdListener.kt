/*
 * Replaces a banner that failed to load with a fallback MaxAdView, and pins whichever banner is
 * showing to the bottom of a ConstraintLayout. On failure it removes the activity's AdView, clears
 * that field, then builds, sizes, adds, constrains and loads a MaxAdView. On success it only
 * constrains the existing AdView. It reads and writes the activity's adView, maxAdView and con
 * fields, so con must be set before either callback runs.
 */
package com.seltaria.porkrecipes

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import app.recipes.R
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class BannerAdListener constructor(private val layout: ConstraintLayout?,
    private val activity: SearchActivity
) : AdListener() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // Code to be executed when an ad request fails.
        layout!!.removeView(activity.adView)
        activity.adView = null
        val applovinUnitId = activity.getString(R.string.app_recipes_applovin_id)
        activity.maxAdView = MaxAdView(applovinUnitId, activity.con)
        // ConstraintSet works by view id, so the new view needs a real id before it can be
        // connected.
        activity.maxAdView!!.id = View.generateViewId()

        val height = activity.resources.getDimensionPixelSize(R.dimen.bannerHeight)

        activity.maxAdView?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height
        )
        activity.maxAdView!!.setBackgroundColor(ContextCompat.getColor(activity.con, R.color.colorBackground))
        layout.addView(activity.maxAdView)

        // Cloned after addView so the new view's id is in the set. The connects below pin the view
        // to the parent's bottom, left and right.
        val set = ConstraintSet()
        set.clone(layout)

        set.connect(activity.maxAdView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        set.connect(activity.maxAdView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        set.connect(activity.maxAdView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)

        set.applyTo(layout)
        // Loading starts only after the view is attached and constrained, so the ad appears at the
        // bottom edge.
        activity.maxAdView!!.loadAd()

        super.onAdFailedToLoad(adError)
    }

    override fun onAdLoaded() {
        // Code to be executed when an ad finishes loading.

        val set = ConstraintSet()
        // The AdView was added to the layout with no constraints, so it has no bottom position
        // until these connects are applied.
        set.clone(layout)

        set.connect(activity.adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        set.connect(activity.adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        set.connect(activity.adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)

        set.applyTo(layout)
    }
}
