/*
 * Drives the home screen end to end under Robolectric: each test launches the launcher activity
 * through start(), clicks views, presses back and advances the main looper, then checks shown
 * texts, the fragment in the container, started intents, shared preferences and Firebase database
 * paths. Much of the state lives in statics that outlast a test (auth listeners, the AppRate
 * singleton, billing purchases, night mode), so reset() clears it before every test and restore()
 * stops every launched activity and undoes it afterwards. Helpers hide view-tree walks and
 * reflection, and most assertions only hold after idleMain(), because clicks, listeners and
 * fragment changes post their work to the main looper.
 */
package com.seltaria.porkrecipes

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import app.recipes.R
import app.recipes.Recipe
import app.recipes.RecipeTabFragment
import app.recipes.RegistrationFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import hotchemi.android.rate.AppRate
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The home screen (HomeActivity, DailyRecipeFragment, FavoritesFragment), started as the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeScreenTest {
    /**
     * Reassigned by every start(); the dark-mode test reads it again from controller because
     * switching night mode recreates the activity.
     */
    private lateinit var a: HomeActivity
    /**
     * The controller of the latest start(); tests drive this same activity through pause() and
     * resume() so that its onResume work runs again.
     */
    private lateinit var controller: ActivityController<Activity>
    /**
     * Holds every controller started in a test, not only the last, so restore() can tear all of
     * them down; a test that destroys one itself clears this list so that it is not destroyed
     * twice.
     */
    private val launched = ArrayList<ActivityController<Activity>>()

    /**
     * Clearing the listener list first means the sign-out inside resetServices() reaches no
     * activity at all, old or new.
     */
    @Before
    fun reset() {
        // Activities of earlier tests are never stopped: their auth listeners would answer this test's sign-ins.
        (FirebaseAuth::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .get(FirebaseAuth.getInstance()) as MutableList<*>).clear()
        resetServices()
        // Also cleared here, not only in restore(), so that whatever set the singleton before this
        // test, the first launch hands AppRate its own Context.
        forgetAppRate()
    }

    /** AppRate keeps the first Context it is given, for good: let the next launch give its own. */
    private fun forgetAppRate() =
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)

    @After
    fun restore() {
        // Each controller goes through the usual pause, stop and destroy order; runCatching keeps
        // one that is already finishing or destroyed from throwing and skipping the rest.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        // The singleton now holds this test's activity, which has just been destroyed.
        forgetAppRate()
        // Night mode is a process-wide static; the dark-mode test sets it, and without this reset
        // later launches would start dark.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        // A recorded test purchase lasts as long as the process: take it back.
        purchases().clear()
    }

    /**
     * The static list that BillingClient.recordTestPurchase() adds to; the purchase test reads its
     * single element to check that it was acknowledged.
     */
    private fun purchases() = BillingClient::class.java.getDeclaredField("purchases").apply { isAccessible = true }
        .get(null) as MutableList<*>

    /**
     * Launches a new activity from the launcher intent, after configure has edited that intent
     * (for example setting the action "favorites"); activities from earlier calls in the same test
     * stay alive until restore().
     */
    private fun start(configure: (Intent) -> Unit = {}): HomeActivity {
        controller = launchApp(configure)
        launched.add(controller)
        a = controller.get() as HomeActivity
        return a
    }

    /**
     * Depth-first search in child order for a TextView whose text matches exactly, returning the
     * first hit or null; callers climb .parent from the label to reach the clickable row or tile.
     */
    private fun find(text: String, v: View = a.window.decorView): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(text, v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * performClick() only runs the listener; the fragment transactions and posted work it starts
     * need idleMain() before anything can be asserted, and a null view fails the test right here.
     */
    private fun click(v: View?) { v!!.performClick(); idleMain() }
    private fun clickId(id: Int) = click(a.findViewById(id))
    private fun texts() = visibleTexts(a.window.decorView)
    /**
     * The fragment currently in the container, which tab clicks, back presses and card clicks
     * replace.
     */
    private fun shown() = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
    /** The bottom tabs (the favourites tab's own page tabs share the id). */
    private fun tabs() = HomeActivity.tabLayout!!
    /**
     * Clicks the tab's own view rather than selecting it in code, so that the app's tab listener
     * runs as it would for a user.
     */
    private fun tab(i: Int) = click(tabs().getTabAt(i)!!.view)

    /** Draws a few frames: DrawerLayout slides its drawer while it is drawn. */
    private fun frames() {
        val root = a.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Three rounds of 250 ms of looper time, each followed by a draw onto an off-screen bitmap
        // the size of the decor view, give the drawer 750 ms in which to finish sliding.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            root.draw(canvas)
            idleMain()
        }
    }

    private fun back() { a.onBackPressed(); idleMain() }
    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next launch;
     * assertNull(started()) therefore passes only when every earlier intent has already been read.
     */
    private fun started(): Intent? = shadowOf(a).nextStartedActivity
    /**
     * The recipe screen gets an ArrayList of Recipe objects in the "numRecipe" extra; only their
     * titles are compared.
     */
    private fun openedRecipe() = (started()!!.getSerializableExtra("numRecipe") as ArrayList<*>).map { (it as Recipe).title }
    /**
     * Favourites are kept as six-digit numbers joined together, for example "000012000051" is
     * recipes 12 and 51; the value is null when nothing has been saved yet.
     */
    private fun favs() = a.getSharedPreferences("myfavoritesnew", 0).getString("numbers", null)
    /**
     * The drawable resource the heart was created from, which lets the on and off states be
     * compared by resource id.
     */
    private fun heart(id: Int = R.id.buttonFavor) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Tests expect this margin to equal the banner's height while a banner shows and 0 while none
     * does, so that the tabs sit just above the banner.
     */
    private fun tabsMargin() = (tabs().layoutParams as ConstraintLayout.LayoutParams).bottomMargin
    /**
     * The direct children of mainLayout that are AdMob or MAX banners; tests expect exactly one of
     * them.
     */
    private fun banners(): List<View> {
        val main = a.findViewById<ViewGroup>(R.id.mainLayout)
        return (0 until main.childCount).map { main.getChildAt(it) }.filter { it is AdView || it is MaxAdView }
    }

    /**
     * The menu button is on the profile tab (index 4), so the drawer is opened from there; the
     * item is clicked through the label's parent row, because find() returns the label itself.
     */
    private fun drawer(item: String? = null) {
        tab(4)
        clickId(R.id.imageMenu)
        if (item != null) click(find(item)!!.parent as View)
    }

    /**
     * The single-value listener only answers once the looper idles; the result is null if the path
     * holds nothing or the read is cancelled.
     */
    private fun remote(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idleMain()
        return value
    }

    /**
     * The nanoTime suffix makes each email new, so that creating the account never meets one left
     * by an earlier test; the returned uid forms the Favorites/<uid> path.
     */
    private fun signIn(): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("home${System.nanoTime()}@mail.example", "secret1")
        idleMain()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Without premium, the accept button takes the free-video choice; the assertion checks that
     * accepting closes the dialog either way.
     */
    private fun removeAdsDialog(premium: Boolean) {
        drawer(a.getString(R.string.drawerRemoveAds))
        val dialog = ShadowDialog.getLatestDialog()
        if (premium) dialog.findViewById<View>(R.id.premiumRadio).performClick()
        dialog.findViewById<View>(R.id.acceptButton).performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * Tab 4 shows RegistrationFragment while signed out and ProfileFragment once signed in, so the
     * signed-in check comes last.
     */
    @Test
    fun tabsShowTheirScreensAndTintOnlyTheSelectedOne() {
        start()
        val titles = (0..4).map { tabs().getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabTitle) }
        assertEquals(listOf("Home", "Favourites", "Categories", "Shopping", "Profile"), titles.map { it.text.toString() })
        assertTrue(shown() is DailyRecipeFragment)
        val screens = listOf(RecipeTabFragment::class.java, RecipeCategoryFragment::class.java,
            ShoppingListFragment::class.java, RegistrationFragment::class.java, DailyRecipeFragment::class.java)
        val selected = a.getColor(R.color.tabSelected)
        // The pairs are (1, RecipeTabFragment), (2, RecipeCategoryFragment), (3,
        // ShoppingListFragment), (4, RegistrationFragment) and (0, DailyRecipeFragment); after
        // each click exactly one title, index i, must carry the selected colour, so ending on 0
        // also checks the return home.
        for ((i, screen) in listOf(1, 2, 3, 4, 0).zip(screens)) {
            tab(i)
            assertEquals(screen, shown()!!.javaClass)
            assertEquals(listOf(i), titles.indices.filter { titles[it].currentTextColor == selected })
        }
        signIn()
        tab(4)
        assertTrue(shown() is ProfileFragment)
    }

    @Test
    fun startIntentsSelectATabPickTheDayRecipeAndOpenARecipe() {
        // Four launches in one test: each start() replaces a and controller, and the earlier
        // activities stay alive until restore().
        start { it.action = "favorites" }
        assertEquals(1, tabs().selectedTabPosition)
        assertTrue(shown() is RecipeTabFragment)
        start { it.action = "shoppingCart" }
        assertEquals(3, tabs().selectedTabPosition)
        assertTrue(shown() is ShoppingListFragment)
        // 3 is an index into HomeActivity.recipes, not a recipe number.
        start { it.putExtra("dayRecipe", 3) }
        assertTrue(texts().contains(HomeActivity.recipes[3].title))
        start { it.putExtra("numOpenRecipe", "900012") }
        assertEquals(listOf(HomeActivity.recipes.first { it.number == 12 }.title), openedRecipe())
    }

    @Test
    fun homeFeedOpensMealsRecipeOfTheDayNewRecipesAndCategories() {
        start()
        assertTrue(texts().containsAll(listOf("Pork Medallions in Cream Sauce", "5 ingredients · 4 steps")))
        clickId(R.id.cardFirst)
        assertEquals(100, (shown() as RecipeListFragment2).requireArguments().getInt("numCategory"))
        assertTrue(texts().contains("Breakfast"))
        back()
        clickId(R.id.cardRecipe)
        assertEquals(listOf("Pork Medallions in Cream Sauce"), openedRecipe())
        // Going up two levels from the More link scopes the recycleView lookup to the row of new
        // recipes.
        val randomRow = a.findViewById<View>(R.id.textMore).parent.parent as ViewGroup
        val firstRandom = randomRow.findViewById<ViewGroup>(R.id.recycleView).getChildAt(0)
        val title = firstRandom.findViewById<TextView>(R.id.textTitle).text.toString()
        click(firstRandom)
        assertEquals(listOf(title), openedRecipe())
        click(firstRandom.findViewById(R.id.buttonFavor))
        // Recipe 7, for example, is stored as "000007" by "%06d".
        assertEquals("%06d".format(HomeActivity.recipes.first { it.title == title }.number), favs())
        assertTrue(texts().contains("Added to favourites"))
        // Category tiles: position 1 is category 1, shown and opened under the same name.
        click(find("Fish")!!.parent.parent as View)
        assertEquals(1, (shown() as RecipeListFragment2).requireArguments().getInt("numCategory"))
        assertTrue(texts().contains("Fish"))
        back()
        assertTrue(shown() is DailyRecipeFragment)
    }

    @Test
    fun recipeOfTheDayShowsLiveRatingsAndShares() {
        start()
        // The day recipe's reviews are the children of this path: textKol counts them and textMark
        // is the mean starCount, 4 with one review and (4 + 5) / 2 = 4.5 with two.
        val reviews = FirebaseDatabase.getInstance().reference.child("posts/user-posts/000051")
        reviews.child("u1/starCount").setValue(4L)
        idleMain()
        assertEquals("1", a.findViewById<TextView>(R.id.textKol).text.toString())
        assertEquals("4", a.findViewById<TextView>(R.id.textMark).text.toString())
        reviews.child("u2/starCount").setValue(5L)
        idleMain()
        assertEquals("2", a.findViewById<TextView>(R.id.textKol).text.toString())
        assertEquals("4.5", a.findViewById<TextView>(R.id.textMark).text.toString())
        clickId(R.id.buttonShare)
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link is given as the failure message, so a failing run prints what was shared.
        assertTrue(link, link.contains("recipe000051.html") && link.contains("img000051.jpg"))
    }

    @Test
    fun moreOpensTheNewRecipesGridThatOpensRatesAndSavesRecipes() {
        // Signing in before start() means the grid's favourite tap also writes Favorites/<uid>;
        // the single review of recipe 1 gives a count of 1 and 3 stars.
        val uid = signIn()
        FirebaseDatabase.getInstance().reference.child("posts/user-posts/000001/u1/starCount").setValue(3L)
        start()
        clickId(R.id.textMore)
        assertTrue(shown() is FavoritesFragment)
        assertTrue(texts().contains("New recipes"))
        val grid = a.findViewById<ViewGroup>(R.id.recyclerView)
        val first = grid.getChildAt(0)
        assertEquals("Bacon and Egg Breakfast Hash", first.findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals("1", first.findViewById<TextView>(R.id.textCount).text.toString())
        assertEquals("3", first.findViewById<TextView>(R.id.textStars).text.toString())
        click(first.findViewById(R.id.imageFavorite))
        assertEquals("000001", favs())
        assertEquals("000001", remote("Favorites/$uid"))
        assertTrue(texts().contains("Added to favourites"))
        click(grid.getChildAt(0))
        assertEquals(listOf("Bacon and Egg Breakfast Hash"), openedRecipe())
        val toolbar = a.findViewById<ViewGroup>(R.id.toolbar)
        // The toolbar's only ImageButton is its navigation button, which leads back to the home
        // feed.
        click((0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton })
        assertTrue(shown() is DailyRecipeFragment)
    }

    @Test
    fun heartAddsAndRemovesOnlyItsRecipeAndRedrawsOnReturn() {
        val uid = signIn()
        start()
        assertEquals(R.drawable.icon_favorite_off, heart())
        // Saved elsewhere (the recipe screen), then back on the home screen.
        a.getSharedPreferences("myfavoritesnew", 0).edit().putString("numbers", "000012000051000105").commit()
        FirebaseDatabase.getInstance().reference.child("Favorites/$uid").setValue("000012000051000105")
        // Pausing and resuming makes the screen read favourites again, which is the only way the
        // heart can learn of the save above.
        controller.pause().resume()
        idleMain()
        assertEquals(R.drawable.icon_favorite_on, heart())
        clickId(R.id.buttonFavor)
        // Removing 51 from "000012000051000105" keeps the other numbers in their order; adding it
        // back appends it at the end, which gives "000012000105000051".
        assertEquals("000012000105", favs())
        assertEquals("000012000105", remote("Favorites/$uid"))
        assertEquals(R.drawable.icon_favorite_off, heart())
        assertTrue(texts().contains("Removed from favourites"))
        clickId(R.id.buttonFavor)
        assertEquals("000012000105000051", favs())
        assertEquals(R.drawable.icon_favorite_on, heart())
        assertTrue(texts().contains("Added to favourites"))
    }

    @Test
    fun heartTappedBeforeTheDatabaseAnswersKeepsTheFavouritesSavedMeanwhile() {
        val uid = signIn()
        start()
        // Pausing first lets the local save and the database write happen while the screen is
        // away.
        controller.pause()
        // Saved elsewhere (the recipe screen); back home, the heart is tapped before the database answers.
        a.getSharedPreferences("myfavoritesnew", 0).edit().putString("numbers", "000012").commit()
        FirebaseDatabase.getInstance().reference.child("Favorites/$uid").setValue("000012")
        // Posted, so the tap runs in the idle after resume(); the result must still keep the
        // "000012" saved meanwhile and append 51 to it.
        Handler(Looper.getMainLooper()).post { a.findViewById<View>(R.id.buttonFavor).performClick() }
        controller.resume()
        idleMain()
        assertEquals("000012000051", favs())
    }

    @Test
    fun homeAndNewRecipesKeepOneListenerEachAsTheyComeAndGo() {
        val uid = signIn()
        start()
        val paths = listOf("Favorites/$uid", "posts/user-posts/000051", "posts/user-posts/000001")
        val before = paths.map { listenersAt(it) }
        repeat(2) { controller.pause().resume(); tab(1); tab(0); clickId(R.id.textMore); back() }
        assertEquals(before, paths.map { listenersAt(it) })
        FirebaseDatabase.getInstance().reference.child("posts/user-posts/000051/u1/starCount").setValue(4L)
        idleMain()
        assertEquals("4", a.findViewById<TextView>(R.id.textMark).text.toString())
    }

    @Test
    fun drawerFromTheProfileMenuRunsItsItems() {
        start()
        drawer()
        frames()
        // Climbs the parents of mainLayout to the first DrawerLayout, since the drawer wraps the
        // main layout.
        val layout = generateSequence(a.findViewById<View>(R.id.mainLayout)) { it.parent as? View }.first { it is DrawerLayout }
        assertTrue((layout as DrawerLayout).isDrawerOpen(Gravity.END))
        click(find("Share the app")!!.parent as View)
        val share = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("play.google.com/store/apps/details?id=com.seltaria.porkrecipes"))
        drawer("Rate the app") // Play's review service is not here: the request fails, the store page opens
        assertEquals("market://details?id=com.seltaria.porkrecipes", started()!!.data.toString())
        drawer("More apps")
        assertEquals("market://search?q=pub:Example Developer", started()!!.data.toString())
        drawer("Send feedback")
        val mail = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkModeOnDrawsTheHomeTabDarkWithLightTextOnIt() {
        start()
        drawer("Dark mode")
        val dark = ShadowDialog.getLatestDialog()
        dark.findViewById<View>(R.id.darkOnRadio).performClick()
        dark.findViewById<View>(R.id.acceptButton).performClick()
        idleMain()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, a.getSharedPreferences("dark_theme", 0).getInt("mode", 0))
        a = controller.get() as HomeActivity // the screen comes back in night mode
        // Back leaves the drawer's tab, and tab(0) then makes sure the home feed is shown.
        back()
        tab(0)
        val header = find("Try something new") as TextView
        val root = a.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        val at = IntArray(2).also { header.getLocationInWindow(it) }
        // Samples x = 1 at the header's vertical middle: the background there must be dark
        // (luminance below 0.1) while the header text stays light (above 0.6).
        assertTrue(Color.luminance(screen.getPixel(1, at[1] + header.height / 2)) < 0.1f)
        assertTrue(Color.luminance(header.currentTextColor) > 0.6f)
    }

    @Test
    fun drawerFallsBackWithoutTheAppsItNeedsAndNeedsInternet() {
        start()
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // being recorded, as on a device without such an app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        drawer("Send feedback")
        assertTrue(texts().contains("There are no email clients installed."))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"))
        // Registering a browser for exactly this URL makes the web page the only target that
        // resolves.
        shadowOf(a.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "web.browser"; name = "Browser" } })
        drawer("More apps") // no store app: the web page
        assertEquals(web.data, started()!!.data)
        val rate = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.seltaria.porkrecipes"))
        shadowOf(a.packageManager).addResolveInfoForIntent(rate, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "web.browser"; name = "Browser" } })
        drawer("Rate the app")
        assertEquals(rate.data, started()!!.data)
        // With no active network, each item must start nothing, open no new dialog and show the
        // offline message instead.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (item in listOf("Share the app", "Rate the app", "Remove ads", "More apps", "Send feedback")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the last snackbar goes
            assertFalse(texts().contains("No internet connection"))
            val before = ShadowDialog.getLatestDialog()
            drawer(item)
            assertNull(started())
            // Compared by identity: the same latest dialog means that the item opened none.
            assertTrue(ShadowDialog.getLatestDialog() === before)
            assertTrue(item, texts().contains("No internet connection"))
        }
    }

    @Test
    fun removeAdsPremiumChangesNothingAndTheFreeVideoTurnsAdsOffForADay() {
        MobileAds.setTestFill(true)
        start()
        assertEquals(View.VISIBLE, banners().single().visibility)
        removeAdsDialog(premium = true)
        idleMain()
        // Choosing premium with no recorded purchase leaves the premium flag empty and the banner
        // visible.
        assertEquals("", a.getSharedPreferences("premium", 0).getString("numbers", null))
        assertEquals(View.VISIBLE, banners().single().visibility)
        val before = System.currentTimeMillis()
        removeAdsDialog(premium = false)
        idleMain()
        // The reward is stored as a time in epoch milliseconds, at or after the moment before the
        // video was chosen.
        assertTrue(a.getSharedPreferences("reward", 0).getString("numbers", "0")!!.toLong() >= before)
        assertEquals(View.GONE, banners().single().visibility)
        assertEquals(0, tabsMargin())
        assertTrue(texts().contains("Ads are off for 24 hours"))
        removeAdsDialog(premium = false)
        idleMain()
        assertTrue(texts().contains("Ads are already off for today"))
    }

    @Test
    fun buyingNoAdsTurnsPremiumOnAcknowledgesThePurchaseAndHidesBanners() {
        MobileAds.setTestFill(true)
        start()
        BillingClient.recordTestPurchase("no_ads_app")
        removeAdsDialog(premium = true)
        idleMain()
        assertEquals("1", a.getSharedPreferences("premium", 0).getString("numbers", null))
        // The recorded purchase must come back acknowledged, not only unlock premium.
        assertTrue((purchases().single() as Purchase).isAcknowledged)
        assertEquals(View.GONE, banners().single().visibility)
    }

    @Test
    fun freeVideoFallsBackToTheMaxRewardedAd() {
        start()
        removeAdsDialog(premium = false) // the AdMob load is asked now and answers "no fill"
        MobileAds.setTestFill(true)      // the MAX load that follows fills and pays
        idleMain()
        assertTrue(a.getSharedPreferences("reward", 0).getString("numbers", "")!!.isNotEmpty())
        assertTrue(texts().contains("Ads are off for 24 hours"))
    }

    @Test
    fun bannerIsAdmobElseMaxWithTheTabsAboveIt() {
        MobileAds.setTestFill(true)
        start()
        val admob = banners().single() as AdView
        assertEquals(View.VISIBLE, admob.visibility)
        assertEquals(admob.adSize!!.getHeightInPixels(a), tabsMargin())
        assertTrue(tabsMargin() > 0)
        // This controller is torn down by hand, so the list is cleared to keep restore() from
        // destroying it again.
        controller.pause().resume().pause().stop().destroy()
        launched.clear()

        MobileAds.setTestFill(false)
        start()
        val max = banners().single() as MaxAdView
        assertEquals(View.GONE, max.visibility)
        assertEquals(0, tabsMargin())
        MobileAds.setTestFill(true) // the MAX banner is asked again when another screen opens
        clickId(R.id.textMore)
        assertEquals(View.VISIBLE, max.visibility)
        // The MAX banner is 50 dp high in pixels, for example 100 px at density 2.
        assertEquals((50 * a.resources.displayMetrics.density).toInt(), tabsMargin())
    }

    @Test
    fun adFreeWhenPremiumOrARewardYoungerThanADay() {
        MobileAds.setTestFill(true)
        // One day is 86,400,000 ms; the rewards below are one minute (60,000 ms) either side of
        // that limit.
        val day = 24 * 60 * 60 * 1000L
        // Premium "1" with no reward shows no ads; a reward 23 h 59 min old shows none; one 24 h 1
        // min old shows ads again.
        for ((premium, rewardAge, ads) in listOf(Triple("1", null, false), Triple("", day - 60_000, false),
                Triple("", day + 60_000, true))) {
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences("premium", 0).edit().putString("numbers", premium).commit()
            // clear() keeps the reward from the previous round from carrying over; a null age
            // leaves no reward at all.
            val reward = app.getSharedPreferences("reward", 0).edit().clear()
            rewardAge?.let { reward.putString("numbers", (System.currentTimeMillis() - it).toString()) }
            reward.commit()
            start()
            assertEquals("premium=$premium reward=$rewardAge", ads, banners().any { it.visibility == View.VISIBLE })
        }
    }

    @Test
    fun purchasedNoAdsSetsPremiumAndNoPurchaseClearsIt() {
        RuntimeEnvironment.getApplication().getSharedPreferences("premium", 0).edit()
            .putString("numbers", "1").commit()
        start()
        // A premium flag with no matching purchase is cleared on launch.
        assertEquals("", a.getSharedPreferences("premium", 0).getString("numbers", null))
        BillingClient.recordTestPurchase("no_ads_app")
        MobileAds.setTestFill(true)
        start()
        assertEquals("1", a.getSharedPreferences("premium", 0).getString("numbers", null))
        assertTrue(banners().none { it.visibility == View.VISIBLE })
        assertEquals(0, tabsMargin())
    }

    @Test
    fun signInSyncsFavouritesRemoteFirstElseUploadsLocal() {
        start()
        val auth = FirebaseAuth.getInstance()
        val uid = signIn()
        val email = auth.currentUser!!.email!!
        assertNull(favs())
        assertNull(remote("Favorites/$uid"))
        // A non-empty remote list wins: remote "000007" against local "000009" leaves both
        // "000007"; with remote "" the local "000009" is uploaded and kept.
        for ((stored, saved, result) in listOf(Triple("000007", "000009", "000007"), Triple("", "000009", "000009"))) {
            auth.signOut()
            FirebaseDatabase.getInstance().reference.child("Favorites/$uid").setValue(stored)
            a.getSharedPreferences("myfavoritesnew", 0).edit().putString("numbers", saved).commit()
            auth.signInWithEmailAndPassword(email, "secret1")
            idleMain()
            assertEquals(result, favs())
            assertEquals(result, remote("Favorites/$uid"))
        }
    }

    @Test
    fun backClosesTheDrawerReturnsHomeAndExitsOnASecondPress() {
        start()
        drawer()
        frames()
        back()
        frames() // the drawer slides out
        assertEquals(4, tabs().selectedTabPosition)
        back()
        assertEquals(0, tabs().selectedTabPosition)
        assertTrue(shown() is DailyRecipeFragment)
        back()
        assertTrue(texts().contains("Press back again to exit"))
        assertFalse(a.isFinishing)
        back()
        assertTrue(a.isFinishing)
    }

    @Test
    fun backOnHomeShowsTheRateDialogOnceItIsDue() {
        // An install date three days back and four launches are what this test sets to make the
        // rating prompt due, so the second back press shows it instead of exiting.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0).edit()
            .putLong("android_rate_install_date", System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L)
            .putInt("android_rate_launch_times", 4).commit()
        start()
        back()
        back()
        assertFalse(a.isFinishing)
        assertEquals("Enjoying the recipes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun updateListenerStartsAFlexibleUpdateOnceThreeDaysStale() {
        start()
        // Staleness of 3 and 4 days must show the flexible-update confirmation and 2 days must
        // not; each round uses a new manager, so no earlier flow carries over.
        for ((stale, flow) in listOf(3 to true, 4 to true, 2 to false)) {
            val manager = FakeAppUpdateManager(a)
            manager.setUpdateAvailable(2)
            manager.setClientVersionStalenessDays(stale)
            HomeActivity.UpdateResultListener(manager, a, 1234).invoke(manager.appUpdateInfo.result)
            assertEquals(flow, manager.isConfirmationDialogVisible)
        }
    }
}
