/*
 * Launching the app must open HomeActivity on an ArrayStore application, with five tabs and the
 * title of `HomeActivity.recipes[50]` shown somewhere on screen.
 */
package com.seltaria.porkrecipes

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    @Before
    fun reset() = resetServices()

    @Test
    fun launcherShowsRecipeOfTheDayAndFiveTabs() {
        val activity = launchApp().get()
        assertTrue(activity is HomeActivity)
        assertTrue(activity.application is ArrayStore)

        // The expected title comes from position 50 in the shared recipes list, so reordering that
        // list changes which recipe this test expects.
        val recipeOfTheDay = HomeActivity.recipes[50].title
        assertEquals("Pork Medallions in Cream Sauce", recipeOfTheDay)
        assertTrue(visibleTexts(activity.window.decorView).contains(recipeOfTheDay))

        val tabs = activity.findViewById<TabLayout>(app.recipes.R.id.tabs)
        assertEquals(5, tabs.tabCount)
    }
}
