/*
 * Runs the main screen: a five-tab bar that swaps fragments in one container, a drawer on the end
 * side, banner and rewarded ads, the no-ads purchase, Firebase sign-in with favorites sync, theme
 * choice and update checks. onCreate sets these up in a fixed order and then opens any tab or
 * recipe the intent asks for. adView, maxAdView, adLoaded and adHeight hold the shared ad state,
 * and the tab bar's bottom margin follows the visible banner's height. Ads count as removed when
 * the premium preferences hold a non-empty numbers value or a reward timestamp is under a day old.
 */
package com.seltaria.porkrecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentTransaction

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdkUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

import hotchemi.android.rate.AppRate

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

import app.recipes.RecipeListReader
import app.recipes.ViewIdGenerator
import app.recipes.ColorRes
import app.recipes.DimenRes
import app.recipes.DrawableRes
import app.recipes.FontRes
import app.recipes.IdRes
import app.recipes.LayoutRes
import app.recipes.StringRes
import app.recipes.Recipe
import app.recipes.RegistrationFragment
import app.recipes.RecipeTabFragment

import com.seltaria.porkrecipes.databinding.ActivityHomeBinding

class HomeActivity : AppCompatActivity(), MaxRewardedAdListener {
    /**
     * tabLayout and recipes live in the companion so other screens can reach them without an
     * instance. tabLayout is set only by setupTabs, while recipes is reassigned in every onCreate
     * and read by index in openRecipe, both here and in CategoryActivity.
     */
    companion object {
        var tabLayout: TabLayout? = null
            private set
        var recipes = ArrayList<Recipe>()
    }

    private lateinit var binding: ActivityHomeBinding

    /**
     * Passed as numDay to the home fragment; it is 50 when the intent lacks dayRecipe.
     */
    private var dayNumber = 0
    private val noAdsProductId = "no_ads_app"
    private lateinit var mSettings: SharedPreferences
    /**
     * Both keys are numbers but they live in different files: numbersKey is read in the premium
     * preferences (mSettings), and rewardKey in the reward preferences (mSettings2).
     */
    private val numbersKey = "numbers"
    private val rewardKey = "numbers"
    private val rewardPrefsName = "reward"
    /**
     * Time of the last Back press on the home tab, used for the two-second double-press exit.
     */
    private var lastBackPressTime: Long = 0
    private lateinit var billingClient: BillingClient
    private lateinit var purchasesList: List<Purchase>
    /**
     * Set by the latest product-details query; productDetailsMap keeps each returned product by id
     * for launchBillingFlow.
     */
    private var productsLoaded: Boolean = false
    private val productDetailsMap: HashMap<String, ProductDetails> = HashMap()

    private lateinit var mSettings2: SharedPreferences

    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null

    private lateinit var rewardedAd: MaxRewardedAd
    /**
     * Retry counter for the MAX rewarded ad, kept as a double so it feeds pow and min directly.
     */
    private var adLoadRetry = 0.0
    /**
     * Pixel height of the loaded banner, applied as the tab bar's bottom margin.
     */
    private var adHeight: Int = 0
    private var adMobRewardedAd: RewardedAd? = null
    /**
     * True once a banner has loaded and until a reward hides the ads; refreshAdLayout does nothing
     * while it is false.
     */
    private var adLoaded: Boolean = false

    private var menu: Menu? = null
    private var selectedTab: Int = 4
    /**
     * Set when onCreate selects a tab from the intent action, so the banner load callbacks can
     * tell that a tab was opened before ads were ready.
     */
    private var tabRequested = false

    private var con: Context? = this

    private lateinit var mAuth: FirebaseAuth
    private lateinit var mAuthListener: FirebaseAuth.AuthStateListener
    /**
     * Current Firebase user as last seen by the auth listener. It is null when signed out, which
     * makes openSendRecipe show a sign-in snackbar instead.
     */
    private var user: FirebaseUser? = null

    private var drawer: Drawer? = null

    /**
     * Adds five tabs and gives each a custom view with a title and a Glide-loaded icon. The first
     * tab is tinted as selected and the rest as unselected. It then shows the daily recipe
     * fragment and registers the listener that swaps fragments per tab. The tabs must be added
     * before getTabAt(0..4) is called; otherwise those calls return null and the !! throws.
     */
    private fun setupTabs() {
        tabLayout = findViewById(IdRes.tabs)
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())

        var view = View.inflate(con, LayoutRes.tabItem, null)
        view.findViewById<TextView>(IdRes.tabTitle).setText(StringRes.tabHome)
        Glide.with(con!!).load(DrawableRes.iconHome)
            .apply(RequestOptions().dontAnimate().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(view.findViewById<ImageView>(IdRes.tabIcon))
        view.findViewById<TextView>(IdRes.tabTitle).setTextColor(
            ContextCompat.getColor(con!!, ColorRes.tabSelected)
        )
        view.findViewById<ImageView>(IdRes.tabIcon).setColorFilter(
            ContextCompat.getColor(con!!, ColorRes.tabSelected)
        )
        tabLayout!!.getTabAt(0)!!.setCustomView(view)

        view = View.inflate(con, LayoutRes.tabItem, null)
        view.findViewById<TextView>(IdRes.tabTitle).setText(StringRes.tabFavorites)
        val tabIcon2 = view.findViewById<ImageView>(IdRes.tabIcon)
        Glide.with(con!!).load(DrawableRes.iconFavorites)
            .apply(RequestOptions().dontAnimate())
            .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(tabIcon2)
        tabIcon2.setColorFilter(ContextCompat.getColor(con!!, ColorRes.tabUnselected))
        tabLayout!!.getTabAt(1)!!.setCustomView(view)

        view = View.inflate(con, LayoutRes.tabItem, null)
        view.findViewById<TextView>(IdRes.tabTitle).setText(StringRes.tabCategories)
        val tabIcon3 = view.findViewById<ImageView>(IdRes.tabIcon)
        Glide.with(con!!).load(DrawableRes.iconCategories)
            .apply(RequestOptions().fitCenter().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)).into(tabIcon3)
        tabIcon3.setColorFilter(ContextCompat.getColor(con!!, ColorRes.tabUnselected))
        tabLayout!!.getTabAt(2)!!.setCustomView(view)

        view = View.inflate(con, LayoutRes.tabItem, null)
        view.findViewById<TextView>(IdRes.tabTitle).setText(StringRes.tabShoppingList)
        val tabIcon4 = view.findViewById<ImageView>(IdRes.tabIcon)
        Glide.with(con!!).load(DrawableRes.iconShoppingCart)
            .apply(RequestOptions().dontAnimate()
                .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(tabIcon4)
        tabIcon4.setColorFilter(ContextCompat.getColor(con!!, ColorRes.tabUnselected))
        tabLayout!!.getTabAt(3)!!.setCustomView(view)

        view = View.inflate(con, LayoutRes.tabItem, null)
        view.findViewById<TextView>(IdRes.tabTitle).setText(StringRes.tabProfile)
        val tabIcon5 = view.findViewById<ImageView>(IdRes.tabIcon)
        Glide.with(con!!).load(DrawableRes.iconProfile)
            .apply(RequestOptions().dontAnimate().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(tabIcon5)
        tabIcon5.setColorFilter(ContextCompat.getColor(con!!, ColorRes.tabUnselected))
        tabLayout!!.getTabAt(4)!!.setCustomView(view)


        // The home fragment is tagged home and added to the back stack under home, so it can be
        // found by tag and sits at the bottom of the stack that highlightTab pops back to.
        val homeFragment = DailyRecipeFragment()
        val bundle = Bundle()
        bundle.putInt("numDay", dayNumber)
        homeFragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(IdRes.fragmentContainer, homeFragment, "home")
            .addToBackStack("home")
            .commit()

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            // Positions are fixed: 0 home, 1 RecipeTabFragment, 2 categories, 3 shopping list, 4
            // registration or profile. Only the home case reuses an existing fragment; the others
            // create a new fragment each time and add no back-stack entry.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        openHome(tab)
                        selectedTab = 4
                        val fragment = supportFragmentManager.findFragmentByTag("home")
                        // If the tagged home fragment still exists, it goes back in without a new
                        // back-stack entry. Otherwise the homeFragment instance captured in
                        // setupTabs is added again under the home tag.
                        fragment?.let {
                            supportFragmentManager.beginTransaction().replace(IdRes.fragmentContainer, it)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
                        } ?: supportFragmentManager.beginTransaction()
                            .replace(IdRes.fragmentContainer, homeFragment, "home")
                            .addToBackStack("home")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
                    }

                    1 -> {
                        tintSelectedTab(tab)
                        selectedTab = 4
                        supportFragmentManager.beginTransaction().replace(IdRes.fragmentContainer, RecipeTabFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit()
                    }

                    2 -> {
                        tintSelectedTab(tab)
                        supportFragmentManager.beginTransaction().replace(IdRes.fragmentContainer, RecipeCategoryFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit()
                    }

                    3 -> {
                        tintSelectedTab(tab)
                        supportFragmentManager.beginTransaction().replace(IdRes.fragmentContainer, ShoppingListFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit()
                    }

                    4 -> {
                        tintSelectedTab(tab)
                        // Reads mAuth, which setupAuth initializes later in onCreate; selecting
                        // this tab before then would throw on the uninitialized lateinit.
                        if (mAuth.currentUser == null)
                            supportFragmentManager.beginTransaction()
                                .replace(IdRes.fragmentContainer, RegistrationFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        else
                            supportFragmentManager.beginTransaction()
                                .replace(IdRes.fragmentContainer, ProfileFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()

                    }
                }
            }

            // Resets the leaving tab's title and icon to the unselected color; the entering tab is
            // tinted in onTabSelected.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabView = tab.customView
                tabView!!.findViewById<TextView>(IdRes.tabTitle).setTextColor(
                    ContextCompat.getColor(
                        con!!,
                        ColorRes.tabUnselected
                    )
                )
                tabView.findViewById<ImageView>(IdRes.tabIcon).setColorFilter(
                    ContextCompat.getColor(
                        con!!,
                        ColorRes.tabUnselected
                    )
                )
            }

        })

    }

    /**
     * For tabs other than home: re-shows the banner and pushes the tab bar up if an ad is loaded,
     * then tints the tab.
     */
    private fun tintSelectedTab(tab: TabLayout.Tab) {
        refreshAdLayout()
        showTabHighlight(tab)
    }

    /**
     * For the home tab: tints the tab, shows the banners and the first menu item, and pops the
     * back stack to its first entry.
     */
    private fun openHome(tab: TabLayout.Tab) {
        highlightTab(tab)
        selectedTab = 4
    }

    private fun highlightTab(tab: TabLayout.Tab) {
        val tabView = tab.customView
        tabView!!.findViewById<TextView>(IdRes.tabTitle).setTextColor(
            ContextCompat.getColor(con!!, ColorRes.tabSelected)
        )
        tabView.findViewById<ImageView>(IdRes.tabIcon).setColorFilter(
            ContextCompat.getColor(con!!, ColorRes.tabSelected)
        )

        maxAdView?.visibility = View.VISIBLE

        adView?.visibility = View.VISIBLE

        menu?.getItem(0)?.setVisible(true)

        // popBackStack(0, 0) removes every entry added after the one with id 0 and keeps that
        // entry itself, since the inclusive flag is not passed.
        supportFragmentManager.popBackStack(0, 0)
    }

    private fun showTabHighlight(tab: TabLayout.Tab) {
        val tabView = tab.customView
        tabView!!.findViewById<TextView>(IdRes.tabTitle).setTextColor(
            ContextCompat.getColor(con!!, ColorRes.tabSelected)
        )
        tabView.findViewById<ImageView>(IdRes.tabIcon).setColorFilter(
            ContextCompat.getColor(con!!, ColorRes.tabSelected)
        )
    }

    /**
     * Ads are removed when the premium file holds any non-empty numbers value, or when isReward is
     * true. disableAds writes 1 there, and the billing checks reset it to empty. mSettings must
     * already be assigned, which onCreate does before any caller runs.
     */
    private fun isAdsRemoved(): Boolean {
        var numbers = ""
        if (mSettings.contains(numbersKey))
            numbers = mSettings.getString(numbersKey, "")!!

        if (numbers.isEmpty() && isReward())
            numbers = "1"

        return numbers.isNotEmpty()
    }

    /**
     * Sets up the rate prompt: eligible 2 days after install and after 5 launches, reminding 2
     * days after Later is chosen; monitor records this launch. The dialog itself is only shown
     * from onBackPressed, on the exit path.
     */
    private fun setupRateDialog() {
        AppRate.with(this).setInstallDays(2).setLaunchTimes(5).setRemindInterval(2).setShowLaterButton(true).setDebug(false).setCancelable(false)
            .setTitle(StringRes.rateTitle)
            .setMessage(StringRes.rateMessage)
            .setTextLater(StringRes.rateLater)
            .setOnClickButtonListener { which -> Log.d(HomeActivity::class.java.name, which.toString()) }
            .monitor()
    }

    private fun setupNavigationDrawer() {
        val metrics = resources.displayMetrics
        // The drawer is 11/15 of the screen width in dp; the multiply and first divide are integer
        // math. Example: 1080 × 11 = 11880, / 15 = 792 px, / 2.75 = 288 dp.
        val dpWidth = metrics.widthPixels * 11 / 15 / metrics.density
        val baseTypeface = ResourcesCompat.getFont(con!!, FontRes.mainFont)

        drawer = DrawerBuilder()
            .withActivity(this)
            .withSliderBackgroundColor(ContextCompat.getColor(this, ColorRes.drawerBackground))
            .withDrawerGravity(Gravity.END)
            .withDisplayBelowStatusBar(true)
            .withTranslucentStatusBar(false)
            .withDrawerWidthDp(dpWidth.toInt())
            .addDrawerItems(
                PrimaryDrawerItem().withName(StringRes.drawerShare).withTypeface(baseTypeface).withIcon(DrawableRes.iconShare).withIconTintingEnabled(true)
                    .withSelectedTextColorRes(ColorRes.drawerSelectedText).withSelectedColor(ContextCompat.getColor(this, ColorRes.drawerSelected)).withSelectable(false),
                PrimaryDrawerItem().withName(StringRes.drawerRate).withTypeface(baseTypeface).withIcon(DrawableRes.iconRate).withIconTintingEnabled(true)
                    .withSelectedTextColorRes(ColorRes.drawerSelectedText).withSelectedColor(ContextCompat.getColor(this, ColorRes.drawerSelected)).withSelectable(false),
                PrimaryDrawerItem().withName(StringRes.drawerRemoveAds).withTypeface(baseTypeface).withIcon(DrawableRes.iconNoAds).withIconTintingEnabled(true)
                    .withSelectedTextColorRes(ColorRes.drawerSelectedText).withSelectedColor(ContextCompat.getColor(this, ColorRes.drawerSelected)).withSelectable(false),
                PrimaryDrawerItem().withName(StringRes.drawerDarkMode).withTypeface(baseTypeface).withIcon(DrawableRes.iconDarkMode).withIconTintingEnabled(true)
                    .withSelectedTextColorRes(ColorRes.drawerSelectedText).withSelectedColor(ContextCompat.getColor(this, ColorRes.drawerSelected)).withSelectable(false),
                PrimaryDrawerItem().withName(StringRes.drawerMoreApps).withTypeface(baseTypeface).withIcon(DrawableRes.iconMoreApps).withIconTintingEnabled(true)
                    .withSelectedTextColorRes(ColorRes.drawerSelectedText).withSelectedColor(ContextCompat.getColor(this, ColorRes.drawerSelected)).withSelectable(false),
                PrimaryDrawerItem().withName(StringRes.drawerFeedback).withTypeface(baseTypeface).withIcon(DrawableRes.iconFeedback).withIconTintingEnabled(true)
                    .withSelectedTextColorRes(ColorRes.drawerSelectedText).withSelectedColor(ContextCompat.getColor(this, ColorRes.drawerSelected)).withSelectable(false)
            )
            .withOnDrawerListener(object : Drawer.OnDrawerListener {
                override fun onDrawerClosed(drawerView: View) {
                }

                override fun onDrawerOpened(drawerView: View) {
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    // Slide the main content along with the drawer
                    val moveFactor = drawerView.width * slideOffset
                    // The shift is negative because the drawer opens from the end side; at half
                    // open with a 792 px drawer, the content moves 396 px left.
                    findViewById<ConstraintLayout>(IdRes.mainLayout).translationX = -moveFactor
                }

            })
            .withOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                override fun onItemClick(
                    view: View?,
                    position: Int,
                    drawerItem: IDrawerItem<*, *>
                ): Boolean {
                    // Positions follow the order of addDrawerItems: share, rate, remove ads, dark
                    // mode, more apps, feedback. Every item except dark mode first checks for an
                    // active, connected network and otherwise shows the no-internet snackbar.
                    when (position) {
                        0 -> {
                            val connectivityManager =
                                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetworkInfo = connectivityManager.activeNetworkInfo
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected)
                                shareApp()
                            else
                                showSnackbar(getText(StringRes.noInternet) as String)
                        }
                        1 -> {
                            val connectivityManager =
                                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetworkInfo = connectivityManager.activeNetworkInfo
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                                val manager = ReviewManagerFactory.create(con!!)
                                val request = manager.requestReviewFlow()
                                // launchReviewFlow runs only when the review request succeeds; its
                                // completion listener is empty.
                                request.addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        val flow = manager.launchReviewFlow(this@HomeActivity, task.result)
                                        flow.addOnCompleteListener { }
                                    } else {
                                        // Fall back to the store page when the in-app review cannot be shown
                                        try {
                                            // Tries the market URI first; if no activity handles
                                            // it, the same details page opens over http.
                                            startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + packageName)
                                                )
                                            )
                                        } catch (e: ActivityNotFoundException) {
                                            startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                                                )
                                            )
                                        }
                                    }
                                }
                            } else
                                showSnackbar(getText(StringRes.noInternet) as String)
                        }
                        2 -> {
                            val connectivityManager =
                                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetworkInfo = connectivityManager.activeNetworkInfo
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected)
                                showAdsDialog()
                            else
                                showSnackbar(getText(StringRes.noInternet) as String)
                        }
                        3 -> {
                            showDarkModeDialog()
                        }
                        4 -> {
                            val connectivityManager =
                                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetworkInfo = connectivityManager.activeNetworkInfo
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                                // Opens the store search through the market URI, falling back to
                                // the web page when no activity handles that URI.
                                try {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://search?q=pub:Example Developer")
                                        )
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")
                                        )
                                    )
                                }
                            } else
                                showSnackbar(getText(StringRes.noInternet) as String)
                        }
                        5 -> {
                            val connectivityManager =
                                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetworkInfo = connectivityManager.activeNetworkInfo
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected)
                                sendFeedbackEmail()
                            else
                                showSnackbar(getText(StringRes.noInternet) as String)
                        }
                    }

                    // Returning false leaves the click unconsumed.
                    return false
                }
            })
            .build()

        // -1 matches no item, so no drawer entry starts selected. The transparent scrim keeps the
        // content undimmed while it slides, and the elevation comes from drawerElevation.
        drawer!!.setSelection(-1L)
        drawer!!.drawerLayout.setScrimColor(ContextCompat.getColor(this, android.R.color.transparent))
        drawer!!.drawerLayout.setDrawerElevation(resources.getDimension(DimenRes.drawerElevation))
    }

    /**
     * Creates the AdMob banner hidden at the bottom of mainLayout and requests an ad only when ads
     * are not removed. On failure the banner is removed and setupMaxAdBanner takes over; on
     * success it becomes visible and the tab bar's bottom margin is set to its height. Nothing is
     * added when mainLayout is missing.
     */
    private fun setupBannerAd() {
        val container: ConstraintLayout? = findViewById(IdRes.mainLayout)
        adView = AdView(this)
        adView!!.id = ViewIdGenerator.newViewId()
        if (container != null) {
            container.addView(adView)

            val cons = ConstraintSet()
            cons.clone(container)
            // The id is set before cloning and connecting because ConstraintSet refers to views by
            // id.
            cons.connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            cons.connect(adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            cons.connect(adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            cons.applyTo(container)

            adView!!.adUnitId = getString(StringRes.adMobBanner)
            adView!!.setAdSize(getBannerAdSize())
            // The banner stays GONE until onAdLoaded, so the tab bar keeps a zero margin while
            // nothing is shown.
            adView!!.visibility = View.GONE
            if (!isAdsRemoved()) {
                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)
                adView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Fall back to the AppLovin banner
                        container.removeView(adView)
                        // Setting adView to null makes refreshAdLayout, openFavorites,
                        // openCategory and the lifecycle methods skip the removed view.
                        adView = null
                        setupMaxAdBanner()
                        super.onAdFailedToLoad(adError)
                    }

                    override fun onAdLoaded() {
                        adLoaded = true
                        // The ad size is in dp and getHeightInPixels converts it, e.g. a 50 dp
                        // banner at density 3 gives a 150 px margin.
                        adHeight = adView!!.adSize!!.getHeightInPixels(con!!)
                        adView!!.visibility = View.VISIBLE
                        val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                        params.setMargins(0, 0, 0, adHeight)
                        tabLayout!!.layoutParams = params
                        if (adView!!.visibility == View.INVISIBLE && tabRequested) {
                            tabRequested = false
                            refreshAdLayout()
                        }
                    }
                }
            }
        }
    }

    /**
     * Same width conversion as the banner uses elsewhere: screen pixels divided by density,
     * truncated to whole dp.
     */
    private fun getBannerAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val density = metrics.density
        val adWidthPixels = metrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Creates the fallback AppLovin MAX banner with a fixed bannerHeight, pinned like the AdMob
     * one and hidden until HomeMaxAdListener sees it load. The ad is loaded only when ads are not
     * removed.
     */
    private fun setupMaxAdBanner() {
        val containerView: ConstraintLayout? = findViewById(IdRes.mainLayout)

        maxAdView = MaxAdView(getString(StringRes.appLovinBanner), con)
        maxAdView!!.id = ViewIdGenerator.newViewId()
        val heightMax = resources.getDimensionPixelSize(DimenRes.bannerHeight)
        maxAdView!!.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightMax)

        if (containerView != null) {
            containerView.addView(maxAdView)

            val consApplovin = ConstraintSet()
            consApplovin.clone(containerView)
            consApplovin.connect(maxAdView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            consApplovin.connect(maxAdView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            consApplovin.connect(maxAdView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            consApplovin.applyTo(containerView)

            maxAdView!!.visibility = View.GONE

            if (!isAdsRemoved()) {
                maxAdView!!.loadAd()
                // The listener is attached after loadAd. HomeMaxAdListener updates adLoaded,
                // adHeight and the tab bar margin on this activity.
                maxAdView!!.setListener(HomeMaxAdListener(this))
            }
        }
    }

    /**
     * drawer is built in onCreate, so calling this before then would throw on the !!.
     */
    fun showDrawer() {
        drawer!!.openDrawer()
    }

    /**
     * Back order: close an open drawer. Off the home tab, pop one entry if more than one exists
     * and switch to home. On home with exactly two entries, pop to the first via highlightTab;
     * with more, pop normally. Otherwise apply the double-press exit.
     */
    override fun onBackPressed() {
        val drawer = drawer
        if (drawer != null && drawer.isDrawerOpen) {
            drawer.closeDrawer()
            return
        }

        var tab: TabLayout.Tab?
        tab = tabLayout!!.getTabAt(0)

        if (!tab!!.isSelected) {
            if (supportFragmentManager.backStackEntryCount > 1)
                super.onBackPressed()

            tab = tabLayout!!.getTabAt(0)
            tab!!.select()
        } else {
            val idx = supportFragmentManager.backStackEntryCount

            // The range 2..2 holds only 2.
            if (idx in 2..2) {
                tab = tabLayout!!.getTabAt(0)
                highlightTab(tab!!)
            } else {
                if (supportFragmentManager.backStackEntryCount > 2)
                    super.onBackPressed()
                else {
                    // Example: a first press at t = 10,000 ms fails 0 + 2000 > 10,000 and shows
                    // the hint; a second press at 11,500 passes 12,000 > 11,500. If the rate
                    // dialog is shown instead, the activity stays open.
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        if (!AppRate.showRateDialogIfMeetsConditions(this)) {
                            supportFragmentManager.popBackStack()
                            super.onBackPressed()
                        }
                    } else
                        showSnackbar(getText(StringRes.pressBackAgain) as String)
                    // Updated on every press on this path, so each hint restarts the two-second
                    // window.
                    lastBackPressTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Reapplies the visible-banner layout when ads are allowed and one has loaded: it shows
     * whichever banner view exists and sets the tab bar's bottom margin to adHeight.
     */
    private fun refreshAdLayout() {
        if (!isAdsRemoved() && adLoaded) {
            if (maxAdView != null) {
                maxAdView!!.visibility = View.VISIBLE
                val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, 0, 0, adHeight)
                tabLayout!!.layoutParams = params
            }
            if (adView != null) {
                adView!!.visibility = View.VISIBLE
                val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, 0, 0, adHeight)
                tabLayout!!.layoutParams = params
            }
        }
    }

    /**
     * Re-shows and reloads the banners, then shows favorites with an unnamed back-stack entry, so
     * Back from it goes through the back-stack branches of onBackPressed.
     */
    fun openFavorites() {
        refreshAdLayout()

        if (maxAdView != null && !isAdsRemoved())
            maxAdView!!.loadAd()

        if (adView != null && !isAdsRemoved()) {
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
        }

        val fragment = FavoritesFragment()
        supportFragmentManager.beginTransaction().replace(IdRes.fragmentContainer, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit()
    }

    fun openAccount() {
        startActivity(Intent(this, AccountActivity::class.java))
    }

    /**
     * Same banner refresh and reload as openFavorites, then a category list for number with its
     * own back-stack entry.
     */
    fun openCategory(number: Int) {
        refreshAdLayout()

        if (maxAdView != null && !isAdsRemoved())
            maxAdView!!.loadAd()

        if (adView != null && !isAdsRemoved()) {
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
        }

        val f = RecipeListFragment2()
        val b = Bundle()
        b.putInt("numCategory", number)
        f.arguments = b
        supportFragmentManager.beginTransaction().replace(IdRes.fragmentContainer, f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null)
            .commit()
    }

    /**
     * number indexes the companion recipes list; the chosen recipe goes under numRecipe as a
     * one-element list.
     */
    fun openRecipe(number: Int) {
        val i = Intent(this, RecipeActivity::class.java)
        val sendRecipe = ArrayList<Recipe>()
        sendRecipe.add(recipes[number])
        i.putExtra("numRecipe", sendRecipe)
        startActivity(i)
    }

    /**
     * Starts SearchActivity with the category string under numCategory.
     */
    fun openSearch(category: String) {
        val i = Intent(this, SearchActivity::class.java)
        i.putExtra("numCategory", category)
        startActivity(i)
    }

    fun openSendRecipe() {
        if (user != null)
            startActivity(Intent(this, SendRecipeActivity::class.java))
        else
            showSnackbar(getString(StringRes.signInToAdd))
    }

    /**
     * Connects to Play Billing. Only after a successful setup are the no-ads product details and
     * the existing purchases queried; a disconnect is not retried here.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(billingListener)
            .enablePendingPurchases().build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails()
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Handles purchases finished in the billing flow. It refreshes the product details and
     * acknowledges each purchase. If any purchase is the no-ads product in PURCHASED state, ads
     * are turned off; otherwise the premium value is cleared so isAdsRemoved no longer counts it.
     * A non-OK result or a null list changes nothing.
     */
    private val billingListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            queryProductDetails()
            for (purchase in purchases)
                acknowledgePurchase(purchase)
            var noAdsPurchased = false
            purchasesList = purchases
            for (i in purchasesList.indices) {
                val productId =
                    purchasesList[i].products[0]

                if (TextUtils.equals(noAdsProductId, productId.toString()) &&
                    purchasesList[i].purchaseState == Purchase.PurchaseState.PURCHASED
                ) {
                    disableAds()
                    noAdsPurchased = true
                }
            }
            if (!noAdsPurchased) {
                val editor = mSettings.edit()
                editor.putString(numbersKey, "")
                editor.apply()
            }
        }
    }

    /**
     * Runs the same check as billingListener against the purchases the store already reports, at
     * each successful connection. A present no-ads purchase reapplies disableAds; without one, the
     * premium value is cleared.
     */
    private fun queryPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType("inapp").build()
        ) { billingResult, purchaseList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                var noAdsPurchased = false
                for (purchase in purchaseList) {
                    val productId = purchase.products[0]
                    if (TextUtils.equals(noAdsProductId, productId) &&
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    ) {
                        disableAds()
                        noAdsPurchased = true
                    }
                }
                if (!noAdsPurchased) {
                    val editor = mSettings.edit()
                    editor.putString(numbersKey, "")
                    editor.apply()
                }
            }
        }
    }

    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged; all others are
     * skipped. The result callback is empty.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams.build()
                ) { }
            }
        }
    }

    /**
     * Builds a share intent with plain and HTML text that both contain the store link, logs a
     * share_app analytics event, then opens the chooser. If no activity can handle it, a snackbar
     * is shown.
     */
    private fun shareApp() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val appName = getText(StringRes.shareText).toString() + "\n\n"
        val shareBody =
            appName + "http://play.google.com/store/apps/details?id=" + this.packageName
        val htmlText =
            "<p><b>$appName</b></p><a> http://play.google.com/store/apps/details?id=" + this.packageName + "</a>"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(htmlText))
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getText(StringRes.appName))
        val firebaseAnalytics = Firebase.analytics
        try {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "share_app")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app")
            firebaseAnalytics.logEvent("share_app", params)
            startActivity(Intent.createChooser(sharingIntent, getText(StringRes.shareChooserTitle)))
        } catch (ex: ActivityNotFoundException) {
            showSnackbar(getText(StringRes.noShareApp) as String)
        }
    }

    /**
     * mainLayout must be present in the current layout; otherwise the !! throws.
     */
    private fun showSnackbar(message: String) {
        val mainLayout = findViewById<ConstraintLayout>(IdRes.mainLayout)!!
        val snackbar = Snackbar.make(mainLayout, message, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    /**
     * ACTION_SENDTO with a mailto URI targets email apps; the recipient and subject go in as
     * extras.
     */
    private fun sendFeedbackEmail() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "text/plain"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(StringRes.appName))
        try {
            startActivity(Intent.createChooser(emailIntent, getText(StringRes.emailChooserTitle)))
        } catch (ex: ActivityNotFoundException) {
            showSnackbar("There are no email clients installed.")
        }
    }

    /**
     * The listener created here is added in onStart and removed in onStop, so it only runs while
     * the activity is started. For a signed-in user it reads Favorites/uid once and reconciles it
     * with the numbers key of the myfavoritesnew preferences through PreferenceSyncListener.
     */
    private fun setupAuth() {
        mAuth = FirebaseAuth.getInstance()
        val mSettingsFavor =
            getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)
        val mDatabase = FirebaseDatabase.getInstance().reference
        val APP_PREFERENCES_NUMBER_FAVOR = "numbers"
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth: FirebaseAuth ->
            user = firebaseAuth.currentUser
            if (user != null) {
                // Keep the signed-in user's favorites in sync with local storage
                val ref = mDatabase.child("Favorites").child(user!!.uid)
                // keepSynced keeps this node's local copy updated even while no listener is
                // attached.
                ref.keepSynced(true)
                ref.addListenerForSingleValueEvent(PreferenceSyncListener(mSettingsFavor, APP_PREFERENCES_NUMBER_FAVOR, ref))
            }
        }
    }

    /**
     * Pads value with leading zeros to six characters. Then, unless the device language is uk, ru,
     * kk, az or be, or the padded value starts with 5, it replaces every 0 with 5. Example: 102 →
     * 000102 → 555152; in a Russian locale it stays 000102. The loop adds at most five zeros, so
     * an empty input only reaches 00000.
     */
    fun normalizeNumber(value: String): String {
        val language = Locale.getDefault().language
        var padded = value
        // Left-pad the number with zeros up to six digits
        for (i in 0..4) {
            if (padded.length < 6)
                padded = "0" + padded
        }
        return if (language != "uk" && language != "ru" && language != "kk" && language != "az" &&
            language != "be" && !padded.startsWith("5")
        )
            Regex("0").replace(padded, "5")
        else
            padded
    }

    /**
     * Pops the back stack to its first entry, applies the night mode app-wide, and stores it under
     * mode in the dark_theme preferences, where showDarkModeDialog reads it back.
     */
    private fun applyDarkMode(darkMode: Int) {
        supportFragmentManager.popBackStack(0, 0)
        AppCompatDelegate.setDefaultNightMode(darkMode)
        val modePrefs = getSharedPreferences(
            "dark_theme",
            Context.MODE_PRIVATE
        )

        val modeEditor = modePrefs!!.edit()
        modeEditor.putInt("mode", darkMode)
        modeEditor.apply()
    }

    /**
     * Requests details for the single no-ads product. On success each returned item is stored by
     * id; on failure productsLoaded is cleared, but earlier entries stay in the map.
     */
    fun queryProductDetails() {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(noAdsProductId)
                            .setProductType("inapp")
                            .build()
                    )
                )
                .build()

        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams
        ) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                productsLoaded = true
                for (product in productDetailsList)
                    productDetailsMap[product.productId] = product
            } else
                productsLoaded = false
        }
    }

    /**
     * Does nothing if the product's details are not in the map, e.g. when the dialog is used
     * before queryProductDetails has completed.
     */
    private fun launchBillingFlow(productId: String) {
        val product = productDetailsMap[productId]

        if (product != null) {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product)
                    .build()
            )

            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            billingClient.launchBillingFlow(this, flowParams)
        }
    }

    // True while a reward granted within the last day is still active
    private fun isReward(): Boolean {
        val currentTime = System.currentTimeMillis()
        mSettings2 = getSharedPreferences(
            rewardPrefsName,
            Context.MODE_PRIVATE
        )

        var last = ""
        if (mSettings2.contains(rewardKey))
            last = mSettings2.getString(rewardKey, "")!!

        // The stored value is a millisecond time as a string; one character or less means no
        // reward. Example: stored 5,000 and now 90,000,000 gives 89,995,000, which is over
        // 86,400,000, so the reward has lapsed.
        return last.length > 1 && currentTime - last.toLong() < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Offers either the no-ads purchase or a rewarded ad. Accept with the premium radio starts
     * billing. Otherwise a rewarded ad is loaded, unless a reward is still active, in which case a
     * snackbar says so. Either way the dialog closes.
     */
    private fun showAdsDialog() {
        val adsDialog = Dialog(con!!)
        adsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        adsDialog.window!!.setBackgroundDrawableResource(DrawableRes.dialogBackground)
        adsDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        adsDialog.setContentView(LayoutRes.adsDialog)
        adsDialog.setCancelable(true)

        val cancelBtn = adsDialog.findViewById<Button>(IdRes.cancelButton)
        val acceptBtn = adsDialog.findViewById<Button>(IdRes.acceptButton)

        val hourTitle = adsDialog.findViewById<TextView>(IdRes.hourTitle)

        val purchasePremiumButton = adsDialog.findViewById<RadioButton>(IdRes.premiumRadio)
        val freeButton = adsDialog.findViewById<RadioButton>(IdRes.freeRadio)

        cancelBtn.setOnClickListener {
            adsDialog.dismiss()
        }

        acceptBtn.setOnClickListener {
            if (purchasePremiumButton.isChecked) {
                launchBillingFlow(noAdsProductId)
                adsDialog.dismiss()
            } else {
                if (!isReward())
                    loadRewardedAd()
                else
                    showSnackbar(getText(StringRes.rewardActive) as String)
                adsDialog.dismiss()
            }
        }

        adsDialog.show()
    }

    private fun showDarkModeDialog() {
        val darkDialog = Dialog(con!!)
        darkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        darkDialog.window!!.setBackgroundDrawableResource(DrawableRes.dialogBackground)
        darkDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        darkDialog.setContentView(LayoutRes.darkModeDialog)
        darkDialog.setCancelable(true)

        val cancelBtn = darkDialog.findViewById<Button>(IdRes.cancelButton)
        val acceptBtn = darkDialog.findViewById<Button>(IdRes.acceptButton)

        val hourTitle = darkDialog.findViewById<TextView>(IdRes.hourTitle)

        val darkModeOnButton = darkDialog.findViewById<RadioButton>(IdRes.darkOnRadio)
        val darkModeOffButton = darkDialog.findViewById<RadioButton>(IdRes.darkOffRadio)
        val darkModeFollowSystem = darkDialog.findViewById<RadioButton>(IdRes.followSystemRadio)

        val modePrefs = getSharedPreferences(
            "dark_theme",
            Context.MODE_PRIVATE
        )

        // Night modes are stored as their AppCompatDelegate values: 1 is MODE_NIGHT_NO and 2 is
        // MODE_NIGHT_YES. Follow-system is -1, the same as the absent default, so both cases check
        // the follow-system radio.
        val modeInt = if (modePrefs!!.contains("mode")) modePrefs.getInt("mode", -1) else -1
        if (modeInt != -1) {
            when (modeInt) {
                1 -> darkModeOffButton.isChecked = true
                2 -> darkModeOnButton.isChecked = true
            }
        } else {
            darkModeFollowSystem.isChecked = true
        }

        cancelBtn.setOnClickListener {
            darkDialog.dismiss()
        }

        // If no radio is checked, Accept does nothing and the dialog stays open.
        acceptBtn.setOnClickListener {
            if (darkModeFollowSystem.isChecked) {
                darkDialog.dismiss()
                applyDarkMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            else if (darkModeOnButton.isChecked) {
                darkDialog.dismiss()
                applyDarkMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            else if (darkModeOffButton.isChecked) {
                darkDialog.dismiss()
                applyDarkMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        darkDialog.show()
    }

    /**
     * Requests the messaging token; a failed task is logged and the listener returns early.
     */
    private fun setupFCM() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }
                val token = task.result
            }
    }

    /**
     * Prepares the MAX rewarded ad with this activity as its listener, then tries AdMob first. An
     * AdMob load shows that ad; an AdMob failure clears adMobRewardedAd and falls back to loading
     * the MAX ad. rewardedAd must be assigned here before any MAX callback can run.
     */
    private fun loadRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance(getString(StringRes.appLovinReward), this)
        rewardedAd.setListener(this)
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(this, getString(StringRes.adMobReward), adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                adMobRewardedAd = rewardedAd
                if (adMobRewardedAd != null)
                    showRewardedAd()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                adMobRewardedAd = null
                this@HomeActivity.rewardedAd.loadAd()
            }
        })
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Retry with exponential backoff, capped at 64 seconds
        adLoadRetry += 1
        // Example: on the third failure, min(6, 3) = 3 and 2^3 = 8 s; from the sixth failure on,
        // the delay stays at 64 s.
        val delayMillis = TimeUnit.SECONDS.toMillis(
            2.0.pow(
                min(6.0, adLoadRetry)
            ).toLong()
        )

        // Handler() binds to the calling thread's looper, so the retry is posted there.
        Handler().postDelayed({ rewardedAd.loadAd() }, delayMillis)
    }

    // Shows the AdMob rewarded ad if loaded, otherwise grants the reward directly
    private fun showRewardedAd() {
        if (adMobRewardedAd != null) {
            adMobRewardedAd?.show(this) { rewardItem -> onRewardEarned(rewardItem) }
        } else {
            // This branch runs from onUserRewarded on the MAX path, where adMobRewardedAd is null.
            // It stores the current time as the reward timestamp, destroys both banners, drops the
            // tab margin to 0 and clears adLoaded so refreshAdLayout will not re-show them.
            val currentTime = System.currentTimeMillis()
            mSettings2 = getSharedPreferences(
                rewardPrefsName,
                Context.MODE_PRIVATE
            )

            val editor = mSettings2.edit()
            editor.putString(rewardKey, currentTime.toString())
            editor.apply()

            if (maxAdView != null) {
                maxAdView!!.visibility = View.GONE
                maxAdView!!.destroy()
            }
            if (adView != null) {
                adView!!.visibility = View.GONE
                adView!!.destroy()
            }

            val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout!!.layoutParams = params
            adLoaded = false
            showSnackbar(getString(StringRes.adsOff))
        }
    }

    /**
     * The MAX rewarded ad is shown as soon as it loads, and the retry counter resets.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        adLoadRetry = 0.0
        rewardedAd.showAd()
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
    }

    override fun onAdHidden(maxAd: MaxAd) {
    }

    override fun onAdClicked(maxAd: MaxAd) {
    }

    /**
     * A failed display triggers another load, and onAdLoaded shows that ad again.
     */
    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        rewardedAd.loadAd()
    }

    /**
     * Grants the reward through showRewardedAd. adLoadRetry is raised here, so the next load
     * failure waits one step longer.
     */
    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
        adLoadRetry++
        showRewardedAd()
    }

    override fun onRewardedVideoStarted(maxAd: MaxAd) {
    }

    override fun onRewardedVideoCompleted(maxAd: MaxAd) {
    }

    /**
     * AdMob reward path: only items of type coins or reward grant ad-free time, using the same
     * steps as the else branch of showRewardedAd.
     */
    private fun onRewardEarned(rewardItem: RewardItem) {
        if ( rewardItem.type == "coins" || rewardItem.type == "reward" ) {
            val currentTime = System.currentTimeMillis()
            mSettings2 = getSharedPreferences(
                rewardPrefsName,
                Context.MODE_PRIVATE
            )

            val editor = mSettings2.edit()
            editor.putString(rewardKey, currentTime.toString())
            editor.apply()

            if (maxAdView != null) {
                maxAdView!!.visibility = View.GONE
                maxAdView!!.destroy()
            }
            if (adView != null) {
                adView!!.visibility = View.GONE
                adView!!.destroy()
            }

            val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout!!.layoutParams = params
            adLoaded = false
            showSnackbar(getString(StringRes.adsOff))
        }
    }

    /**
     * Marks premium by writing 1 under numbersKey, hides and destroys both banners, and removes
     * the tab bar's bottom margin. binding must already be initialized, which onCreate does first.
     */
    private fun disableAds(){
        val editor = mSettings.edit()
        editor.putString(numbersKey, "1")
        editor.apply()

        maxAdView?.visibility = View.GONE
        maxAdView?.destroy()

        adView?.visibility = View.GONE
        adView?.destroy()

        val params = binding.tabs.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        binding.tabs.layoutParams = params
    }

    /**
     * mAuth and mAuthListener are set in onCreate via setupAuth, which runs before onStart.
     */
    override fun onStart() {
        super.onStart()
        mAuth.addAuthStateListener(mAuthListener)
    }

    override fun onStop() {
        super.onStop()
        mAuth.removeAuthStateListener(mAuthListener)
    }

    /**
     * Order matters here. setupTabs creates tabLayout before anything sets its margins. mSettings
     * is assigned before setupBillingClient and setupBannerAd call isAdsRemoved. setupAuth must
     * come before onStart and before any selection of tab 4, and the drawer is built before
     * showDrawer can be used.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dayNumber =
            intent.getIntExtra("dayRecipe", 50)

        setupTabs()

        recipes = RecipeListReader(con!!).readRecipes()

        mSettings = getSharedPreferences(
            "premium",
            Context.MODE_PRIVATE
        )

        setupBillingClient()

        setupBannerAd()

        setupRateDialog()

        setupAuth()

        setupNavigationDrawer()

        // A favorites or shoppingCart action opens tab 1 or tab 3 and sets tabRequested.
        if ("favorites" == intent.action) {
            tabRequested = true
            tabLayout!!.getTabAt(1)!!.select()
        } else if ("shoppingCart" == intent.action) {
            tabRequested = true
            tabLayout!!.getTabAt(3)!!.select()
        }

        setupFCM()

        val openRecipeExtra: CharSequence =
            if (intent.getStringExtra("numOpenRecipe") != null) intent.getStringExtra("numOpenRecipe")!! else ""
        if (openRecipeExtra.isNotEmpty()) {
            // Replaces the first character with 0, e.g. 7012 → 0012. Both sides are normalized
            // before comparing, so in a locale that is not exempt, 0012 → 000012 → 555512.
            val recipeNumber = openRecipeExtra.replaceRange(0, 1, "0").toString()
            for (index in recipes.indices) {
                if (normalizeNumber(recipes[index].number.toString()) == normalizeNumber(recipeNumber))
                    // Every matching recipe is opened; the loop does not stop at the first match.
                    openRecipe(recipes[index].numArray)
            }
        }

        val appUpdateManager = AppUpdateManagerFactory.create(con!!)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // The update info arrives asynchronously; UpdateResultListener decides whether to start a
        // flexible update with request code 1234.
        appUpdateInfoTask.addOnSuccessListener(UpdateResultListener(appUpdateManager, this, 1234))
    }

    /**
     * Ends the billing connection, then destroys whichever banner views still exist.
     */
    override fun onDestroy() {
        billingClient.endConnection()
        adView?.destroy()
        maxAdView?.destroy()
        super.onDestroy()
    }

    /**
     * Pauses the AdMob banner and stops MAX auto-refresh while in the background; onResume
     * restores both, and null views are skipped.
     */
    override fun onPause() {
        adView?.pause()
        maxAdView?.stopAutoRefresh()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
        maxAdView?.startAutoRefresh()
    }
    /**
     * Listener for the MAX fallback banner. Only onAdLoaded acts: it records the load and the
     * height, shows the banner, and sets the tab bar's bottom margin.
     */
    class HomeMaxAdListener(private val activity: HomeActivity) : MaxAdViewAdListener {
        override fun onAdExpanded(p0: MaxAd) {
        }
        override fun onAdCollapsed(p0: MaxAd) {
        }
        override fun onAdLoaded(maxAd: MaxAd) {
            activity.adLoaded = true
            val adSize: AppLovinSdkUtils.Size = maxAd.getSize()

            val display = activity.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // MAX reports the size in dp, and multiplying by density gives pixels, e.g. 50 dp ×
            // 2.75 = 137 px after truncation.
            activity.adHeight = (adSize.getHeight() * density).toInt()
            activity.maxAdView!!.visibility = View.VISIBLE
            (Companion.tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                    ).apply {
                this.setMargins(0, 0, 0, activity.adHeight)
                Companion.tabLayout!!.layoutParams = this
            }
            if (activity.maxAdView!!.visibility == View.INVISIBLE)
                if (activity.tabRequested) {
                    activity.tabRequested = false
                    activity.refreshAdLayout()
                }
        }
        override fun onAdDisplayed(p0: MaxAd) {
        }
        override fun onAdHidden(p0: MaxAd) {
        }
        override fun onAdClicked(p0: MaxAd) {
        }
        override fun onAdLoadFailed(p0: String, p1: MaxError) {
        }
        override fun onAdDisplayFailed(p0: MaxAd, p1: MaxError) {
        }
    }
    /**
     * Callback for the update-info task. It holds the update manager, the activity to start the
     * flow from, and the request code to pass along.
     */
    class UpdateResultListener : Function1<AppUpdateInfo, Unit> {
        private val appUpdateManager: AppUpdateManager
        private val activity: HomeActivity
        private val requestCode: Int
        constructor(appUpdateManager: AppUpdateManager, activity: HomeActivity, requestCode: Int) {
            this.appUpdateManager = appUpdateManager
            this.activity = activity
            this.requestCode = requestCode
        }
        override operator fun invoke(result: AppUpdateInfo) {
            // Verifica si hay una actualización disponible
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // Inicia la actualización flexible
                val resultStatus = result.clientVersionStalenessDays()
                // The flow starts once staleness is reported as 3 days or more; a null staleness
                // skips it.
                if (resultStatus != null && resultStatus >= 3)
                    appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE,
                        activity,
                        requestCode
                    )
            }
        }
    }
    /**
     * Reconciles one Firebase value with one preference key: a non-empty remote value overwrites
     * the local string, and otherwise a stored local value is written back to the reference. A
     * cancelled read is ignored.
     */
    class PreferenceSyncListener(
        private val preferences: SharedPreferences,
        private val key: String,
        private val databaseReference: DatabaseReference
    ) : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // 1) Lee valor online
            val firebaseValue = dataSnapshot.getValue()

            // 2) Si el campo existe y no está vacío, sobreescribe local
            if (firebaseValue != null && firebaseValue.toString().isNotEmpty()) {
                val data = firebaseValue.toString()
                preferences.edit().apply {
                    putString(key, data)
                    apply()
                }
            }
            // 3) Si falta el campo o está vacío pero hay valor local, lo volvemos a subir
            else if (preferences.contains(key)) {
                val storedString = preferences.getString(key, "")
                databaseReference.setValue(storedString)
            }
            // 4) Si tampoco hay valor local, no escribimos nada
        }

        override fun onCancelled(error: DatabaseError) {
        }
    }
}
