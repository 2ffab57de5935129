/*
 * Tests the recipe lists under Robolectric. These are the favourites and cooked pages on the home
 * screen's second tab, the Categories tab, SearchActivity, CategoryActivity and
 * UserRecipesListActivity. Each test first seeds state: SharedPreferences "numbers" strings made
 * of six-character recipe codes, and reviews written to the Firebase database under
 * `R.string.db`/user-posts/<code>. It then opens screens, clicks rows and checks titles, stored
 * codes, snackbar texts and started intents. Listener counts at posts/user-posts/<code> are
 * compared before and after resumes, sorts, removals and closing, to check that rows keep one
 * rating listener and leave none behind. Banner tests vary the "premium" and "reward" preferences
 * and AdMob's test fill.
 */
package com.seltaria.porkrecipes

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.recipes.R
import app.recipes.Recipe
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A depth-first list of a view and all its descendants, root first, so every match can be
 * filtered. `findViewById` returns only the first match.
 */
private fun allViews(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { allViews(it) }?.toList() ?: emptyList())

@RunWith(RobolectricTestRunner::class)
class RecipeListsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    // A getter returning the root reference of the default database instance.
    private val db get() = FirebaseDatabase.getInstance().reference

    @Before
    fun reset() = resetServices()

    // Replaces the whole "numbers" string of the named preferences file. `commit()` writes at
    // once, so a screen opened next reads the new value.
    private fun prefs(name: String, codes: String) =
        app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("numbers", codes).commit()

    private fun stored(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE).getString("numbers", null)

    /** Puts reviews with these star counts (null: a review without stars) under recipe [code]. */
    private fun reviews(code: String, vararg stars: Long?) =
        db.child(app.getString(R.string.db)).child("user-posts").child(code).setValue(
            stars.withIndex().associate { (i, s) -> "user$i" to (if (s == null) mapOf("body" to "ok") else mapOf("starCount" to s)) })

    /** The text of the newest Snackbar shown. */
    private fun snackbar(activity: Activity): String? {
        // `idleMain` runs before the scan, so a snackbar shown from posted work is already in the
        // view tree.
        idleMain()
        // Takes the last matching text view in traversal order, or null if no snackbar is shown.
        return allViews(activity.window.decorView).filter { it.id == com.google.android.material.R.id.snackbar_text }
            .lastOrNull()?.let { (it as TextView).text.toString() }
    }

    private fun startedRecipe(activity: Activity): Recipe {
        // `nextStartedActivity` removes the intent from the shadow's queue, so each started
        // activity is checked only once.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, next.component!!.className)
        @Suppress("UNCHECKED_CAST")
        return (next.getSerializableExtra("numRecipe") as ArrayList<Recipe>).single()
    }

    private fun selectHomeTab(activity: Activity, i: Int) {
        // In these tests, tab 1 holds the favourites and cooked pages and tab 2 holds Categories.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.select()
        idleMain()
    }

    /** The intent the Categories tab sends for [option] (a card or a main-course row). */
    private fun searchIntent(option: Int): Intent {
        // A new home screen is launched on every call, so the intent returned is the first one
        // that screen started.
        val home = launchApp().get()
        selectHomeTab(home, 2)
        home.findViewById<View>(option).performClick()
        return shadowOf(home).nextStartedActivity
    }

    /** The row at [i], scrolled into view. */
    private fun row(rv: RecyclerView, i: Int): View {
        // Scrolling and then idling lets the list lay the row out; the `!!` fails if position `i`
        // still has no bound holder.
        rv.scrollToPosition(i)
        idleMain()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun titles(rv: RecyclerView, id: Int = R.id.recipeTitle) =
        (0 until rv.adapter!!.itemCount).mapNotNull { row(rv, it).findViewById<TextView>(id)?.text?.toString() }

    /** The category screen as the recipe screen's category chip starts it (extra "num" = meal code). */
    private fun category(num: Int) = Robolectric.buildActivity(CategoryActivity::class.java,
        Intent(app, CategoryActivity::class.java).putExtra("num", num)).setup().get().also { idleMain() }

    /** The author's recipes as the recipe screen's author name starts it. */
    private fun author(uid: String) = Robolectric.buildActivity(UserRecipesListActivity::class.java,
        Intent(app, UserRecipesListActivity::class.java).putExtra("userUid", uid)).setup().get().also { idleMain() }

    private fun sortBy(activity: Activity, position: Int) {
        // Spinner positions select the sort order; `eachSortOrder` checks positions 1 to 4 and
        // other tests use 5.
        activity.findViewById<Spinner>(R.id.spinner).setSelection(position)
        idleMain()
    }

    @Test
    fun favouritesTabListsOpensAndRemovesFavourites() {
        // A signed-in user, so removing a favourite is also written to Favorites/<uid>; the task's
        // result is read at once.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("favourites@example.com", "secret1").result.user!!.uid
        // Codes 1, 2 and 10 in this order give three rows.
        prefs("myfavoritesnew", "000001000002000010")
        reviews("000002", 5, 4)
        val home = launchApp().get()
        selectHomeTab(home, 1)

        // The favourites page has its own TabLayout with the same id as the bottom tabs, so it is
        // searched for inside fragmentContainer.
        val tabs = home.findViewById<View>(R.id.fragmentContainer).findViewById<TabLayout>(R.id.tabs)
        assertEquals("titles", listOf(app.getString(R.string.titlerecipes), app.getString(R.string.titleuserrecipes)),
            (0..1).map { (tabs.getTabAt(it)!!.customView as TextView).text.toString() })

        val list = home.findViewById<RecyclerView>(R.id.list_recipes)
        assertEquals(3, list.adapter!!.itemCount)
        val row = visibleTexts(row(list, 1))
        // Row 1 is recipe 2: its title, the ingredient and step counts, 2 reviews and a mean of (5
        // + 4) / 2 = 4.5.
        assertTrue(row.toString(), row.containsAll(listOf("Pork Chops with Apples",
            app.getString(R.string.ingreds_num_str, "5", "3"), "2", "4.5")))
        assertNotNull(row(list, 1).findViewById<ImageView>(R.id.recipe_image_view).drawable)

        row(list, 1).performClick()
        assertEquals("Pork Chops with Apples", startedRecipe(home).title)

        // Removing 10 from 1, 2, 10 keeps exactly 1 and 2 ("000010" also spans codes 1 and 2).
        row(list, 2).findViewById<View>(R.id.thumbnail_view).performClick()
        idleMain()
        // Only "000010" leaves, both in the preference and under Favorites/<uid>, and the snackbar
        // reports the removal.
        assertEquals("000001000002", stored("myfavoritesnew"))
        assertEquals("000001000002", db.child("Favorites").child(uid).get().result.value)
        assertEquals(app.getString(R.string.removed_str), snackbar(home))

        // Removing row 0 twice drops both remaining codes: the string becomes "" and the
        // empty-state layout with its text appears.
        repeat(2) {
            row(list, 0).findViewById<View>(R.id.thumbnail_view).performClick()
            idleMain()
        }
        assertEquals("", stored("myfavoritesnew"))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.noLayout).visibility)
        assertTrue(visibleTexts(home.window.decorView).contains(app.getString(R.string.textNoFavorites)))
    }

    @Test
    fun madePageListsOpensAndRemovesCookedRecipes() {
        prefs("mymade", "000003000004")
        reviews("000004", 3)
        val home = launchApp().get()
        selectHomeTab(home, 1)
        // The cooked list is page 1 of the view pager on home tab 1.
        home.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1, false)
        idleMain()

        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, list.adapter!!.itemCount)
        val row = visibleTexts(row(list, 1))
        // Recipe 4 has a single 3-star review, so its row shows 1 and 3.
        assertTrue(row.toString(), row.containsAll(listOf("Chicken and Bacon Skewers",
            app.getString(R.string.ingredientsAndSteps, "4", "3"), "1", "3")))
        row(list, 0).performClick()
        assertEquals("Pork and Shrimp Fried Rice", startedRecipe(home).title)

        // Removing row 0, code 3, leaves "000004"; removing again empties the string and shows the
        // no-cooked text.
        row(list, 0).findViewById<View>(R.id.buttonRemove).performClick()
        idleMain()
        assertEquals("000004", stored("mymade"))
        row(list, 0).findViewById<View>(R.id.buttonRemove).performClick()
        idleMain()
        assertEquals("", stored("mymade"))
        assertTrue(visibleTexts(home.window.decorView).contains(app.getString(R.string.fragNoCooked)))
    }

    @Test
    fun removingACookedRecipeKeepsItsNeighbours() {
        // "000001" also spans the codes 10 and 1 in "000010000001"
        prefs("mymade", "000020000010000001")
        val home = launchApp().get()
        selectHomeTab(home, 1)
        home.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1, false)
        idleMain()
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // The row is found by title rather than position. The expected "000020000010" keeps both
        // neighbouring codes whole and drops only the trailing "000001".
        row(list, titles(list, R.id.textTitle).indexOf("Bacon and Egg Breakfast Hash")).findViewById<View>(R.id.buttonRemove).performClick()
        idleMain()
        assertEquals("000020000010", stored("mymade"))
    }

    /** Count and mark shown in [list]'s row [i] (the favourites page's ids by default). */
    private fun rating(list: RecyclerView, i: Int, count: Int = R.id.kol_view, mark: Int = R.id.mark_view) =
        listOf(count, mark).map { row(list, i).findViewById<TextView>(it).text.toString() }

    /** Saves [codes] as [name], shows the favourites tab, resumes twice and leaves: [code]'s listeners are as before. */
    private fun favouritesTabAfterResumes(name: String, codes: String, code: String): Activity {
        prefs(name, codes)
        val controller = launchApp()
        val home = controller.get()
        // The baseline is taken before the list tab is shown, so listeners added by showing it
        // count against the final equality.
        val before = listenersAt("posts/user-posts/$code")
        selectHomeTab(home, 1)
        // Two pause/resume cycles while the page is shown; the later equality requires that none
        // of the listeners they add outlive leaving the page.
        repeat(2) { controller.pause().resume(); idleMain() }
        HomeActivity.tabLayout!!.getTabAt(0)!!.select() // the page tabs share the bottom tabs' id
        idleMain()
        assertEquals(before, listenersAt("posts/user-posts/$code"))
        selectHomeTab(home, 1)
        return home
    }

    @Test
    fun favouritesPageKeepsOneListenerPerRowAcrossResumesAndRemovals() {
        val home = favouritesTabAfterResumes("myfavoritesnew", "000001000002", "000002")
        val list = home.findViewById<RecyclerView>(R.id.list_recipes)
        // Row 0 (code 000001) is removed before both codes get new reviews. The new row 0 must
        // show 000002's single 4-star review as 1 and 4; a listener still writing 000001's 5-star
        // review there would fail this.
        row(list, 0).findViewById<View>(R.id.thumbnail_view).performClick()
        reviews("000001", 5)
        reviews("000002", 4)
        idleMain()
        assertEquals(listOf("1", "4"), rating(list, 0))
    }

    @Test
    fun madePageKeepsOneListenerPerRowAcrossResumesAndRemovals() {
        val home = favouritesTabAfterResumes("mymade", "000003000004", "000004")
        home.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1, false)
        idleMain()
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // The same check on the cooked page: after code 3 is removed, row 0 must show 000004's
        // review, not 000003's.
        row(list, 0).findViewById<View>(R.id.buttonRemove).performClick()
        reviews("000003", 5)
        reviews("000004", 4)
        idleMain()
        assertEquals(listOf("1", "4"), rating(list, 0, R.id.textKol, R.id.textMark))
    }

    @Test
    fun categoryListKeepsOneListenerPerRowAcrossSortsAndNoneOnceLeft() {
        // The cast gives access to `openCategory`, which shows the category grid inside the home
        // screen.
        val home = launchApp().get() as HomeActivity
        val before = listenersAt("posts/user-posts/000011")
        home.openCategory(101)
        idleMain()
        sortBy(home, 5)
        sortBy(home, 4)
        // After two sorts there is exactly one listener more than the baseline, so re-sorting does
        // not stack listeners on recipe 11.
        assertEquals(before + 1, listenersAt("posts/user-posts/000011"))
        reviews("000011", 5)
        idleMain()
        val grid = home.findViewById<View>(R.id.fragmentContainer).findViewById<RecyclerView>(R.id.recyclerView)
        val titles = titles(grid, R.id.titleText)
        // After recipe 11's review is written, its row is the only one whose count is not "0".
        assertEquals(listOf(HomeActivity.recipes.first { it.number == 11 }.title),
            titles.filterIndexed { i, _ -> rating(grid, i, R.id.countText, R.id.ratingText)[0] != "0" })
        // Leaving the grid with back must bring the listener count back to the baseline.
        home.onBackPressed()
        idleMain()
        assertEquals(before, listenersAt("posts/user-posts/000011"))
    }

    @Test
    fun categoriesTabOpensSearchWithItsCode() {
        val home = launchApp().get()
        selectHomeTab(home, 2)
        val page = home.findViewById<View>(R.id.fragmentContainer)
        // Nine click actions: the five search cards, then the four main-course rows found by their
        // text. Each action's "numCategory" extra is collected in that order.
        val clicks = listOf(R.id.search_option_1, R.id.search_option_2, R.id.search_option_3, R.id.search_option_4,
            R.id.search_option_5).map { id -> { page.findViewById<View>(id).performClick() } } +
            listOf(R.string.option_pork, R.string.option_fish, R.string.option_chicken, R.string.option_veggie).map { name ->
                { page.findViewById<ViewGroup>(R.id.main_courses).children.map { it.findViewById<TextView>(R.id.view) }
                    .single { it.text == app.getString(name) }.performClick() } }
        val codes = clicks.map { click ->
            click()
            val next = shadowOf(home).nextStartedActivity
            assertEquals(SearchActivity::class.java.name, next.component!!.className)
            next.getStringExtra("numCategory")
        }
        // Card 1 sends "" and cards 2 to 5 send 100, 102, 103 and 101. The pork, fish, chicken and
        // veggie rows send 0 to 3.
        assertEquals(listOf("", "100", "102", "103", "101", "0", "1", "2", "3"), codes)
    }

    @Test
    fun searchListsFiltersSortsAndOpensRecipes() {
        // Card 2 sends category "100", titled Breakfast, and lists its eight recipes.
        val controller = Robolectric.buildActivity(SearchActivity::class.java, searchIntent(R.id.search_option_2)).setup()
        idleMain()
        val search = controller.get()
        assertEquals("Search in Breakfast", search.findViewById<Toolbar>(R.id.toolbar).title)
        val list = search.findViewById<RecyclerView>(R.id.recipeListFind)
        assertEquals(listOf("Bacon and Egg Breakfast Hash", "Pork and Egg Breakfast Burrito", "Ham and Cheese Omelette",
            "Sausage and Spinach Frittata", "Bacon Pancakes", "Pork and Zucchini Fritters", "Cheese and Bacon Toast",
            "Glazed Ham Steaks"), titles(list))

        sortBy(search, 3)
        assertEquals("Sausage and Spinach Frittata", titles(list).first())

        val bar = search.findViewById<Toolbar>(R.id.searchToolbar)
        val searchView = bar.children.filterIsInstance<SearchView>().single()
        assertTrue(searchView.isShown)
        // Typing into the field's EditText filters without a submit; "CHEESE" in capitals still
        // matches.
        searchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("CHEESE")
        idleMain()
        // Two titles and two ingredient lists hold "cheese" ("cheddar" does not).
        assertEquals(listOf("Sausage and Spinach Frittata", "Pork and Egg Breakfast Burrito", "Ham and Cheese Omelette",
            "Cheese and Bacon Toast"), titles(list))

        // Robolectric's SearchManager has no searchable info, so SearchView cannot send the submit
        // itself: deliver the ACTION_SEARCH intent it sends to this singleTop activity.
        val info = app.packageManager.getActivityInfo(search.componentName, PackageManager.GET_META_DATA)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        assertTrue(info.metaData.containsKey("android.app.searchable"))
        // The component is set, so the intent targets this SearchActivity instance.
        val submitted = Intent(Intent.ACTION_SEARCH).setComponent(search.componentName).putExtra(SearchManager.QUERY, "ham")
        controller.newIntent(submitted)
        idleMain()
        // "Glazed Ham Steaks" was not in the "cheese" result, so the submitted query replaces the
        // typed filter rather than narrowing it.
        assertEquals(listOf("Ham and Cheese Omelette", "Glazed Ham Steaks"), titles(list))

        row(list, 1).performClick()
        assertEquals("Glazed Ham Steaks", startedRecipe(search).title)

        val layout = search.findViewById<ViewGroup>(R.id.mainLayout)
        // With no test fill set, the search screen holds a MAX banner and no AdMob banner.
        assertTrue(layout.children.any { it is MaxAdView } && layout.children.none { it is AdView })

        // Collapsing the search action view finishes the activity.
        bar.collapseActionView()
        assertTrue(search.isFinishing)
    }

    @Test
    fun categoryScreenListsSortsTogglesAndOpensMealRecipes() {
        launchApp()
        // Recipe 11 gets stars 5 and 4; the row for it must show a count of 2 and a mean of 4.5.
        reviews("000011", 5, 4)
        // AdMob answers no fill; the MAX fallback then fills.
        Handler(Looper.getMainLooper()).post { MobileAds.setTestFill(true) }
        val screen = category(101)
        assertEquals("Supper", screen.findViewById<Toolbar>(R.id.toolbar).title)

        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Pork and Vegetable Stir-Fry", "Pork and Bean Stew", "Sausage and Pepper Traybake",
            "Pork Carbonara", "Sweet and Sour Pork", "Pork Wonton Soup", "Pork Fajitas", "Pork and Potato Bake",
            "Chicken and Pork Sausage Casserole"), titles(list, R.id.titleText))
        val texts = visibleTexts(row(list, 1))
        assertTrue(texts.toString(), texts.containsAll(listOf(app.getString(R.string.ingredientsCount, "5", "3"), "2", "4.5")))

        sortBy(screen, 5)
        assertEquals("Sweet and Sour Pork", titles(list, R.id.titleText).first())

        // The favourite button on the sorted first row, Sweet and Sour Pork, adds "000029"; a
        // second click removes it, and each click shows its own snackbar text.
        row(list, 0).findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals("000029", stored("myfavoritesnew"))
        assertEquals(app.getString(R.string.addedToFavorites), snackbar(screen))
        row(list, 0).findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals("", stored("myfavoritesnew"))
        assertEquals(app.getString(R.string.removedFromFavorites), snackbar(screen))

        row(list, 0).performClick()
        assertEquals("Sweet and Sour Pork", startedRecipe(screen).title)

        val max = screen.findViewById<ViewGroup>(R.id.rootLayout).children.single { it is MaxAdView }
        val content = screen.findViewById<View>(R.id.contentLayout).layoutParams as ConstraintLayout.LayoutParams
        // The content's bottom is constrained to the top of the MAX banner, so the list ends above
        // it.
        assertEquals(max.id, content.bottomToTop)

        // The toolbar's only ImageButton is the up button; clicking it finishes the screen.
        screen.findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun authorScreenShowsTheAuthorsRecipes() {
        launchApp()
        // Recipe 56 gets stars 4, 5 and 3: a count of 3 and a mean of 12 / 3 = 4, checked on row
        // 1.
        reviews("000056", 4, 5, 3)
        val photo = File(app.filesDir, "anna.png")
        // A 7 × 5 PNG is written to app storage; its file URI becomes Users/user-anna-01/photoUrl.
        photo.outputStream().use { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        db.child("Users").child("user-anna-01").child("photoUrl").setValue(Uri.fromFile(photo).toString())
        val paths = listOf("posts/user-posts/000041", "posts/user-posts/000056")
        // Baseline listener counts for both of the author's recipes, taken before the screen
        // opens.
        val listeners = paths.map { listenersAt(it) }
        val controller = Robolectric.buildActivity(UserRecipesListActivity::class.java,
            Intent(app, UserRecipesListActivity::class.java).putExtra("userUid", "user-anna-01")).setup()
        idleMain()
        val screen = controller.get()

        assertEquals("Anna Kovac", screen.findViewById<TextView>(R.id.usersRecipeNameTextView).text)
        val list = screen.findViewById<RecyclerView>(R.id.recipesList)
        assertEquals(listOf("Pork Tenderloin with Mustard Sauce", "Crispy Pork Lettuce Wraps"), titles(list, R.id.textTitle))
        val texts = visibleTexts(row(list, 1))
        assertTrue(texts.toString(), texts.containsAll(listOf(app.getString(R.string.ingredients_details_author, "5", "3"), "3", "4")))

        // The author screen's favourite button toggles "000056" in and out of "myfavoritesnew",
        // with its own added and removed snackbar texts.
        row(list, 1).findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals("000056", stored("myfavoritesnew"))
        assertEquals(app.getString(R.string.added_favs), snackbar(screen))
        row(list, 1).findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals("", stored("myfavoritesnew"))
        assertEquals(app.getString(R.string.removed_favs), snackbar(screen))

        row(list, 0).performClick()
        assertEquals("Pork Tenderloin with Mustard Sauce", startedRecipe(screen).title)
        // AdMob and its MAX fallback both answered no fill; the screen stays.
        assertTrue(screen.findViewById<ViewGroup>(R.id.usersRecipesConstraint).children.any { it is MaxAdView })
        assertTrue(!screen.isFinishing)

        val avatar = screen.findViewById<ImageView>(R.id.userImageView)
        // Glide decodes on its own threads; the photo comes centre-cropped to the view (the 48 px
        // placeholder stays if Users/<uid>/photoUrl is not read).
        repeat(50) { if ((avatar.drawable as? BitmapDrawable)?.bitmap?.width != avatar.width) { Thread.sleep(100); idleMain() } }
        assertEquals(avatar.width, (avatar.drawable as BitmapDrawable).bitmap.width)

        // Closed, the screen leaves none of its recipes' rating listeners behind.
        controller.pause().stop().destroy()
        assertEquals(listeners, paths.map { listenersAt(it) })
    }

    @Test
    fun listsFilterByCategoryByMealOrNone() {
        val all = Robolectric.buildActivity(SearchActivity::class.java, searchIntent(R.id.search_option_1)).setup().get()
        idleMain()
        assertEquals("Search", all.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(60 + 1, all.findViewById<RecyclerView>(R.id.recipeListFind).adapter!!.itemCount)

        val home = launchApp().get()
        selectHomeTab(home, 2)
        // The first main-course row is pork, which sends "0" in
        // `categoriesTabOpensSearchWithItsCode`.
        home.findViewById<ViewGroup>(R.id.main_courses).getChildAt(0).findViewById<View>(R.id.view).performClick()
        val pork = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idleMain()
        assertEquals("Search in Pork", pork.findViewById<Toolbar>(R.id.toolbar).title)
        val porkTitles = listOf("Pork Chops with Apples", "Pork and Egg Breakfast Burrito", "Honey Garlic Pork Chops",
            "Ham and Cheese Omelette", "Sweet and Sour Pork", "Pork Schnitzel", "Pork Tenderloin with Mustard Sauce",
            "Pork Cutlets with Mashed Potatoes", "Pork Medallions in Cream Sauce", "Glazed Ham Steaks")
        assertEquals(porkTitles, titles(pork.findViewById(R.id.recipeListFind)))

        // The home screen's category tile shows the same category in the category grid.
        selectHomeTab(home, 0)
        val tile = home.findViewById<RecyclerView>(R.id.recycleView).let { row(it, 3) }
        // Finds the "Pork" label in home row 3, then walks up its parents to the first view with a
        // click listener and clicks that, as a user's tap would.
        allViews(tile).first { it.id == R.id.textCategory && (it as TextView).text == "Pork" }
            .let { text -> generateSequence(text) { it.parent as? View }.first { it.hasOnClickListeners() } }.performClick()
        idleMain()
        val grid = home.findViewById<View>(R.id.fragmentContainer).findViewById<RecyclerView>(R.id.recyclerView)
        // The category grid must list the same ten titles, in the same order, as the pork search.
        assertEquals(porkTitles, titles(grid, R.id.titleText))
    }

    @Test
    fun eachSortOrder() {
        val search = Robolectric.buildActivity(SearchActivity::class.java, searchIntent(R.id.search_option_2)).setup().get()
        idleMain()
        val found = search.findViewById<RecyclerView>(R.id.recipeListFind)
        // Sort positions 1 and 2 on the Breakfast list put different recipes first.
        sortBy(search, 1)
        assertEquals(listOf("Glazed Ham Steaks", "Cheese and Bacon Toast"), titles(found).take(2))
        sortBy(search, 2)
        assertEquals(listOf("Bacon Pancakes", "Bacon and Egg Breakfast Hash", "Cheese and Bacon Toast"), titles(found).take(3))

        reviews("000011", 5, 4)
        reviews("000013", 5)
        // The means are 4.5 over 2 reviews for recipe 11, 5 over 1 for recipe 13, and 3 over 3 for
        // recipe 21.
        reviews("000021", 3, 3, 3)
        val screen = category(101)
        val grid = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val unrated = listOf("Chicken and Pork Sausage Casserole", "Pork Fajitas", "Pork Wonton Soup", "Pork and Potato Bake",
            "Pork and Vegetable Stir-Fry", "Sweet and Sour Pork")
        sortBy(screen, 1)
        assertEquals(listOf("Chicken and Pork Sausage Casserole", "Pork and Potato Bake", "Pork Fajitas"), titles(grid, R.id.titleText).take(3))
        sortBy(screen, 2)
        // Positions 2 and 3 give the three rated recipes in opposite orders. In both, the unrated
        // ones follow in the same fixed order.
        assertEquals(listOf("Pork Carbonara", "Pork and Bean Stew", "Sausage and Pepper Traybake") + unrated, titles(grid, R.id.titleText))
        sortBy(screen, 3)
        assertEquals(listOf("Sausage and Pepper Traybake", "Pork and Bean Stew", "Pork Carbonara") + unrated, titles(grid, R.id.titleText))
        sortBy(screen, 4)
        assertEquals(listOf("Chicken and Pork Sausage Casserole", "Pork Carbonara", "Pork Fajitas"), titles(grid, R.id.titleText).take(3))
    }

    @Test
    fun favouriteCodesAreSixCharacters() {
        // "000002000003" holds "000020" across its two codes: recipe 20 is no favourite.
        prefs("myfavoritesnew", "000002000003")
        launchApp()
        val screen = category(102)
        val grid = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val i = titles(grid, R.id.titleText).indexOf("Stuffed Peppers with Pork and Rice")
        row(grid, i).findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals(app.getString(R.string.addedToFavorites), snackbar(screen))
        // Adding recipe 20 appends "000020". Removing it takes out only that code, although
        // "000020" also appears across the first two codes.
        assertEquals("000002000003000020", stored("myfavoritesnew"))
        row(grid, i).findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals("000002000003", stored("myfavoritesnew"))
    }

    @Test
    fun meanRatingCountsEveryReviewFromStarCount() {
        // 4, 4, 5 -> 4.3; 5, 4 and a review without stars -> 9 / 3 = 3.
        reviews("000041", 4, 4, 5)
        reviews("000056", 5, 4, null)
        prefs("myfavoritesnew", "000041000056")
        val home = launchApp().get()
        selectHomeTab(home, 1)
        val favourites = home.findViewById<RecyclerView>(R.id.list_recipes)
        fun shown(i: Int) = listOf(R.id.kol_view, R.id.mark_view).map { row(favourites, i).findViewById<TextView>(it).text.toString() }
        // The shown mean has one decimal: 13 / 3 is shown as 4.3, and 9 / 3 as 3.
        assertEquals(listOf(listOf("3", "4.3"), listOf("3", "3")), listOf(shown(0), shown(1)))
        // Writing a fourth review updates the open row: count 4 and a mean of 14 / 4 = 3.5.
        reviews("000056", 5, 4, null, 5)
        idleMain()
        assertEquals(listOf("4", "3.5"), shown(1))

        val anna = author("user-anna-01").findViewById<RecyclerView>(R.id.recipesList)
        // The author's list shows the same means as the favourites rows.
        assertEquals(listOf("4.3", "3.5"), (0..1).map { row(anna, it).findViewById<TextView>(R.id.ratingTextView).text.toString() })
    }

    @Test
    fun bannersAreLeftOutWhenAdFreeAndPinTheListWhenAdMobFills() {
        launchApp()
        // Calling the lambda builds all three screens anew, so each call reads the preferences as
        // they are at that moment.
        val screens = { listOf(category(100).findViewById<ViewGroup>(R.id.rootLayout), author("user-olga-03").findViewById(R.id.usersRecipesConstraint),
            Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
                .also { idleMain() }.findViewById(R.id.mainLayout)) }
        fun ads(root: ViewGroup) = root.children.count { it is AdView || it is MaxAdView }

        // A reward time one hour old gives no banner on any screen. One 25 hours old with premium
        // "no_ads_app" also gives none.
        app.getSharedPreferences("reward", Context.MODE_PRIVATE).edit()
            .putString("numbers", (System.currentTimeMillis() - 3_600_000).toString()).commit()
        assertEquals(listOf(0, 0, 0), screens().map { ads(it) })
        app.getSharedPreferences("reward", Context.MODE_PRIVATE).edit()
            .putString("numbers", (System.currentTimeMillis() - 25 * 3_600_000L).toString()).commit()
        prefs("premium", "no_ads_app")
        assertEquals(listOf(0, 0, 0), screens().map { ads(it) })

        prefs("premium", "")
        // With premium cleared and AdMob test fill on, each screen gets an AdView.
        MobileAds.setTestFill(true)
        val (categoryRoot, authorRoot, searchRoot) = screens()
        val pinned = listOf(categoryRoot to R.id.contentLayout, authorRoot to R.id.recipesList).map { (root, content) ->
            val banner = root.children.single { it is AdView }
            (root.findViewById<View>(content).layoutParams as ConstraintLayout.LayoutParams).bottomToTop == banner.id
        }
        assertEquals(listOf(true, true), pinned)
        assertEquals(1, searchRoot.children.count { it is AdView })
    }
}
