/*
 * Tests the calorie table screen, KcalActivity, under Robolectric, starting it with the same plain
 * intent the recipe screen sends. The expected rows come from the raw JSON resources under the key
 * "KcalTab". Each screen row is read by creating and binding a view holder through the screen's
 * own adapter. Other tests check that the table file follows the default locale, that the banner
 * follows the "premium" and "reward" preferences, and that search filters titles from both typing
 * and an ACTION_SEARCH intent.
 */
package com.seltaria.porkrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.recipes.KcalTableReader
import app.recipes.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class KcalTableTest {
    /**
     * A getter, so each use fetches the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = resetServices()

    /**
     * Some tests change the default locale; setting it back to US after each test keeps later
     * tests from getting another language's table.
     */
    @After
    fun restoreLocale() = Locale.setDefault(Locale.US)

    /** The recipe screen's calorie offer sends Intent(this, KcalActivity::class.java). */
    private fun openKcal(): ActivityController<KcalActivity> {
        // `setup()` takes the activity through create, start and resume before `idleMain` runs and
        // any view is read.
        val controller = Robolectric.buildActivity(KcalActivity::class.java, Intent(app, KcalActivity::class.java)).setup()
        idleMain()
        return controller
    }

    /**
     * Reads the whole raw resource as text and returns its "KcalTab" array, the data the screen's
     * rows are compared with.
     */
    private fun table(raw: Int) = JSONObject(app.resources.openRawResource(raw).reader().readText()).getJSONArray("KcalTab")

    /** The five texts of a row, bound by the screen's own adapter. */
    @Suppress("UNCHECKED_CAST")
    private fun rowTexts(activity: KcalActivity, position: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.kcalList)
        // Casting to `Adapter<ViewHolder>` lets `createViewHolder` and `bindViewHolder` be called
        // without knowing the adapter's own holder type; the cast is unchecked.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // View type 0 is passed for every position, so this helper assumes the list has a single
        // row layout.
        val holder = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }
        // The view ids are listed in the same order as the JSON keys title, subtitle, unit, value
        // and note, which `calorieTableShowsEveryRowAndBackLeaves` compares them with.
        return listOf(R.id.itemKcalTitle, R.id.itemKcalSubtitle, R.id.itemKcalUnit, R.id.itemKcalValue, R.id.itemKcalNote)
            .map { holder.itemView.findViewById<TextView>(it).text.toString() }
    }

    /**
     * Uses the adapter's current `itemCount`, so after a filter only the matching titles are
     * returned.
     */
    private fun titles(activity: KcalActivity) =
        (0 until activity.findViewById<RecyclerView>(R.id.kcalList).adapter!!.itemCount).map { rowTexts(activity, it)[0] }

    /**
     * The SearchView is the action view of the toolbar's `actionSearch` menu item; the cast fails
     * if that item has no SearchView.
     */
    private fun searchView(activity: KcalActivity) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionSearch).actionView as SearchView

    @Test
    fun calorieTableShowsEveryRowAndBackLeaves() {
        val activity = openKcal().get()
        val english = table(R.raw.kcaltaben)
        val first = english.getJSONObject(0)
        // There is one list row per JSON entry, and row 0 shows the first entry's five fields in
        // order.
        assertEquals(english.length(), activity.findViewById<RecyclerView>(R.id.kcalList).adapter!!.itemCount)
        assertEquals(listOf("title", "subtitle", "unit", "value", "note").map { first.getString(it) }, rowTexts(activity, 0))
        assertEquals("Calorie table", activity.findViewById<Toolbar>(R.id.toolbar).title)
        // With neither "premium" nor "reward" set, the banner is VISIBLE.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun languagesPickTheirTable() {
        val russian = table(R.raw.kcaltabru).getJSONObject(0).getString("title")
        val english = table(R.raw.kcaltaben).getJSONObject(0).getString("title")
        // The "uk" locale must get the Russian table's first title and "en" the English one. The
        // language is passed as the assertion message so a failure names the locale.
        for ((language, title) in listOf("uk" to russian, "en" to english)) {
            Locale.setDefault(Locale(language))
            // A new KcalTableReader is built after `setDefault`, so it reads the locale just set.
            assertEquals(language, title, KcalTableReader(app).readKcalTable().getJSONObject(0).getString("title"))
        }
    }

    @Test
    fun bannerIsHiddenForPremiumOrRewarded() {
        val premium = app.getSharedPreferences("premium", Context.MODE_PRIVATE)
        val reward = app.getSharedPreferences("reward", Context.MODE_PRIVATE)
        // A premium "numbers" value of "1" makes the banner INVISIBLE rather than GONE.
        premium.edit().putString("numbers", "1").commit()
        assertEquals(View.INVISIBLE, openKcal().get().findViewById<View>(R.id.adView).visibility)
        premium.edit().putString("numbers", "").commit()
        // A reward time equal to now still hides the banner. One 25 hours old shows it again, so
        // the reward lasts less than 25 hours.
        reward.edit().putString("numbers", System.currentTimeMillis().toString()).commit()
        assertEquals(View.INVISIBLE, openKcal().get().findViewById<View>(R.id.adView).visibility)
        reward.edit().putString("numbers", (System.currentTimeMillis() - 25 * 3600 * 1000L).toString()).commit()
        assertEquals(View.VISIBLE, openKcal().get().findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun typingFiltersByTitleAndSearchIntentFillsTheField() {
        val controller = openKcal()
        val activity = controller.get()
        // "LOIN" in capitals matches "Pork loin" and "Pork tenderloin", so matching ignores case
        // and finds the text inside titles. Passing `false` filters from typing alone, without a
        // submit.
        searchView(activity).setQuery("LOIN", false)
        assertEquals(listOf("Pork loin", "Pork tenderloin"), titles(activity))
        // Submitting the field sends ACTION_SEARCH to the searchable KcalActivity, which stays on top.
        val info = app.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"))
        // `newIntent` hands the search to the same instance; the query must be copied into the
        // field and the list narrowed to "Bacon".
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bacon"))
        assertEquals("bacon", searchView(activity).query.toString())
        assertEquals(listOf("Bacon"), titles(activity))
    }
}
