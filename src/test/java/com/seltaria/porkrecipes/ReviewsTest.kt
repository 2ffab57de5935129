/*
 * Robolectric tests cover the recipe screen's reviews: the mean and count in the header, the short
 * list of good reviews, the full list in FeedbacksActivity, and writing a review in
 * WriteReviewActivity. They seed reviews directly under posts/user-posts/<code>/<uid> with
 * putReview, then open screens through RecipeScreenBase or through the intents those screens
 * start. Each test checks what the screens show against what is stored in the database.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.recipes.R
import app.recipes.ReviewData
import com.google.android.material.tabs.TabLayout
import com.hedgehog.ratingbar.RatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviewsTest : RecipeScreenBase() {
    /**
     * Stores a review map under the recipe code and uid. The fixed date keeps stored maps
     * comparable, and the author defaults to "Cook " plus the uid.
     */
    private fun putReview(num: String, uid: String, stars: Int, body: String, author: String = "Cook $uid") =
        db.child("posts/user-posts/$num/$uid").setValue(ReviewData(uid, author, body, stars, "", 1700000000000L).toMap())

    /**
     * Children without a name view, such as the blank item, are skipped. Sorting makes the result
     * independent of display order, and the cast throws if the layout is not a LinearLayout.
     */
    private fun names(layout: View) = (0 until (layout as LinearLayout).childCount)
        .mapNotNull { layout.getChildAt(it).findViewById<android.widget.TextView>(R.id.nameTextView)?.text?.toString() }.sorted()

    /**
     * Builds whichever activity class the intent names, using reflection, so any intent a screen
     * started can be opened and checked.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent)
        .setup().get().also { idleMain() }

    /**
     * The first item of the writer's toolbar menu submits the review.
     */
    private fun submit(writer: android.app.Activity) {
        val toolbar = writer.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
        idleMain()
    }

    @Test
    fun headerShowsMeanCountAndTwoGoodReviewsAndReadAllListsEveryReview() {
        putReview("000001", "u1", 5, "Great dish")
        putReview("000001", "u2", 4, "Tasty")
        putReview("000001", "u3", 3, "Okay, a bit dry")
        putReview("000001", "u4", 5, "ok")
        val activity = openRecipe(0)
        val header = row(activity, 0)
        // The four ratings are 5, 4, 3 and 5: a sum of 17 over 4 reviews gives 4.25, shown with
        // one decimal.
        assertEquals("4.3", text(header, R.id.textMark))
        assertEquals("(4)", text(header, R.id.textKol))
        assertEquals("Reviews: 4", text(header, R.id.textMarks))
        // only 4-5 stars with a body of at least three characters
        assertEquals(listOf("Cook u1", "Cook u2"), names(header.findViewById(R.id.reviewsLayout)))
        // The screen stores the mean as a string and the count as a Long under posts/marks/<code>.
        assertEquals(mapOf("mark" to "4.3", "quantity" to 4L), db.child("posts/marks/000001").get().result.value)

        click(activity, 0, R.id.buttonReadAll)
        val all = nextStarted(activity)!!
        assertEquals("000001", all.getStringExtra("numRecipe"))
        assertEquals("Bacon and Egg Breakfast Hash", all.getStringExtra("titleRecipe"))
        val feedbacks = open(all)
        assertEquals(listOf("Cook u1", "Cook u2", "Cook u3", "Cook u4"), names(feedbacks.findViewById(R.id.feedbacksLayout)))
        assertEquals("Bacon and Egg Breakfast Hash", feedbacks.findViewById<Toolbar>(R.id.toolbarFeedbacks).title)

        click(activity, 0, R.id.rateView)
        assertEquals(FeedbacksActivity::class.java.name, nextStarted(activity)!!.component!!.className)

        // With no active network, both buttons show the offline message and start nothing. Earlier
        // intents were already popped, so the queue must be empty.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(activity, 0, R.id.buttonReadAll)
        assertEquals(context.getString(R.string.NOINTERNET), snackbar(activity))
        click(activity, 0, R.id.addLayout)
        assertEquals(context.getString(R.string.NOINTERNET), snackbar(activity))
        assertNull(nextStarted(activity))
    }

    @Test
    fun reviewsBelowFourStarsLeaveOnlyTheBlankItem() {
        putReview("000003", "u1", 2, "Too salty")
        putReview("000003", "u2", 2, "Not for me")
        val header = row(openRecipe(2), 0)
        assertEquals("Reviews: 2", text(header, R.id.textMarks))
        val reviews = header.findViewById<LinearLayout>(R.id.reviewsLayout)
        // The only child is the blank item.
        assertEquals(1, reviews.childCount)
        assertEquals("", (reviews.getChildAt(0) as android.widget.TextView).text.toString())
    }

    @Test
    fun writeReviewSignsInFirstThenEditsOwnReviewAndItShowsEverywhere() {
        val signedOut = openRecipe(0)
        click(signedOut, 0, R.id.addLayout)
        val registration = nextStarted(signedOut)!!
        assertEquals(RegistrationActivity::class.java.name, registration.component!!.className)
        // While signed out, adding a review goes to registration, tagged with the screen it came
        // from.
        assertEquals("Recipe", registration.getStringExtra("fromActivity"))

        val uid = signIn("writer@example.com", "Ann")
        putReview("000001", uid, 4, "Nice", "Ann")
        putReview("000001", "other", 2, "Not for me")
        context.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "000001").commit()
        val recipe = openRecipe(0)
        click(recipe, 0, R.id.addLayout)
        val write = nextStarted(recipe)!!
        assertEquals(WriteReviewActivity::class.java.name, write.component!!.className)
        assertEquals("000001", write.getStringExtra("numRecipe"))
        val writer = open(write)
        val body = writer.findViewById<EditText>(R.id.textBody)
        // The form opens with the user's own stored review.
        assertEquals("Nice", body.text.toString())

        body.setText("Very good with rice")
        submit(writer)
        assertEquals(context.getString(R.string.reviewSubmitted), snackbar(writer))
        val stored = db.child("posts/user-posts/000001/$uid").get().result.value as Map<*, *>
        // The date is left out of the comparison. The star count is kept from the stored review,
        // and numbers come back as Long.
        assertEquals(mapOf("uid" to uid, "author" to "Ann", "body" to "Very good with rice", "starCount" to 4L, "photoUser" to ""), stored.filterKeys { it != "date" })

        val header = row(recipe, 0)
        assertEquals("(2)", text(header, R.id.textKol))
        // The stored reviews are the user's 4 and the other user's 2, so the mean is 3.0. The
        // short list shows only the user's own review, because the other has fewer than four
        // stars.
        assertEquals("3.0", text(header, R.id.textMark))
        assertEquals(listOf("Ann"), names(header.findViewById(R.id.reviewsLayout)))
        assertEquals(listOf("Ann", "Cook other"), names(open(Intent(context, FeedbacksActivity::class.java)
            .putExtra("numRecipe", "000001").putExtra("titleRecipe", "x")).findViewById(R.id.feedbacksLayout)))

        // the favourites list rates the recipe from the same reviews
        val home = launchApp().get()
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idleMain()
        val list = home.findViewById<RecyclerView>(R.id.list_recipes)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("2", text(first, R.id.kol_view))
        // The favourites tab shows the same mean from the same reviews, but as "3".
        assertEquals("3", text(first, R.id.mark_view))
    }

    @Test
    fun reviewNeedsAtLeastOneStarAndAtMost500Characters() {
        // a user without a display name
        val uid = signIn("rules@example.com", null)
        // Seeds an existing review with zero stars, which the first submit must leave in place.
        putReview("000002", uid, 0, "Old")
        val writer = open(Intent(context, WriteReviewActivity::class.java).putExtra("numRecipe", "000002"))
        submit(writer)
        assertEquals(context.getString(R.string.ratingRequired), snackbar(writer))
        assertEquals(0L, db.child("posts/user-posts/000002/$uid/starCount").get().result.value)

        val bar = writer.findViewById<RatingBar>(R.id.ratingBar)
        val time = SystemClock.uptimeMillis()
        // A touch at half the bar's width sets the rating, and the later stored count of 3 shows
        // which value that gives.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, bar.width * 0.5f, 1f, 0))
        val body = writer.findViewById<EditText>(R.id.textBody)
        body.setText("x".repeat(501))
        submit(writer)
        assertEquals(context.getString(R.string.textToManyLetters), snackbar(writer))
        // The 501-character body is refused, and the old review stays untouched.
        assertEquals("Old", db.child("posts/user-posts/000002/$uid/body").get().result.value)

        body.setText("x".repeat(500))
        submit(writer)
        assertEquals(3L, db.child("posts/user-posts/000002/$uid/starCount").get().result.value)
        assertEquals(500, (db.child("posts/user-posts/000002/$uid/body").get().result.value as String).length)
        // With no display name, the author is stored as "".
        assertEquals("", db.child("posts/user-posts/000002/$uid/author").get().result.value)
    }

    @Test
    fun theFormFollowsTheOwnReviewOnlyWhileShown() {
        val uid = signIn("shown@example.com")
        val controller = Robolectric.buildActivity(WriteReviewActivity::class.java,
            Intent(context, WriteReviewActivity::class.java).putExtra("numRecipe", "000004")).setup()
        // A review written after setup still reaches the open form.
        putReview("000004", uid, 4, "Fine")
        idleMain()
        val body = controller.get().findViewById<EditText>(R.id.textBody)
        assertEquals("Fine", body.text.toString())
        // Once the form is paused and stopped, later changes to the review no longer update it.
        controller.pause().stop()
        putReview("000004", uid, 2, "Changed my mind")
        idleMain()
        assertEquals("Fine", body.text.toString())
    }
}
