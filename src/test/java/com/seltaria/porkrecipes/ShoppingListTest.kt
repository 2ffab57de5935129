/*
 * Robolectric tests of the shopping list tab in HomeActivity. Each test writes shoplist.json
 * through writeList before openShopTab opens tab 3, because the tests expect the tab to show that
 * file as soon as it opens. The tests then click rows and buttons and check the visible texts, the
 * check icons, the file and the snackbar. When a test creates a FirebaseAuth user, it also checks
 * the database node IngredientsNew/<uid>. The h1000dp qualifier gives a 1000dp-tall screen for the
 * list.
 */
package com.seltaria.porkrecipes

import android.view.View
import android.graphics.drawable.BitmapDrawable
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import app.recipes.R
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ShoppingListTest {
    /**
     * This is a relative path, so it resolves against the working directory of the test run; the
     * tests expect the app to read and write the list here.
     */
    private val shopFile = File("data/data/com.seltaria.porkrecipes/shoplist.json")
    /**
     * Set by openShopTab, or directly in the resume test; shows() and snackbarText() read it, so
     * call them only after the app is launched.
     */
    private lateinit var home: HomeActivity

    @Before
    fun reset() = resetServices()

    /** shoplist.json as the recipe screen writes it: {"IngredientsNew":[{"<6-digit no>":[{"0":..},{"1":..}]}]} */
    private fun listJson(vararg groups: Pair<Int, List<String>>): String {
        val array = JSONArray()
        // Example: 1 to listOf("150 g bacon", "4 eggs") gives {"000001":[{"0":"150 g
        // bacon"},{"1":"4 eggs"}]}, and no groups gives {"IngredientsNew":[]}.
        for ((number, items) in groups) {
            val rows = JSONArray()
            items.forEachIndexed { j, item -> rows.put(JSONObject().put("$j", item)) }
            array.put(JSONObject().put("%06d".format(number), rows))
        }
        // Tests compare this string for exact equality with the file and the database value, so
        // the app must write the same compact form.
        return JSONObject().put("IngredientsNew", array).toString()
    }

    private fun writeList(vararg groups: Pair<Int, List<String>>) {
        // The directory may not exist before the first write; the path has folders, so parentFile
        // is not null.
        shopFile.parentFile!!.mkdirs()
        shopFile.writeText(listJson(*groups))
    }

    private fun openShopTab(): View {
        home = launchApp().get() as HomeActivity
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        idleMain()
        // single() fails if the tab made no ShoppingListFragment or more than one.
        return home.supportFragmentManager.fragments.filterIsInstance<ShoppingListFragment>().single().requireView()
    }

    private fun texts(tab: View) = visibleTexts(tab.findViewById<ExpandableListView>(R.id.shoppingList))

    /** The list row (group header or ingredient) that shows this text. */
    private fun row(tab: View, text: String): View {
        val list = tab.findViewById<ExpandableListView>(R.id.shoppingList)
        // Only the list's current child views are searched; first() throws if no row shows the
        // text, and with duplicate texts the first row wins.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in visibleTexts(it) }
    }

    private fun shows(image: ImageView, drawable: Int) =
        image.drawable.constantState == home.getDrawable(drawable)!!.constantState

    private fun snackbarText(): String? =
        home.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun tabShowsOneGroupPerRecipeWithItsIngredients() {
        writeList(1 to listOf("150 g bacon", "4 eggs"), 2 to listOf("4 pork chops"))
        val tab = openShopTab()
        // Group "000001" is titled recipes[0] and "000002" recipes[1], so the six-digit numbers
        // are one-based.
        assertEquals(
            listOf(HomeActivity.recipes[0].title, "150 g bacon", "4 eggs", HomeActivity.recipes[1].title, "4 pork chops"),
            texts(tab)
        )
        assertEquals(View.INVISIBLE, tab.findViewById<View>(R.id.noLayout).visibility)
        // The photo comes from the network, which fails here: the placeholder shows.
        val photo = row(tab, HomeActivity.recipes[0].title).findViewById<ImageView>(R.id.recipeImage).drawable
        // Reads the private mBitmap field by reflection and checks with === that it is the very
        // bitmap of the porksign resource.
        val bitmap = photo.javaClass.getDeclaredField("mBitmap").apply { isAccessible = true }.get(photo)
        assertTrue(bitmap === (home.getDrawable(R.drawable.porksign) as BitmapDrawable).bitmap)
    }

    @Test
    fun missingListFileShowsEmptyState() {
        val tab = openShopTab()
        assertTrue(visibleTexts(tab).single().startsWith("Your shopping list is empty."))
        // Opening the tab with no file leaves a file behind.
        assertTrue(shopFile.exists())
    }

    @Test
    fun checkingAnIngredientChangesItsIconAndShowsDelete() {
        writeList(1 to listOf("150 g bacon", "4 eggs"))
        val tab = openShopTab()
        val bacon = row(tab, "150 g bacon")
        val icon = bacon.findViewById<ImageView>(R.id.checkImage)
        val delete = tab.findViewById<View>(R.id.butDel)
        assertEquals(View.INVISIBLE, delete.visibility)
        // Clicking checkLayout toggles the item; the delete button is visible only while at least
        // one item is checked.
        bacon.findViewById<View>(R.id.checkLayout).performClick()
        assertTrue(shows(icon, R.drawable.checkbox_checked))
        assertEquals(View.VISIBLE, delete.visibility)
        bacon.findViewById<View>(R.id.checkLayout).performClick()
        assertTrue(shows(icon, R.drawable.checkbox_unchecked))
        assertEquals(View.INVISIBLE, delete.visibility)
    }

    @Test
    fun deleteCheckedRewritesFileAndDatabase() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("shop-del@example.com", "secret1")
        idleMain()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        writeList(1 to listOf("150 g bacon", "4 eggs", "1 onion"), 2 to listOf("4 pork chops"))
        val tab = openShopTab()
        // A click on the whole item row also checks it.
        row(tab, "4 eggs").performClick()
        row(tab, "4 pork chops").performClick()
        tab.findViewById<View>(R.id.butDel).performClick()
        idleMain()
        // Group 1 keeps bacon and onion, renumbered "0" and "1"; group 2 lost its only item and is
        // dropped.
        val expected = listJson(1 to listOf("150 g bacon", "1 onion"))
        assertEquals(expected, shopFile.readText())
        assertEquals("Shopping list saved", snackbarText())
        var remote: Any? = null
        // get() answers asynchronously, so idleMain must run before remote is read.
        FirebaseDatabase.getInstance().reference.child("IngredientsNew").child(uid).get()
            .addOnSuccessListener { remote = it.value }
        idleMain()
        assertEquals(expected, remote)
        assertEquals(listOf(HomeActivity.recipes[0].title, "150 g bacon", "1 onion"), texts(tab))
    }

    @Test
    fun deleteGroupButtonRemovesTheRecipe() {
        writeList(1 to listOf("150 g bacon"), 2 to listOf("4 pork chops"))
        val tab = openShopTab()
        // The header's deleteGroup button removes that recipe and all of its items from the file.
        row(tab, HomeActivity.recipes[0].title).findViewById<View>(R.id.deleteGroup).performClick()
        idleMain()
        assertEquals(listJson(2 to listOf("4 pork chops")), shopFile.readText())
        assertEquals("Shopping list saved", snackbarText())
        assertEquals(listOf(HomeActivity.recipes[1].title, "4 pork chops"), texts(tab))
        row(tab, HomeActivity.recipes[1].title).findViewById<View>(R.id.deleteGroup).performClick()
        // Removing the last group shows the empty state at once, with no idleMain.
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.noLayout).visibility)
    }

    @Test
    fun groupHeaderOpensItsRecipe() {
        writeList(1 to listOf("150 g bacon"), 2 to listOf("4 pork chops"))
        val tab = openShopTab()
        row(tab, HomeActivity.recipes[1].title).performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val recipe = (started.getSerializableExtra("numRecipe") as ArrayList<app.recipes.Recipe>).single()
        assertEquals(HomeActivity.recipes[1].title, recipe.title)
    }

    @Test
    fun signedInListIsUploadedThenRemoteListWins() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("shop-sync@example.com", "secret1")
        idleMain()
        val remote = FirebaseDatabase.getInstance().reference.child("IngredientsNew")
            .child(FirebaseAuth.getInstance().currentUser!!.uid)
        writeList(1 to listOf("150 g bacon"))
        val tab = openShopTab()
        var stored: Any? = null
        // First phase: opening the tab while signed in uploads the local list unchanged.
        remote.get().addOnSuccessListener { stored = it.value }
        idleMain()
        assertEquals(listJson(1 to listOf("150 g bacon")), stored)

        val other = listJson(2 to listOf("4 pork chops", "2 apples"))
        // Second phase: a remote change replaces both the file and the rows shown.
        remote.setValue(other)
        idleMain()
        assertEquals(other, shopFile.readText())
        assertEquals(listOf(HomeActivity.recipes[1].title, "4 pork chops", "2 apples"), texts(tab))
    }

    @Test
    fun resumedTabKeepsOneListenerSoChecksOutliveADeletedGroup() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("shop-resume@example.com", "secret1")
        idleMain()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        writeList(1 to listOf("150 g bacon"), 2 to listOf("4 pork chops"))
        val controller = launchApp()
        home = controller.get() as HomeActivity
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        idleMain()
        // Each pause and resume must not add a database listener; exactly one may remain at the
        // user's node.
        repeat(2) { controller.pause().resume(); idleMain() }
        assertEquals(1, listenersAt("IngredientsNew/$uid"))
        val tab = home.supportFragmentManager.fragments.filterIsInstance<ShoppingListFragment>().single().requireView()
        row(tab, "150 g bacon").performClick()
        row(tab, HomeActivity.recipes[1].title).findViewById<View>(R.id.deleteGroup).performClick()
        idleMain()
        // The row is looked up again after the delete, and the check on bacon must survive the
        // rebuild that follows.
        assertTrue(shows(row(tab, "150 g bacon").findViewById(R.id.checkImage), R.drawable.checkbox_checked))
    }

    @Test
    fun deletingEveryCheckedItemShowsTheEmptyList() {
        writeList(2 to listOf("c", "e"))
        val tab = openShopTab()
        for (item in listOf("c", "e")) row(tab, item).performClick()
        tab.findViewById<View>(R.id.butDel).performClick()
        // Deleting both items drops group "000002", leaving {"IngredientsNew":[]}.
        assertEquals(listJson(), shopFile.readText())
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.noLayout).visibility)
    }
}
