/*
 * Shows one recipe category. onCreate reads the category number from the launching intent, titles
 * the toolbar, and puts a recipe list fragment for that category in the container. Then, unless
 * the user counts as premium, it adds a banner anchored at the bottom. The banner comes from AdMob
 * first; if that load fails, an AppLovin MAX banner replaces it, and whichever banner loads ties
 * the content layout's bottom to the banner's top. The ad views are paused, resumed and destroyed
 * with the activity lifecycle, and openRecipe hands a recipe from HomeActivity's shared list to
 * RecipeActivity.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.TimeUnit

import app.recipes.ColorRes
import app.recipes.DimenRes
import app.recipes.DrawableRes
import app.recipes.IdRes
import app.recipes.LayoutRes
import app.recipes.StringRes
import app.recipes.StyleRes
import app.recipes.ViewIdGenerator

class CategoryActivity : AppCompatActivity() {
  private var bannerAdView: AdView? = null
  private var maxAdView: MaxAdView? = null

  private val context:Context = this

  /**
   * Reads the reward timestamp, stored as milliseconds in a string under key numbers in the reward
   * preferences, and reports whether it is under one day old. Example: stored 1,000 and now
   * 50,000,000 gives 49,999,000, which is below 86,400,000, so the result is true. A stored value
   * of one character or less counts as no reward.
   */
  private fun isRewardActive(): Boolean {
    val currentTimeMillis = System.currentTimeMillis()
    val prefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
    val numbers = if (prefs.contains("numbers")) prefs.getString("numbers", "") else ""

    return numbers!!.length > 1 && currentTimeMillis - numbers.toLong() < TimeUnit.DAYS.toMillis(1)
  }
  /**
   * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
   * 2.75 gives 392 dp after truncation.
   */
  private fun getAdSize(): AdSize {
    val display = windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val widthPixels = outMetrics.widthPixels.toFloat()
    val density = outMetrics.density

    val adWidth = (widthPixels / density).toInt()

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
  }
  private fun loadBannerAd() {
    if (isPremium())
      return
    val root = findViewById<ConstraintLayout>(IdRes.rootLayout)
    bannerAdView = AdView(this)
    if (root == null)
      return
    root?.addView(bannerAdView)
    // Ancla el banner dentro del layout raíz
    (bannerAdView?.layoutParams as ConstraintLayout.LayoutParams).apply {
      startToStart = IdRes.rootLayout
      endToEnd = IdRes.rootLayout
      bottomToBottom = IdRes.rootLayout
    }
    bannerAdView!!.id = ViewCompat.generateViewId()
    bannerAdView!!.adUnitId = getString(StringRes.admobBannerId)
    bannerAdView!!.setAdSize(getAdSize())
    val adRequest = AdRequest.Builder().build()
    bannerAdView!!.loadAd(adRequest)

    // The listener is attached after loadAd has been called. On failure the AdMob view is removed
    // and a MAX banner of fixed bannerHeight takes its place, constrained the same way to the
    // root's start, end and bottom.
    bannerAdView!!.adListener = object : AdListener() {
      override fun onAdFailedToLoad(adError: LoadAdError) {
        root.removeView(bannerAdView)
        bannerAdView=null
        maxAdView = MaxAdView(getString(StringRes.maxBannerId),context)
        maxAdView?.id=ViewIdGenerator.newViewId()
        val height = resources.getDimensionPixelSize(DimenRes.bannerHeight)
        maxAdView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        root?.addView(maxAdView)
        (maxAdView?.layoutParams as ConstraintLayout.LayoutParams).apply {
          startToStart = IdRes.rootLayout
          endToEnd = IdRes.rootLayout
          bottomToBottom = IdRes.rootLayout
        }
        maxAdView?.id=ViewCompat.generateViewId()
        maxAdView?.loadAd()
        maxAdView?.setListener(object : MaxAdViewAdListener {
          override fun onAdExpanded(p0: MaxAd) {

          }

          override fun onAdCollapsed(p0: MaxAd) {

          }

          // The content area's bottom is tied to the MAX banner's top only once that banner has
          // loaded, so until then the content reaches the root's bottom.
          override fun onAdLoaded(maxAd: MaxAd) {
            ConstraintSet().also {
              it.clone(root)
              it.connect(IdRes.contentLayout,ConstraintSet.BOTTOM,maxAdView!!.id,ConstraintSet.TOP)
              it.applyTo(root)
            }
          }

          override fun onAdDisplayed(p0: MaxAd) {

          }

          override fun onAdHidden(p0: com.applovin.mediation.MaxAd) {

          }

          override fun onAdClicked(p0: com.applovin.mediation.MaxAd) {

          }

          override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

          }

          override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

          }

        })
        super.onAdFailedToLoad(adError)
      }
      // On AdMob success, clones the root's current constraints, ties contentLayout's bottom to
      // the banner's top and reapplies them, so the content ends above the banner instead of under
      // it.
      override fun onAdLoaded() {
        ConstraintSet().also {
          it.clone(root)
          it.connect(IdRes.contentLayout,ConstraintSet.BOTTOM,bannerAdView!!.id,ConstraintSet.TOP)
          it.applyTo(root)
        }
      }
    }
  }
  /**
   * Replaces whatever is in the container with a list for the category. isVisible is passed as
   * false and no back-stack entry is added, so Back leaves the activity.
   */
  private fun showCategoryFragment(numCategory: Int){
    val recipeListFragment = RecipeListFragment2()
    val args = Bundle()
    args.putInt("numCategory", numCategory)
    args.putBoolean("isVisible",false)
    recipeListFragment.arguments = args
    supportFragmentManager.beginTransaction()
      .replace(IdRes.fragmentContainer, recipeListFragment)
      .commit()

  }

  /**
   * Premium when the premium preferences hold a non-empty numbers string or, failing that, when
   * isRewardActive reports a reward less than a day old.
   */
  private fun isPremium(): Boolean {
    val prefs = getSharedPreferences("premium", MODE_PRIVATE)
    var numbers = if (prefs.contains("numbers")) prefs.getString("numbers", "") else ""
    if (numbers?.length == 0) {
      if(isRewardActive())
        numbers = "1"
    }
    return (numbers?.length!! > 0)
  }
  private fun setupToolbar(numCategory: Int) {
    val toolbar = findViewById<Toolbar>(IdRes.toolbar)
    // Only categories 100 to 103 set a title; any other number leaves the toolbar title unchanged.
    when(numCategory){
      100 -> toolbar.title = getString(StringRes.firstCategoryTitle)
      101 -> toolbar.title = getString(StringRes.secondCategoryTitle)
      102 -> toolbar.title = getString(StringRes.thirdCategoryTitle)
      103 -> toolbar.title = getString(StringRes.fourthCategoryTitle)
    }

    // Establece el estilo del título
    toolbar.setTitleTextAppearance(this, StyleRes.toolbarTitleAppearance)
    // Establece el color del título
    toolbar.setTitleTextColor(ContextCompat.getColor(this,ColorRes.toolbarText))
    // The arrow is wrapped with DrawableCompat before tinting, then tinted with the same color as
    // the title.
    var upArrow: Drawable? = ResourcesCompat.getDrawable(resources, DrawableRes.backArrow, null)
    upArrow = DrawableCompat.wrap(upArrow!!)
    DrawableCompat.setTint(upArrow, ContextCompat.getColor(this,ColorRes.toolbarText))
    toolbar.navigationIcon = upArrow
    setSupportActionBar(toolbar)

    // Configura el click del icono de navegación
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutRes.activityCategory)
    // Defaults to 100, the first titled category, when the intent carries no num extra.
    val numCategory = intent.getIntExtra("num",100)
    setupToolbar(numCategory)
    showCategoryFragment(numCategory)
    // The banner is added after setContentView because it looks up rootLayout in the inflated
    // layout.
    loadBannerAd()
  }
  override fun onDestroy() {
    bannerAdView?.destroy()
    maxAdView?.destroy()
    super.onDestroy()
  }

  /**
   * Pauses the AdMob banner and stops MAX auto-refresh while in the background; onResume restores
   * both. Either view may be null, for premium users or after the fallback.
   */
  override fun onPause() {
    bannerAdView?.pause()
    maxAdView?.stopAutoRefresh()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    bannerAdView?.resume()
    maxAdView?.startAutoRefresh()
  }
  /**
   * Looks up the recipe by index in HomeActivity.recipes, which HomeActivity fills in its
   * onCreate, so the index must lie inside that list. The recipe goes under extra numRecipe as a
   * one-element list.
   */
  fun openRecipe(numRecipe:Int){
    val intent = Intent(this, RecipeActivity::class.java)
    val recipeExtra = ArrayList<Any>()
    recipeExtra.add(HomeActivity.recipes[numRecipe])
    intent.putExtra("numRecipe", recipeExtra)
    startActivity(intent)
  }

}
