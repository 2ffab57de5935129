/*
 * Robolectric tests drive the recipe screen end to end: each one fills the recipe list, opens
 * RecipeActivity with one recipe, and then reads or taps rows of its RecyclerView.
 * RecipeScreenBase holds the shared steps. Its @Before hook resets services and database
 * listeners, openRecipe starts a screen, and the other helpers fetch rows, click views, pop
 * started intents and read back snackbars, preferences, the shopping file and database nodes. In
 * the list, row 0 is the header, then one row per ingredient, then the add-all button, then the
 * footer. For the first recipe's five ingredients, that puts the add-all button at row 6 and the
 * footer at row 7.
 */
package com.seltaria.porkrecipes

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.recipes.R
import app.recipes.RecipeListReader
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the recipe screen as its callers do and reads rows of its list. */
open class RecipeScreenBase {
    /**
     * Robolectric's application, used both to build intents and to read the same shared
     * preferences the app writes.
     */
    val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks FirebaseDatabase.getInstance() again instead of holding a
     * reference taken before reset ran.
     */
    val db get() = FirebaseDatabase.getInstance().reference
    /**
     * A relative path, resolved against the test's working directory. The shopping tests compare
     * this file's text with the JSON they expect the screen to write.
     */
    val shopFile = File("data/data/com.seltaria.porkrecipes/shoplist.json")

    /** Screens of earlier tests keep their database listeners (the app never removes them): drop them too. */
    @Before
    fun reset() {
        resetServices()
        // The field is read by reflection. isAccessible lets get succeed whatever its visibility,
        // and the cast that follows throws if the field does not hold a MutableList.
        val registrations = FirebaseDatabase::class.java.getDeclaredField("registrations")
        registrations.isAccessible = true
        (registrations.get(FirebaseDatabase.getInstance()) as MutableList<*>).clear()
    }

    /**
     * `created` runs after create() but before start and resume, so a caller can hook into the
     * activity before its first data arrives.
     */
    fun openRecipe(i: Int, created: (RecipeActivity) -> Unit = {}): RecipeActivity {
        // RecipeActivity and the moreRecipes checks index into this static list, so it is filled
        // before the activity is built.
        HomeActivity.recipes = RecipeListReader(context).readRecipes()
        // The recipe goes in as a one-element ArrayList under "numRecipe".
        val intent = Intent(context, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(HomeActivity.recipes[i]))
        val controller = Robolectric.buildActivity(RecipeActivity::class.java, intent).create()
        created(controller.get())
        // The remaining lifecycle steps run in order so the list is laid out and visible before
        // any row is read.
        val activity = controller.start().postCreate(null).resume().visible().get()
        idleMain()
        return activity
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no bound holder.
     * Scrolling first brings the row in, and the !! turns a still-missing row into an exception.
     */
    fun row(activity: RecipeActivity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycle)
        list.scrollToPosition(position)
        idleMain()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns performClick's result, and waits on idleMain so the click's effects can be read
     * right after.
     */
    fun click(activity: RecipeActivity, position: Int, id: Int) = row(activity, position).findViewById<View>(id).performClick().also { idleMain() }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /**
     * Walks the whole decor view tree depth first and collects the text of every view with the
     * snackbar text id. last() returns the one met last, and it throws if no snackbar exists.
     */
    fun snackbar(activity: Activity): String {
        idleMain()
        val found = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == com.google.android.material.R.id.snackbar_text) found.add((v as TextView).text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found.last()
    }

    /**
     * Uses a fixed password. A null name gives an account without a display name, which the review
     * rules test relies on. Returns the new account's uid.
     */
    fun signIn(email: String, name: String? = "Ann"): String {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret12")
        auth.currentUser!!.updateProfile(com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName(name).build())
        idleMain()
        return auth.currentUser!!.uid
    }

    /**
     * Returns null when the key was never written. After a toggle removes the last code, the tests
     * expect "" instead.
     */
    fun prefs(name: String): String? = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString("numbers", null)

    /**
     * Robolectric removes the intent from its queue as it returns it, so each call yields the next
     * one, or null once none are left.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * The resource id the shown drawable was inflated from, which the tests compare with
     * R.drawable ids to tell icons apart.
     */
    fun drawableId(view: ImageView) = shadowOf(view.drawable).createdFromResId
}

@RunWith(RobolectricTestRunner::class)
class RecipeScreenTest : RecipeScreenBase() {
    @Test
    fun showsRecipeHeaderIngredientsDirectionsKcalOfferAndMoreRecipes() {
        // The recipe is read separately so the expected texts do not depend on what the activity
        // did to HomeActivity.recipes.
        val recipe = RecipeListReader(context).readRecipes()[0]
        val activity = openRecipe(0)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbarAll)
        assertNotNull(toolbar.navigationIcon)
        assertEquals("Share", toolbar.menu.getItem(0).title.toString())

        val header = row(activity, 0)
        assertEquals(recipe.title, text(header, R.id.textTitle))
        assertNotNull(header.findViewById<ImageView>(R.id.imageRecipe).drawable)
        assertEquals(recipe.kcal, text(header, R.id.textKcal))
        // With no reviews stored, the mean, count and review total all show zero.
        assertEquals("0", text(header, R.id.textMark))
        assertEquals("(0)", text(header, R.id.textKol))
        assertEquals("Reviews: 0", text(header, R.id.textMarks))

        val lines = recipe.ingredients.split("\n")
        // Ingredient line i sits at row i + 1, because the header takes row 0.
        for (i in lines.indices) assertEquals(lines[i], text(row(activity, i + 1), R.id.textIngredient))
        assertEquals("Add all to shopping list", text(row(activity, lines.size + 1), R.id.buttonAll))

        // The footer follows the add-all button, at ingredients + 2.
        val footer = row(activity, lines.size + 2)
        val steps = footer.findViewById<LinearLayout>(R.id.directionsLayout)
        // four steps and the calorie offer after the second
        assertEquals(5, steps.childCount)
        assertEquals("Step 1", text(steps.getChildAt(0), R.id.numberTextView))
        assertEquals("Fry the bacon until crisp and set aside.", text(steps.getChildAt(0), R.id.stepInfoTextView))
        // Child 2, right after the second step, is the calorie offer, which is why the fourth step
        // lands at child 4.
        assertNotNull(steps.getChildAt(2).findViewById<View>(R.id.buttonKcal))
        assertEquals("Step 4", text(steps.getChildAt(4), R.id.numberTextView))

        val more = footer.findViewById<LinearLayout>(R.id.moreLayout)
        assertEquals(2, more.childCount)
        for (i in 0..1) {
            // Each footer card shows two recipes: card i takes moreRecipes[i] and moreRecipes[i +
            // 2], so the two cards use four entries.
            assertEquals(HomeActivity.recipes[activity.moreRecipes[i]].title, text(more.getChildAt(i), R.id.textTitle))
            assertEquals(HomeActivity.recipes[activity.moreRecipes[i + 2]].title, text(more.getChildAt(i), R.id.textTitle2))
        }
    }

    @Test
    fun favouriteAndMadeTogglesStoreCodesChangeLooksAndTell() {
        val uid = signIn("fav-toggle@example.com")
        val activity = openRecipe(0)
        click(activity, 0, R.id.buttonFavor)
        // The first recipe's code is 000001. The same code goes to local preferences and to
        // Favorites/<uid> in the database.
        assertEquals("000001", prefs("myfavoritesnew"))
        assertEquals("000001", db.child("Favorites/$uid").get().result.value)
        assertEquals(R.drawable.ic_action_bookmarked, drawableId(row(activity, 0).findViewById(R.id.buttonFavor)))
        assertEquals(context.getString(R.string.recipetowishlist), snackbar(activity))
        click(activity, 0, R.id.buttonFavor)
        // Removing the only code leaves an empty string, not a missing value.
        assertEquals("", prefs("myfavoritesnew"))
        assertEquals("", db.child("Favorites/$uid").get().result.value)
        assertEquals(R.drawable.ic_wishlist, drawableId(row(activity, 0).findViewById(R.id.buttonFavor)))
        assertEquals(context.getString(R.string.recipefromwishlist), snackbar(activity))

        click(activity, 0, R.id.textMade)
        assertEquals("000001", prefs("mymade"))
        assertEquals(ContextCompat.getColor(context, R.color.recipe_text_chooser), row(activity, 0).findViewById<TextView>(R.id.textMade).currentTextColor)
        assertEquals("Marked as made", snackbar(activity))
        click(activity, 0, R.id.textMade)
        assertEquals("", prefs("mymade"))
        assertEquals(ContextCompat.getColor(context, R.color.white), row(activity, 0).findViewById<TextView>(R.id.textMade).currentTextColor)
        assertEquals("Removed from made", snackbar(activity))
    }

    @Test
    fun favouriteCodesAreSixCharacterSlicesFromPrefsOrTheAccount() {
        // The list holds three codes: 000012, 000002 and 000003. The second recipe's code is
        // 000002, so its bookmark shows as set, and a tap removes only that slice.
        context.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "000012000002000003").commit()
        val activity = openRecipe(1)
        assertEquals(R.drawable.ic_action_bookmarked, drawableId(row(activity, 0).findViewById(R.id.buttonFavor)))
        click(activity, 0, R.id.buttonFavor)
        assertEquals("000012000003", prefs("myfavoritesnew"))
        // codes are read in six-character slices: "000020" straddling "100002000031" is no favourite
        context.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "100002000031").commit()
        // The twentieth recipe is tested against this list.
        assertEquals(R.drawable.ic_wishlist, drawableId(row(openRecipe(19), 0).findViewById(R.id.buttonFavor)))
        // signed in, the account's list wins over the local one
        val uid = signIn("fav-remote@example.com")
        // Local preferences still hold 100002000031, which has no 000002 slice. A set bookmark can
        // therefore come only from this account list, and the tap then removes 000002 from it,
        // leaving 000005.
        db.child("Favorites/$uid").setValue("000005000002")
        val second = openRecipe(1)
        assertEquals(R.drawable.ic_action_bookmarked, drawableId(row(second, 0).findViewById(R.id.buttonFavor)))
        click(second, 0, R.id.buttonFavor)
        assertEquals("000005", db.child("Favorites/$uid").get().result.value)
    }

    @Test
    fun calendarEventAndReminderAskPermissionThenInsertTheirOwnEntries() {
        val activity = openRecipe(0)
        val title = HomeActivity.recipes[0].title
        click(activity, 0, R.id.textCalendar)
        // Without the calendar permission the tap only requests it. Robolectric records the
        // request and also queues it as a started REQUEST_PERMISSIONS intent.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked.requestedPermissions[0])
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(activity)!!.action)
        // The plan button in the footer (row 7) asks for the same permission. Its different
        // request code is what lets the result handler tell a reminder from a cooking event.
        click(activity, 7, R.id.buttonPlanFooter)
        val askedReminder = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestCode != askedReminder.requestCode)
        // Drops the reminder's queued permission intent so the next pop returns the calendar
        // insert.
        nextStarted(activity)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // The results are delivered in reverse order, reminder first, to show that each request
        // code leads to its own kind of entry.
        activity.onRequestPermissionsResult(askedReminder.requestCode, askedReminder.requestedPermissions, granted)
        val reminder = nextStarted(activity)!!
        assertEquals(Intent.ACTION_INSERT, reminder.action)
        assertEquals("vnd.android.cursor.item/event", reminder.type)
        assertEquals("Buy ingredients for \"$title \"", reminder.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Plan to cook the recipe \"$title \"", reminder.getStringExtra(CalendarContract.Events.DESCRIPTION))
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted)
        val event = nextStarted(activity)!!
        assertEquals("Cook \"$title \"", event.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Cook the recipe \"$title \"", event.getStringExtra(CalendarContract.Events.DESCRIPTION))
        // once granted, a tap inserts at once
        click(activity, 0, R.id.textCalendar)
        assertEquals("Cook \"$title \"", nextStarted(activity)!!.getStringExtra(CalendarContract.Events.TITLE))
    }

    @Test
    fun tappingIngredientsAndAddAllFillAndEmptyTheShoppingList() {
        val uid = signIn("shop-toggle@example.com")
        val activity = openRecipe(0)
        // Row 3 is the third ingredient. Tapping it adds that line under the recipe's code group
        // in the file, and the file's text is mirrored to IngredientsNew/<uid>.
        row(activity, 3).performClick()
        idleMain()
        assertEquals("{\"IngredientsNew\":[{\"000001\":[{\"0\":\"1 onion, chopped\"}]}]}", shopFile.readText())
        assertEquals(shopFile.readText(), db.child("IngredientsNew/$uid").get().result.value)
        assertEquals(R.drawable.ic_myshopping, drawableId(row(activity, 3).findViewById(R.id.imageCart)))
        assertEquals("Added to shopping list", snackbar(activity))

        // Add-all puts all five lines in the group and flips the button's label.
        click(activity, 6, R.id.buttonAll)
        assertEquals(5, org.json.JSONObject(shopFile.readText()).getJSONArray("IngredientsNew").getJSONObject(0).getJSONArray("000001").length())
        assertEquals("Remove all from shopping list", text(row(activity, 6), R.id.buttonAll))
        assertEquals(R.drawable.ic_myshopping, drawableId(row(activity, 1).findViewById(R.id.imageCart)))

        // Tapping a listed ingredient removes only that line, leaving 4 of 5. The button goes back
        // to "Add all" as soon as any line is missing.
        row(activity, 3).performClick()
        idleMain()
        assertEquals("Removed from shopping list", snackbar(activity))
        assertEquals("Add all to shopping list", text(row(activity, 6), R.id.buttonAll))
        assertEquals(R.drawable.ic_shopping, drawableId(row(activity, 3).findViewById(R.id.imageCart)))
        assertEquals(4, org.json.JSONObject(shopFile.readText()).getJSONArray("IngredientsNew").getJSONObject(0).getJSONArray("000001").length())

        // The first tap adds all five lines again. The second removes them all and drops the group
        // entirely, which leaves an empty array.
        click(activity, 6, R.id.buttonAll)
        click(activity, 6, R.id.buttonAll)
        assertEquals("{\"IngredientsNew\":[]}", shopFile.readText())
        assertEquals(shopFile.readText(), db.child("IngredientsNew/$uid").get().result.value)
        assertEquals(R.drawable.ic_shopping, drawableId(row(activity, 1).findViewById(R.id.imageCart)))
    }

    @Test
    fun onOpenTheAccountsShoppingListWinsElseTheLocalOneIsUploaded() {
        val local = "{\"IngredientsNew\":[{\"000001\":[{\"0\":\"4 eggs\"}]}]}"
        shopFile.writeText(local)
        val uid = signIn("shop-upload@example.com")
        // The account has no list yet, so opening the screen uploads the local file unchanged.
        openRecipe(0)
        assertEquals(local, db.child("IngredientsNew/$uid").get().result.value)

        val remote = "{\"IngredientsNew\":[{\"000001\":[{\"0\":\"Salt and pepper\"}]}]}"
        db.child("IngredientsNew/$uid").setValue(remote)
        // Now the account holds a list, so on opening it overwrites the local file. The cart icons
        // then follow the account's entries: row 5 is marked and row 4 is not.
        val activity = openRecipe(0)
        assertEquals(remote, shopFile.readText())
        assertEquals(R.drawable.ic_myshopping, drawableId(row(activity, 5).findViewById(R.id.imageCart)))
        assertEquals(R.drawable.ic_shopping, drawableId(row(activity, 4).findViewById(R.id.imageCart)))
    }

    @Test
    fun afterTheAccountsListReplacesTheLocalOneATapAddsAGroupAndKeepsTheOthers() {
        // This local group is lost once the account's list replaces the file, so after the tap
        // only the account's group and the new one remain.
        shopFile.writeText("{\"IngredientsNew\":[{\"000051\":[{\"4\":\"1 tsp thyme\"}]}]}")
        val uid = signIn("shop-keep@example.com")
        db.child("IngredientsNew/$uid").setValue("{\"IngredientsNew\":[{\"000013\":[{\"0\":\"8 pork sausages\"}]}]}")
        // Index 50 is the recipe with code 000051. Tapping its first ingredient starts a fresh
        // 000051 group holding just that line.
        val activity = openRecipe(50)
        row(activity, 1).performClick()
        idleMain()
        assertEquals("{\"IngredientsNew\":[{\"000013\":[{\"0\":\"8 pork sausages\"}]},{\"000051\":[{\"0\":\"600 g pork tenderloin, sliced\"}]}]}",
            shopFile.readText())
    }

    @Test
    fun authorNameAndPhotoShowAndTheNameOpensTheAuthorsRecipes() {
        val photo = File(context.cacheDir, "marco.png")
        // Copies a drawable resource, found through a relative path, into the cache so the photo
        // URL points at a real image.
        photo.writeBytes(File("../../src/main/res/drawable/porksign.png").readBytes())
        db.child("Users/user-marco-07/photoUrl").setValue(android.net.Uri.fromFile(photo).toString())
        // Recipe index 23 names the author whose photoUrl was set above.
        val activity = openRecipe(23)
        var header = row(activity, 0)
        // Glide loads the photo off the main thread
        fun loaded() = header.findViewById<ImageView>(R.id.photoUser).drawable?.let { shadowOf(it).createdFromResId != R.drawable.noface } == true
        // Polls up to 51 times, 100 ms apart. The row is fetched again each time because its
        // holder can be rebound while the image arrives.
        for (i in 0..50) { if (loaded()) break; Thread.sleep(100); header = row(activity, 0) }
        assertTrue(loaded())
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.authorLayout).visibility)
        assertEquals("Marco Ricci", text(header, R.id.nameUser))
        click(activity, 0, R.id.nameUser)
        val userRecipes = nextStarted(activity)!!
        assertEquals(UserRecipesListActivity::class.java.name, userRecipes.component!!.className)
        assertEquals("user-marco-07", userRecipes.getStringExtra("userUid"))
        // The first recipe has no author, so the whole author block is gone.
        assertEquals(View.GONE, row(openRecipe(0), 0).findViewById<View>(R.id.authorLayout).visibility)
    }

    @Test
    fun categoryChipShowsTheMealAndOpensItsCategory() {
        val activity = openRecipe(0)
        val chip = row(activity, 0).findViewById<View>(R.id.categoryLayout)
        assertEquals(View.VISIBLE, chip.visibility)
        assertEquals("Breakfast", text(chip, R.id.nameCategory))
        assertNotNull(chip.findViewById<ImageView>(R.id.imageCategory).drawable)
        click(activity, 0, R.id.categoryLayout)
        val category = nextStarted(activity)!!
        assertEquals(CategoryActivity::class.java.name, category.component!!.className)
        // The default of -1 makes the check fail if the extra is missing.
        assertEquals(100, category.getIntExtra("num", -1))
        // a recipe without a meal shows no chip
        assertEquals(View.GONE, row(openRecipe(23), 0).findViewById<View>(R.id.categoryLayout).visibility)
    }

    @Test
    fun kcalOfferOpensCalculatorAndUpButtonScrollsToTop() {
        val activity = openRecipe(0)
        val footer = row(activity, 7)
        // Child 2 of the directions is the calorie offer, as in the first test.
        footer.findViewById<LinearLayout>(R.id.directionsLayout).getChildAt(2).findViewById<View>(R.id.buttonKcal).performClick()
        assertEquals(KcalActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        footer.findViewById<View>(R.id.buttonUp).performClick()
        idleMain()
        // The up button in the footer scrolls the list back to its first row.
        assertEquals(0, activity.layoutManager.findFirstVisibleItemPosition())
    }

    @Test
    fun moreRecipesShowRatingsAndHeartsAndOpenInPlace() {
        val catalogue = RecipeListReader(context).readRecipes()
        for (r in catalogue) {
            // The recipe number formatted to six digits, so 1 becomes 000001, the same form as
            // favourite codes.
            val num = "%06d".format(r.number)
            db.child("posts/short-user-posts/$num/a").setValue(mapOf("starCount" to 5))
            // Every recipe gets one 5-star and one 4-star rating, so whichever recipes the cards
            // pick, each shows a count of 2 and a mean of 4.5.
            db.child("posts/short-user-posts/$num/b").setValue(mapOf("starCount" to 4))
        }
        // the ratings arrive after the screen is built: the footer (row 7) is redrawn with them
        val redrawn = ArrayList<Int>()
        // The observer is registered in `created`, before start, so a change notice for the footer
        // that arrives during start-up is not missed.
        val activity = openRecipe(0) {
            it.findViewById<RecyclerView>(R.id.recycle).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { redrawn.add(positionStart) }
            })
        }
        assertTrue(redrawn.contains(7))
        val card = row(activity, 7).findViewById<LinearLayout>(R.id.moreLayout).getChildAt(0)
        assertEquals("2", text(card, R.id.textKol))
        assertEquals("4.5", text(card, R.id.textMark))
        assertEquals("4.5", text(card, R.id.textMark2))
        val first = HomeActivity.recipes[activity.moreRecipes[0]]
        card.findViewById<View>(R.id.buttonFavor).performClick()
        // Preferences start empty here, so after the tap they hold only the card recipe's code.
        assertEquals("%06d".format(first.number), prefs("myfavoritesnew"))
        assertEquals(R.drawable.ic_action_bookmarked, drawableId(card.findViewById(R.id.buttonFavor)))
        assertEquals(context.getString(R.string.recipetowishlist), snackbar(activity))

        // Tapping the card reloads the same activity with that recipe: new header, new
        // ingredients, and a bookmark that reflects the favourite just made.
        card.findViewById<View>(R.id.cardRecipe).performClick()
        idleMain()
        assertEquals(first.title, text(row(activity, 0), R.id.textTitle))
        assertEquals(first.ingredients.split("\n")[0], text(row(activity, 1), R.id.textIngredient))
        assertEquals(R.drawable.ic_action_bookmarked, drawableId(row(activity, 0).findViewById(R.id.buttonFavor)))
    }

    @Test
    fun aMoreRecipesCardLeavesTheFormerRecipesReviewsBehind() {
        val activity = openRecipe(0)
        // Points the first card at the second recipe (code 000002).
        activity.moreRecipes[0] = 1
        row(activity, 7).findViewById<LinearLayout>(R.id.moreLayout).getChildAt(0).findViewById<View>(R.id.cardRecipe).performClick()
        idleMain()
        // A review is posted for the recipe that was left. The new header must not count it, and
        // no mean must be written under the new recipe's marks.
        db.child("posts/user-posts/000001/u1").setValue(app.recipes.ReviewData("u1", "Cook", "Great dish", 5, "", 1L).toMap())
        idleMain()
        assertEquals("Reviews: 0", text(row(activity, 0), R.id.textMarks))
        assertNull(db.child("posts/marks/000002").get().result.value)
    }

    @Test
    fun snackbarsShowOnTheRecipeScreenThatIsBackInFront() {
        HomeActivity.recipes = RecipeListReader(context).readRecipes()
        // setup() runs the whole lifecycle up to visible, like the end of openRecipe.
        fun screen(i: Int) = Robolectric.buildActivity(RecipeActivity::class.java,
            Intent(context, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(HomeActivity.recipes[i]))).setup()
        val first = screen(0)
        first.pause()
        // A second screen is opened and destroyed while the first is paused. The first is then
        // resumed, and its snackbar must still appear on the first screen.
        screen(1).pause().stop().destroy()
        first.resume()
        idleMain()
        row(first.get(), 3).performClick()
        assertEquals("Added to shopping list", snackbar(first.get()))
    }

    @Test
    fun shareBuildsTheRecipeLinkAndOpensAChooser() {
        val activity = openRecipe(0)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbarAll)
        // Runs the toolbar's first menu item, which is Share.
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
        idleMain()
        val chooser = nextStarted(activity)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is a URI whose query holds the page link, the title, the first three
        // ingredient lines joined by newlines, and the image link.
        val link = android.net.Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("https://recipes.example/recipe000001.html", link.getQueryParameter("link"))
        assertEquals("Bacon and Egg Breakfast Hash", link.getQueryParameter("st"))
        assertEquals("150 g bacon, chopped\n3 potatoes, diced\n1 onion, chopped", link.getQueryParameter("sd"))
        assertEquals("https://recipes.example/site/jpg/images/img000001.jpg", link.getQueryParameter("si"))
    }

    @Test
    fun adsPinABannerUnderTheListAndBackLeaves() {
        val unfilled = openRecipe(0)
        val root = unfilled.findViewById<ConstraintLayout>(R.id.rootRuler)
        // Without a test fill only maxAdView is placed: it is added to the root and pinned to the
        // root's bottom, and adView stays null.
        val max = RecipeActivity.maxAdView!!
        assertEquals(root, max.parent)
        assertEquals(R.id.rootRuler, (max.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom)
        assertNull(RecipeActivity.adView)
        unfilled.onBackPressed()
        assertTrue(unfilled.isFinishing)

        // With a test fill, adView is set and the list is constrained to end above the banner.
        MobileAds.setTestFill(true)
        val filled = openRecipe(0)
        val banner = RecipeActivity.adView!!
        val list = filled.findViewById<RecyclerView>(R.id.recycle)
        assertEquals(banner.id, (list.layoutParams as ConstraintLayout.LayoutParams).bottomToTop)
        filled.onBackPressed()
        assertTrue(filled.isFinishing)
    }
}
