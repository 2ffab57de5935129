/*
 * Shows, in a two-column grid, the recipes from the shared HomeActivity.recipes list whose uid
 * matches the "userUid" intent extra, with the author's name and photo at the top and a bottom
 * banner ad unless premium or a recent reward is stored. onCreate filters the list into recipes,
 * hands that same list to RecipeAdapter, and then attaches one database listener per recipe; each
 * listener writes a post count and an average mark back into its Recipe and refreshes that row.
 * Favorites are kept in preferences and, for a signed-in user, under Favorites/<uid>.
 * loadFavorites runs in onResume before rows are drawn, because the adapter reads the favorites
 * string. If the first banner fails to load, a MaxAdView takes its place in the same layout.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recipes.ImageLoader
import app.recipes.R
import app.recipes.Recipe
import app.recipes.RecipeListReader
import app.recipes.ViewIdGenerator
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import kotlin.math.floor

class UserRecipesListActivity : AppCompatActivity() {
    /**
     * Created in setupRecyclerView and then used by the star listeners and by onResume, which
     * always runs after onCreate has set it.
     */
    private lateinit var mAdapter: RecipeAdapter
    private lateinit var mSettings: SharedPreferences
    private lateinit var mSettings2: SharedPreferences
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Root database reference set by initFirebase, which onCreate calls before the photo lookup
     * and loadRecipeStars use it.
     */
    private lateinit var mDatabase: DatabaseReference
    private lateinit var myRef: DatabaseReference
    private lateinit var recipeListener: ValueEventListener
    /**
     * Holds one reference and listener pair per recipe, filled by loadRecipeStars so onDestroy can
     * remove them.
     */
    private val recipeListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Both ad views stay null for premium users, so each lifecycle method null-checks them.
     * BannerAdListener removes adView before it creates maxAdView.
     */
    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null
    /**
     * Stays null when nobody is signed in, so the favorite writes through ?. only touch local
     * preferences.
     */
    private var favoritesRef: DatabaseReference? = null
    private var toolbar: Toolbar? = null

    /**
     * Alias for the activity, used as the Context inside nested listeners and apply blocks.
     */
    private var self: UserRecipesListActivity = this
    private val prefsName = "premium"
    /**
     * The same key "numbers" is used in three separate preference files: "premium",
     * "myfavoritesnew" and "reward".
     */
    private val numbersKey = "numbers"
    private val favoritesPrefsName = "myfavoritesnew"
    private val favoritesKey = "numbers"

    private val recipes = ArrayList<Recipe>()
    private var userUid = ""
    /**
     * In memory this holds padded numbers each followed by "*", for example "000012*000345*"; on
     * disk it holds them with no separator.
     */
    private var favorites: String? = ""

    /**
     * Inner class, so it can read and clear the activity's adView and maxAdView fields directly.
     */
    private inner class BannerAdListener(
        private val constraintLayout: ConstraintLayout,
        private val activity: UserRecipesListActivity
    ) : AdListener() {
        /**
         * Replaces the failed banner with a MaxAdView of banner_height, pinned to the bottom, left
         * and right of the parent.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            constraintLayout.removeView(adView)
            adView = null

            maxAdView = MaxAdView(getString(R.string.applovin), self).apply {
                id = ViewIdGenerator.newViewId()
                val heightPx = resources.getDimensionPixelSize(R.dimen.banner_height)
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
            }
            constraintLayout.addView(maxAdView)

            // Cloning copies the layout's current constraints, so applyTo changes only the edges
            // connected here.
            ConstraintSet().apply {
                clone(constraintLayout)
                connect(maxAdView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                connect(maxAdView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                connect(maxAdView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
                applyTo(constraintLayout)
            }

            maxAdView!!.loadAd()
            // Once this listener gets a load, it moves the list's bottom edge above the new
            // banner.
            maxAdView!!.setListener(MaxBannerAdListener(constraintLayout, activity))
            super.onAdFailedToLoad(adError)
        }

        /**
         * Two passes: the first pins the banner to the bottom, and the second ends the list at the
         * banner's top so the last grid row is not covered. Until a load succeeds, the banner has
         * none of these constraints.
         */
        override fun onAdLoaded() {
            ConstraintSet().apply {
                clone(constraintLayout)
                connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                connect(adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                connect(adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
                applyTo(constraintLayout)
            }

            ConstraintSet().apply {
                clone(constraintLayout)
                connect(R.id.recipesList, ConstraintSet.BOTTOM, adView!!.id, ConstraintSet.TOP)
                applyTo(constraintLayout)
            }
        }
    }

    /**
     * Not an inner class, so it reaches maxAdView through the activity it was given.
     */
    private class MaxBannerAdListener(
        private val constraintLayout: ConstraintLayout,
        private val activity: UserRecipesListActivity
    ) : MaxAdViewAdListener {
        override fun onAdExpanded(maxAd: MaxAd) {}
        override fun onAdCollapsed(maxAd: MaxAd) {}
        override fun onAdLoaded(maxAd: MaxAd) {
            ConstraintSet().apply {
                clone(constraintLayout)
                connect(R.id.recipesList, ConstraintSet.BOTTOM, activity.maxAdView!!.id, ConstraintSet.TOP)
                applyTo(constraintLayout)
            }
        }

        /**
         * A failed load leaves the list's constraints unchanged, so the list keeps its full
         * height.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        }

        override fun onAdDisplayed(maxAd: MaxAd) {}
        override fun onAdHidden(maxAd: MaxAd) {}
        override fun onAdClicked(maxAd: MaxAd) {}
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TODO("Not yet implemented")
        }
    }

    /**
     * The "reward" file stores a millisecond timestamp as a string; the reward counts for 24
     * hours. For a stored value of 1000, a current time of 1000 + 86_399_999 gives true and 1000 +
     * 86_400_000 gives false.
     */
    private fun isRewardActive(): Boolean {
        val currentTime = System.currentTimeMillis()
        val prefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        val rewardTime = if (prefs.contains("numbers")) {
            prefs.getString("numbers", "")
        } else {
            ""
        }
        // The length check comes first and && short-circuits, so an empty or one-character value
        // returns false without calling toLong.
        return rewardTime!!.length > 1 && (currentTime - rewardTime.toLong()) < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive anchored banner. For example,
     * 1080 px at density 2.625 is 411.43, which is truncated to 411 dp.
     */
    private fun getAdSize(): AdSize {
        val dm = windowManager.defaultDisplay
        val outMetrics: DisplayMetrics = DisplayMetrics()
        dm.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Runs only without premium access. If the root layout is not found, the AdView is still
     * created but is neither added nor asked to load.
     */
    private fun loadBannerAd() {
        if (!hasPremiumAccess()) {
            val constraintLayout: ConstraintLayout? = findViewById(R.id.usersRecipesConstraint)

            adView = AdView(this).apply {
                id = ViewIdGenerator.newViewId()
            }
            if (constraintLayout != null) {
                constraintLayout.addView(adView)
                adView!!.run {
                    adUnitId = getString(R.string.jsn)
                    adSize = this@UserRecipesListActivity.getAdSize()
                }

                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)

                adView!!.adListener = BannerAdListener(constraintLayout, this)
            }
        }
    }

    /**
     * The adapter keeps a reference to the list it is given, so later field changes on those
     * Recipe objects show up after notifyItemChanged.
     */
    private fun setupRecyclerView(recipesList: ArrayList<Recipe>) {
        val recyclerView = findViewById<RecyclerView>(R.id.recipesList)
        recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(self, 2)
            mAdapter = RecipeAdapter(recipesList)
        }
        recyclerView.adapter = mAdapter
    }

    /**
     * Also stores the "premium" preferences in mSettings as a side effect.
     */
    private fun hasPremiumAccess(): Boolean {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        mSettings = prefs
        val myNumbers = if (mSettings.contains(numbersKey)) {
            mSettings.getString(numbersKey, "")
        } else {
            ""
        }

        // An empty stored value with an active reward becomes "1" and returns true. An empty value
        // without a reward stays empty and returns false. Any non-empty stored value returns true.
        val premium = if (myNumbers!!.isEmpty() && isRewardActive()) {
            "1"
        } else {
            myNumbers
        }

        return premium.isNotEmpty()
    }

    /**
     * If the key is missing, favorites keeps its current in-memory value.
     */
    private fun loadFavorites() {
        val prefs = getSharedPreferences(favoritesPrefsName, Context.MODE_PRIVATE)
        mSettings2 = prefs
        if (mSettings2.contains(favoritesKey)) {
            favorites = mSettings2.getString(favoritesKey, "")
        }

        // Stored favorites are concatenated 6-digit numbers; keep them "*"-separated in memory
        if (favorites != null) {
            // The loop walks from the end so that each insert leaves the earlier offsets
            // unchanged. For example, "000012000345" (length 12) gets "*" at 12 and then at 6,
            // giving "000012*000345*". A trailing part shorter than six characters gets no
            // separator.
            for (i in (favorites!!.length / 6) downTo 1) {
                favorites = StringBuilder(favorites!!).insert(i * 6, "*").toString()
            }
        }
    }

    /**
     * Each recipe number is padded to six digits and used as a child key under posts/user-posts.
     */
    private fun loadRecipeStars() {
        for (i in recipes.indices) {
            val recipeNum = padRecipeNum(recipes[i].number.toString())

            // myRef and recipeListener are reassigned on every pass; each pair is kept in
            // recipeListeners for onDestroy.
            myRef = mDatabase.child(getText(R.string.posts).toString()).child("user-posts")
                .child(recipeNum)
            myRef.keepSynced(true)

            // Rows show zero posts and mark "0" until the first snapshot arrives. A snapshot with
            // no children leaves these values in place.
            recipes[i].feeds = 0
            recipes[i].mark = "0"

            recipeListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // onDestroy clears recipes before it detaches the listeners, so a callback
                    // that arrives late changes nothing.
                    if (recipes.isNotEmpty()) {
                        // The average is the sum of starCount over all child posts divided by the
                        // number of children; posts without starCount count in the divisor but add
                        // nothing. For example, posts with 5, 4 and no starCount give 9 / 3, so
                        // mark is "3.0".
                        val stars = dataSnapshot.childrenCount.toInt()
                        if (stars > 0) {
                            var sum = 0f
                            val value = dataSnapshot.value as Map<String, Any>
                            for (post in value.values) {
                                val starCount = (post as HashMap<Any?, Any?>)["starCount"]
                                if (starCount != null) {
                                    sum += (post["starCount"] as Long).toFloat()
                                }
                            }

                            recipes[i].feeds = stars
                            recipes[i].mark = (sum / stars).toString()
                        }
                        // The index i is valid for the adapter too, because the adapter shows this
                        // same list.
                        mAdapter.notifyItemChanged(i)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            myRef.addValueEventListener(recipeListener)
            recipeListeners.add(myRef to recipeListener)
        }
    }

    /**
     * Logs a "list_screen" analytics event. favoritesRef is set only when a user is signed in.
     */
    private fun initFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "list screen")
        mFirebaseAnalytics.logEvent("list_screen", bundle)
        mDatabase = FirebaseDatabase.getInstance().reference

        val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser != null) {
            favoritesRef = mDatabase.child("Favorites").child(mAuth.currentUser!!.uid)
        }
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.myToolbar)
        toolbar!!.setTitleTextAppearance(this, R.style.ToolbarTheme)
        toolbar!!.setTitle(getString(R.string.myrecipeslist))

        // The back arrow is wrapped before tinting so the white tint applies through
        // DrawableCompat.
        val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_baseline_arrow_back_24, null)
        val wrapDrawable = DrawableCompat.wrap(upArrow!!)
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(self, R.color.white))
        toolbar!!.navigationIcon = wrapDrawable
        toolbar!!.setTitleTextColor(ContextCompat.getColor(self, R.color.white))

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Tapping the up arrow acts like the system back button.
        toolbar?.setNavigationOnClickListener { onBackPressed() }
    }

    private fun showSnackbar(text: String) {
        // The message is anchored to the screen's root constraint layout.
        val constraintLayout: ConstraintLayout = findViewById(R.id.usersRecipesConstraint)
        val snackbar = Snackbar.make(constraintLayout, text, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    // Left-pads with at most five zeros towards six characters
    fun padRecipeNum(value: String): String {
        var paddedRecipeNum = value
        repeat(5) {
            if (paddedRecipeNum.length < 6) {
                paddedRecipeNum = "0$paddedRecipeNum"
            }
        }
        return paddedRecipeNum
    }

    /**
     * Inner class, so it reads and writes the activity's favorites, mSettings2 and favoritesRef.
     */
    inner class RecipeAdapter(private val mDataset: ArrayList<Recipe>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        fun bindRecipe(holder: RecipeViewHolder, position: Int) {
            // A new ImageLoader is created on every bind, and the recipe number is passed to it as
            // a string.
            val imageLoader = ImageLoader()

            imageLoader.loadImage(mDataset!![position].number.toString(), holder.photoView, self)

            // The counts are line counts with trailing empty lines dropped. For example, "a\nb\n"
            // splits into ["a", "b", ""] and counts as 2.
            holder.ingredientsView.text =
                String.format(
                    getString(
                        R.string.ingredients_details_author,
                        mDataset[position].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray().size.toString(),
                        mDataset[position].direction.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray().size.toString()
                    )
                )
            holder.titleView.text = mDataset[position].title
            holder.countView!!.text = mDataset[position].feeds.toString()

            // Whole marks are shown with no decimal and others with one decimal place. For
            // example, "4.0" shows as 4 and "3.6666667" shows as 3.7.
            if (floor(mDataset[position].mark.toFloat().toDouble()).toFloat() ==
                mDataset[position].mark.toFloat()
            ) {
                holder.ratingView!!.text = String.format(
                    roundUp(
                        mDataset[position].mark.toFloat(),
                        0
                    ).toString()
                )
            } else {
                holder.ratingView!!.text = String.format(
                    roundUp(
                        mDataset[position].mark.toFloat(),
                        1
                    ).toString()
                )
            }

            holder.itemView.setOnClickListener {
                if (position < mDataset.size) {
                    // numArray is used as an index into the full HomeActivity.recipes list, not
                    // into the filtered list.
                    openRecipe(mDataset[position].numArray)
                }
            }

            // Membership is a substring test of the six-digit padded number against the in-memory
            // string.
            if (favorites!!.contains(padRecipeNum(mDataset[position].number.toString()))) {
                holder.favoriteButton!!.setImageResource(R.drawable.ic_baseline_favorite_24)
                holder.favoriteButton!!.setColorFilter(ContextCompat.getColor(self, R.color.red))
            } else {
                holder.favoriteButton!!.setImageResource(R.drawable.ic_baseline_favorite_border_24)
                holder.favoriteButton!!.setColorFilter(ContextCompat.getColor(self, R.color.gray))
            }
            // Each toggle keeps two forms in step: the stored value has no separators, so
            // loadFavorites can split it again, and the in-memory value keeps "*" after each
            // number. mSettings2 is set by loadFavorites in onResume, which runs before any click.
            holder.favoriteButton!!.setOnClickListener {
                val favMyEdit: SharedPreferences.Editor = mSettings2.edit()
                if (favorites!!.contains(padRecipeNum(mDataset[position].number.toString()))) {
                    holder.favoriteButton!!.setImageResource(R.drawable.ic_baseline_favorite_border_24)
                    holder.favoriteButton!!.setColorFilter(ContextCompat.getColor(self, R.color.gray))

                    // Removing "number*" instead of the bare number keeps the match aligned to
                    // whole entries.
                    favorites =
                        favorites!!.replace(
                            padRecipeNum(mDataset[position].number.toString()) + "*",
                            ""
                        )
                    val storedFavorites = favorites!!.replace("*", "")

                    favMyEdit.putString(favoritesKey, storedFavorites)
                    favMyEdit.apply()

                    favoritesRef?.setValue(storedFavorites)

                    showSnackbar(getText(R.string.removed_favs) as String)
                } else {
                    holder.favoriteButton!!.setImageResource(R.drawable.ic_baseline_favorite_24)
                    holder.favoriteButton!!.setColorFilter(ContextCompat.getColor(self, R.color.red))

                    val storedFavorites = favorites!!.replace("*", "") +
                        padRecipeNum(mDataset[position].number.toString())

                    favMyEdit.putString(favoritesKey, storedFavorites)
                    favMyEdit.apply()
                    favoritesRef?.setValue(storedFavorites)

                    // The number is added to memory after the stored value is built, so
                    // storedFavorites holds it once.
                    favorites += padRecipeNum(mDataset[position].number.toString()) + "*"

                    showSnackbar(getText(R.string.added_favs) as String)
                }
            }

            val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Odd positions are in the right column of the two-column grid and get the wide margin
            // on the right; even positions get it on the left. So the outer edges are wider than
            // the gap between the columns.
            if (position % 2 != 0) {
                params.setMargins(
                    resources.getDimension(R.dimen.small_margin_10).toInt(),
                    resources.getDimension(R.dimen.small_margin_10).toInt(),
                    resources.getDimension(R.dimen.big_margin_20).toInt(),
                    resources.getDimension(R.dimen.small_margin_10).toInt()
                )
            } else {
                params.setMargins(
                    resources.getDimension(R.dimen.big_margin_20).toInt(),
                    resources.getDimension(R.dimen.small_margin_10).toInt(),
                    resources.getDimension(R.dimen.small_margin_10).toInt(),
                    resources.getDimension(R.dimen.small_margin_10).toInt()
                )
            }
            holder.itemView.layoutParams = params
        }

        override fun getItemCount(): Int = mDataset?.size ?: 0

        /**
         * The returned value is passed to onCreateViewHolder as viewType and then on to
         * RecipeViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return mDataset?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            return RecipeViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_recipes_list, parent, false),
                viewType
            )
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            bindRecipe(holder, position)
        }

        /**
         * The views are looked up once for each inflated item view. photoView is asserted
         * non-null, while the count, rating and favorite views may be null.
         */
        inner class RecipeViewHolder(view: View, viewStatus: Int) :
            RecyclerView.ViewHolder(view) {
            val countView: TextView? = view.findViewById(R.id.countTextView)
            val ratingView: TextView? = view.findViewById(R.id.ratingTextView)
            val photoView: SelectableRoundedImageView =
                view.findViewById<SelectableRoundedImageView>(R.id.pictureView)!!
            val titleView: TextView = view.findViewById(R.id.textTitle)
            val ingredientsView: TextView = view.findViewById(R.id.textIngredients)
            val favoriteButton: ImageView? = view.findViewById(R.id.favoriteButton)
        }
    }

    /**
     * The chosen recipe is sent as a one-element ArrayList under the "numRecipe" extra.
     */
    fun openRecipe(numRecipe: Int) {
        val recipeIntent = Intent(this, RecipeActivity::class.java)
        val recipeExtra = ArrayList<Recipe>()
        recipeExtra.add(HomeActivity.recipes!![numRecipe])
        recipeIntent.putExtra("numRecipe", recipeExtra)
        startActivity(recipeIntent)
    }

    /**
     * The BigDecimal is built from the Float's decimal string and rounded half up. For example,
     * 3.45f becomes "3.45", which rounds to 3.5 at precision 1 and to 3 at precision 0.
     */
    fun roundUp(value: Float, precision: Int): BigDecimal {
        return BigDecimal("" + value).setScale(precision, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Order matters here: the layout is set before any findViewById call, initFirebase runs before
     * the database is used, and loadRecipeStars runs last because its listeners call mAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_recipes_list)

        // Without the extra, userUid stays "" and only recipes with an empty uid match.
        if (intent.getStringExtra("userUid") != null) {
            userUid = intent.getStringExtra("userUid")!!
        }

        loadBannerAd()

        initFirebase()

        // Reads the recipe list only if no other screen has filled the shared list yet.
        if (HomeActivity.recipes == null) {
            HomeActivity.recipes = RecipeListReader(self).readRecipes()
        }

        for (i in HomeActivity.recipes!!.indices) {
            if (HomeActivity.recipes!![i].uid == userUid) {
                recipes.add(HomeActivity.recipes!![i])
            }
        }

        val usersRecipeNameTextView = findViewById<TextView>(R.id.usersRecipeNameTextView)
        // The author's name comes from the last matching recipe, while the photo below is looked
        // up by the first one's uid.
        usersRecipeNameTextView.text = recipes[recipes.size - 1].author

        val photoUrlRef = mDatabase.child("Users")
            .child(recipes[0].uid).child("photoUrl")
        photoUrlRef.keepSynced(true)
        // The photo URL is read once. Glide skips both caches, so each screen load fetches the
        // current image and shows a placeholder until it arrives.
        photoUrlRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val imageView = findViewById<ImageView>(R.id.userImageView)
                Glide.with(self)
                    .load(dataSnapshot.value)
                    .apply(
                        RequestOptions()
                            .placeholder(ContextCompat.getDrawable(self, R.drawable.two))
                            .dontAnimate().centerCrop().skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                    )
                    .into(imageView)
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })

        setupToolbar()

        setupRecyclerView(recipes)

        loadRecipeStars()
    }

    /**
     * recipes is cleared first so that star callbacks arriving during teardown skip their updates.
     * The ad views are destroyed before super.
     */
    override fun onDestroy() {
        recipes.clear()
        // Removes the listener attached for each recipe in loadRecipeStars.
        recipeListeners.detachAll()

        if (adView != null) adView!!.destroy()
        if (maxAdView != null) maxAdView!!.destroy()

        super.onDestroy()
    }

    /**
     * Pauses the Google banner, or stops the MaxAdView refresh, while the screen is hidden.
     */
    override fun onPause() {
        if (adView != null) adView!!.pause()
        if (maxAdView != null) maxAdView!!.stopAutoRefresh()
        super.onPause()
    }

    /**
     * Favorites are reloaded and every row is rebound, so the hearts match what the preferences
     * hold at this point.
     */
    override fun onResume() {
        super.onResume()
        loadFavorites()

        mAdapter.notifyDataSetChanged()

        if (adView != null) adView!!.resume()
        if (maxAdView != null) maxAdView!!.startAutoRefresh()
    }

}
