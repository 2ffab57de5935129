/*
 * Shows a recipe's reviews and keeps the list in step with the database. onCreate reads the recipe
 * id, sets up the toolbar, then attaches a value listener at
 * <collectionpostname>/user-posts/<numRecipe>. Each data change rebuilds the whole list, or puts a
 * blank-state row in its place. The reference and listener are kept in fields so that onDestroy
 * detaches the same listener from the same node.
 */
package com.seltaria.porkrecipes

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.recipes.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * All reviews of one recipe (extras "numRecipe", the 6-digit id, and "titleRecipe"), one
 * reviewitem row per review, as the recipe screen shows its review rows.
 */
class FeedbacksActivity : AppCompatActivity() {
    /**
     * Set in onCreate and read again in onDestroy, so both methods work on one reference and one
     * listener object.
     */
    private lateinit var reviewsRef: DatabaseReference
    private lateinit var reviewsListener: ValueEventListener
    private lateinit var reviewsLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedbacks)
        // A missing extra falls back to an empty string, and that string becomes the last path
        // segment below.
        val numRecipe = intent.getStringExtra("numRecipe") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.toolbarFeedbacks)
        toolbar.title = intent.getStringExtra("titleRecipe") ?: ""
        // The `!!` throws if the arrow drawable cannot be loaded. It is wrapped and tinted with
        // the theme text colour before it becomes the navigation icon.
        val drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, R.drawable.arrow_left_recipe, null)!!)
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.text_theme_color))
        toolbar.navigationIcon = drawable
        setSupportActionBar(toolbar)
        // Tapping the navigation arrow behaves like the system back action.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        reviewsLayout = findViewById(R.id.feedbacksLayout)
        reviewsRef = FirebaseDatabase.getInstance().reference
            .child(getText(R.string.collectionpostname).toString()).child("user-posts").child(numRecipe)
        reviewsListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each callback delivers the whole node, so the old rows are cleared first.
                // Without this, every change would append a second copy of the list.
                reviewsLayout.removeAllViews()
                // Null when nothing is stored at the path. Both null and an empty map lead to the
                // single blank row below.
                val reviews = dataSnapshot.value as Map<*, *>?
                if (reviews == null || reviews.isEmpty()) {
                    reviewsLayout.addView(View.inflate(this@FeedbacksActivity, R.layout.listitem_reviewsblank, null))
                    return
                }
                for (item in reviews.values) {
                    // Each review is itself a map of fields, read by the keys author, body,
                    // starCount and photoUser.
                    val review = item as Map<*, *>
                    val reviewView: View = View.inflate(this@FeedbacksActivity, R.layout.reviewitem, null)
                    (reviewView.findViewById<View>(R.id.nameTextView) as TextView).text = review["author"].toString()
                    (reviewView.findViewById<View>(R.id.bodyTextView) as TextView).text = review["body"].toString()
                    (reviewView.findViewById<View>(R.id.textMark) as TextView).text = review["starCount"].toString()
                    // The noface placeholder shows until the photo arrives. Memory and disk
                    // caching are both off, so each rebuild fetches every photo again.
                    Glide.with(this@FeedbacksActivity)
                        .load(review["photoUser"].toString())
                        .apply(
                            RequestOptions()
                                .placeholder(ContextCompat.getDrawable(this@FeedbacksActivity, R.drawable.noface))
                                .dontAnimate()
                                .centerCrop()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                        )
                        .into(reviewView.findViewById<View>(R.id.photoUser) as ImageView)
                    reviewsLayout.addView(reviewView)
                }
            }

            // A cancelled read leaves whatever rows are already on screen.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // The listener fires once with the current data, then again on every change, until it is
        // removed.
        reviewsRef.addValueEventListener(reviewsListener)
    }

    override fun onDestroy() {
        // Detached before the activity is torn down, so no later callback inflates rows into a
        // destroyed screen.
        reviewsRef.removeEventListener(reviewsListener)
        super.onDestroy()
    }
}
