/*
 * Lets a signed-in user give a recipe a star rating and a written review, and fills the form with
 * any review they saved earlier. onCreate sets up the rating bar, text box and toolbar, then calls
 * initFirebase, which points recipeRef at the recipe's reviews and attaches a listener. onResume
 * repeats that setup and onStop detaches the listener. The rating field is written by the bar's
 * change listener and by the database listener, and read by the send menu item. Sending writes a
 * single map under the user's uid through updateChildren and shows the result in a snackbar.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.recipes.ColorRes
import app.recipes.DrawableRes
import app.recipes.IdRes
import app.recipes.LayoutRes
import app.recipes.ResMenus
import app.recipes.ReviewData
import app.recipes.StringRes
import app.recipes.StyleRes
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.hedgehog.ratingbar.RatingBar
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.HashMap

class WriteReviewActivity : AppCompatActivity() {

    private var recipeId = ""
    /**
     * Starts at 5 to match the bar's initial setStar(5f). It holds the bar's float value, which is
     * cut to an Int when sending, so 3.5 is sent as 3.
     */
    private var rating = 5f

    private lateinit var auth: FirebaseAuth
    private lateinit var toolbar: Toolbar
    private lateinit var ratingBar: RatingBar
    private lateinit var bodyInput: TextInputEditText
    private var currentUser: FirebaseUser? = null
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var database: DatabaseReference
    private lateinit var recipeRef: DatabaseReference
    private lateinit var recipeListener: ValueEventListener

    override fun onCreate(bundle: Bundle?) {
            super.onCreate(bundle)
            setContentView(LayoutRes.activityWriteReview)
            // The activity needs the "numRecipe" extra, because the !! throws when it is absent.
            recipeId = intent.getStringExtra("numRecipe")!!
            initFirebase()
            bodyInput = findViewById(IdRes.textBody)
            ratingBar = findViewById(IdRes.ratingBar)
            // Keeps the bar in step with the rating field, so a form the user never touches sends
            // 5 stars.
            ratingBar.setStar(5f)
        /* get the value of rating */
        ratingBar.setOnRatingChangeListener {
            rating = it
        }

            toolbar = findViewById(IdRes.toolbar)
            val defaultDrawable = ResourcesCompat.getDrawable(resources, DrawableRes.backArrow, null)
            // Tinting the wrapped drawable lets the back arrow take the toolbar content colour on
            // all supported API levels.
            val wrappedDrawable = DrawableCompat.wrap(defaultDrawable!!)
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, ColorRes.toolbarContent))
            toolbar.navigationIcon = wrappedDrawable
            toolbar.setTitleTextColor(ContextCompat.getColor(this, ColorRes.toolbarContent))
            toolbar.setTitleTextAppearance(this, StyleRes.toolbarTitle)
            toolbar.setTitle(StringRes.writeReviewTitle)
            setSupportActionBar(toolbar)
            // This is set after setSupportActionBar, which installs its own navigation handling.
            toolbar.setNavigationOnClickListener { onBackPressed() }

        }

    private fun initFirebase() {
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "feeds screen")
        analytics.logEvent("feeds_screen", bundle)
        // initFirebase runs from onCreate and again from each onResume: the listener attached
        // last time is removed before a fresh one is built.
        if (::recipeListener.isInitialized) recipeRef.removeEventListener(recipeListener)
        // Initialize Firebase Database and DatabaseReference objects
        database = FirebaseDatabase.getInstance().reference
        // The path is <root>/user-posts/<recipeId>, with the root read from a string resource.
        // submitReview writes to the same path with the uid added, so each user has one review per
        // recipe and sending again overwrites it.
        recipeRef = database.child(getText(StringRes.databaseRoot).toString()).child("user-posts").child(recipeId)
        // Keeps the local cache of this node up to date even while no listener is attached.
        recipeRef.keepSynced(true)
        // Get current user
        currentUser = FirebaseAuth.getInstance().currentUser
        auth = FirebaseAuth.getInstance()

        recipeListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each child is one user's review map, stored under that user's uid.
                val size = dataSnapshot.childrenCount.toInt()

                if (size > 0) {
                    val objectHashMap = dataSnapshot.value as Map<*, *>?
                    val objectArray = objectHashMap!!.values.toTypedArray()
                    // Every review is scanned and its "uid" field compared, rather than looking up
                    // the user's key directly. On a match, the bar, the rating field and the body
                    // text are filled. When no user is signed in, nothing is filled.
                    for (i in 0 until size) {
                        currentUser?.let {
                            if (it.uid == (objectArray[i]as HashMap<String, Any>)["uid"].toString()) {
                                val userReviewRating =
                                    (objectArray[i] as HashMap<String, Any>)["starCount"].toString()
                                        .toFloat()
                                ratingBar.setStar(userReviewRating)
                                rating = userReviewRating
                                bodyInput.setText(
                                    (objectArray[i] as HashMap<String, Any>)["body"].toString()
                                )
                            }
                        }
                    }
                }
            }
        }
        // This listener is removed in onStop, or by the next initFirebase from onResume.
        recipeRef.addValueEventListener(recipeListener)
    }

        private fun hideKeyboard() {
            val inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden only when a focused view is attached to a window.
            if (currentFocus?.windowToken != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
        }

        private fun showSnackbar(message: String) {
            // hide keyboard if visible
            hideKeyboard()
            val snackbar =
                Snackbar.make(findViewById<ConstraintLayout>(IdRes.rootLayout), message, Snackbar.LENGTH_SHORT)
            snackbar.show()
        }

        private fun submitReview(
            userId: String,
            userName: String?,
            body: String,
            ratingBarValue: Int,
            url: String,
            timeStamp: Long
        ) {
            /* if all is good, submit entry */
            /* set path of the post created by user */
            val reviewData = ReviewData(
                userId,
                userName,
                body,
                ratingBarValue,
                url,
                timeStamp
            )
            val postValues = reviewData.toMap()
            val childUpdates: MutableMap<String, Any> = mutableMapOf<String, Any>()
            // The key is a full slash-separated path, so updateChildren replaces only
            // <root>/user-posts/<recipeId>/<uid> and leaves the other users' reviews alone.
            childUpdates[getText(StringRes.databaseRoot).toString() + "/user-posts/" + recipeId + "/" + userId] =
                postValues
            // The snackbar follows the write's result.
            database.updateChildren(childUpdates)
                .addOnSuccessListener { showSnackbar(getText(StringRes.reviewSubmitted) as String) }
                .addOnFailureListener { showSnackbar(it.localizedMessage ?: "") }
        }

        override fun onCreateOptionsMenu(menu: Menu): Boolean {
            menuInflater.inflate(ResMenus.writeReviewMenu, menu)

            // The first item of the inflated menu is taken as the send action.
            val sendMenuItem = menu.getItem(0)
            /* set size for MenuItems */

            val sendTitle = SpannableString(getString(StringRes.sendReview))
            // The span covers the whole title, so all of the text uses the menu item style.
            sendTitle.setSpan(TextAppearanceSpan(this,StyleRes.menuItemText), 0, sendTitle.length, 0)
            sendMenuItem.title = sendTitle
            sendMenuItem.setOnMenuItemClickListener {


                val user = FirebaseAuth.getInstance().currentUser

                /* get the value of rating */
                val ratingBarValue: Int = rating.toInt()

                // A rating that truncates to 0, such as 0.5, stops the send and shows the
                // rating-required message.
                if (ratingBarValue > 0) {
                    /* check if text entered is below 500 characters */
                    if (bodyInput.text.toString().length > 500){
                        showSnackbar(getString(StringRes.textToManyLetters))
                    }
                    else {
                        val currentTime = System.currentTimeMillis()
                        // A signed-in user is needed here. A missing photo URL is stored as an
                        // empty string. The time is in epoch milliseconds.
                        submitReview(
                            user!!.uid,
                            user.displayName,
                            bodyInput.text.toString(),
                            ratingBarValue,
                            user.photoUrl?.toString() ?: "",
                            currentTime
                        )
                    }

                } else {
                    showSnackbar(getText(StringRes.ratingRequired) as String)
                }
                /* clear focus and hide keyboard */
                bodyInput.clearFocus()
                // This runs after every tap, whether the review was sent or rejected, so the
                // keyboard never stays open over the snackbar.
                hideKeyboard()
                // Returning false leaves the click unconsumed, so normal menu item handling still
                // runs.
                false
            }
            // Returning true makes the inflated menu appear.
            return true
        }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate's own call too, so on first launch the analytics event is logged
        // twice; the listener from onCreate is replaced.
        initFirebase()
    }
    override fun onStart() {

            super.onStart()

            // If a view already has focus when the screen becomes visible, its keyboard is
            // dismissed. The safe cast leaves the call skipped if the service is not an
            // InputMethodManager.
            if (currentFocus != null) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputMethodManager?.hideSoftInputFromWindow((currentFocus as View).windowToken, 0)
            }

    }
    override fun onStop() {
        super.onStop()
        // Stops updates from refilling the form while the screen is not visible; onResume attaches
        // a fresh listener.
        recipeRef.removeEventListener(recipeListener)
    }
}
