/*
 * Shows a two-column grid of the recipes from HomeActivity.recipes whose `new` field is 1, each
 * card with a review count, an average star rating and a favorite toggle. onCreateView sets up the
 * toolbar, picks a per-user Firebase favorites node when someone is signed in, then runs
 * loadRecipes, which fills recipes, reviewArray and starAverages in step and attaches the adapter,
 * before loadRatings, which indexes into those lists. Rating listeners write into the two parallel
 * lists by position and redraw that row. Favorites are a string of six-digit numbers kept in
 * SharedPreferences and in memory with '*' separators; the favorite button updates the in-memory
 * string, the stored copy and the Firebase copy together.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import app.recipes.ImageLoader
import app.recipes.R
import app.recipes.RecipeListReader
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.floor

class FavoritesFragment : Fragment() {

    private var viewMain: View? = null

    lateinit var appContext: Context

    private lateinit var adapter: RecyclerView.Adapter<*>
    /**
     * One map per listed recipe, keyed by titleKey, numberKey (the number as a String),
     * ingredientsKey, directionsKey and numArrayKey (the value handed to openRecipe on click).
     */
    private lateinit var recipes: ArrayList<HashMap<String, Any?>>

    private lateinit var mAuth: FirebaseAuth
    /**
     * Stays null when no user is signed in during onCreateView; favorite changes then reach only
     * SharedPreferences.
     */
    private var databaseRef: DatabaseReference? = null
    private lateinit var settings: SharedPreferences

    private var numberKey = "NUMBER"
    private var ingredientsKey = "INGREDIENTS"
    private var directionsKey = "DIRECTIONS"
    private val titleKey = "TITLE"
    private val numArrayKey = "NUMARRAY"

    /**
     * Parallel to recipes: index i holds the average stars and the review count for recipes[i];
     * loadRecipes keeps all three lists the same length.
     */
    private var starAverages = ArrayList<Float>()
    private var reviewArray = ArrayList<Int>()
    /** Rating listeners with their references, added by loadRatings, removed in onDestroyView. */
    private val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * In-memory form puts '*' after each six-digit number, e.g. "000012*000345*"; the stored form
     * has no separators.
     */
    private var myFavorites: String? = ""
    private val myPreferences = "myfavoritesnew"
    private val myFavoritesKey = "numbers"
    private var language = ""

    private fun loadRecipes() {

        reviewArray.clear()
        starAverages.clear()
        // A fresh list is created, so setupRecyclerView must build a new adapter over it rather
        // than reuse an old one.
        recipes = ArrayList()

        // The recipe list is read only when the shared list is still null; later views reuse it.
        if (HomeActivity.recipes == null)
            HomeActivity.recipes = RecipeListReader(appContext).readRecipes()

        for (i in HomeActivity.recipes!!.indices) {
            // Only entries with `new` equal to 1 are listed here.
            if (HomeActivity.recipes!![i].`new` == 1) {
                val map = HashMap<String, Any?>()
                map[titleKey] = HomeActivity.recipes!![i].title
                map[numberKey] = HomeActivity.recipes!![i].number.toString()
                map[ingredientsKey] = HomeActivity.recipes!![i].ingredients
                map[directionsKey] = HomeActivity.recipes!![i].direction
                map[numArrayKey] = HomeActivity.recipes!![i].numArray
                recipes.add(map)
                reviewArray.add(0)
                starAverages.add(0f)
            }
        }
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val recyclerView = viewMain?.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.setHasFixedSize(true)
        // Span count 2 is what the left/right margin choice in onBindViewHolder relies on.
        recyclerView?.layoutManager = GridLayoutManager(appContext, 2)
        adapter = RecipeAdapter(recipes)
        recyclerView?.adapter = adapter
    }

    private fun loadFavorites() {
        // settings is first assigned here, and the favorite click listener calls settings.edit(),
        // so this must run (via onResume) before any click.
        settings = requireActivity().getSharedPreferences(myPreferences, Context.MODE_PRIVATE)
        if (settings.contains(myFavoritesKey)) {
            // When the key is absent, myFavorites keeps its previous value, initially "".
            myFavorites = settings.getString(myFavoritesKey, "")
        }
        if (myFavorites != null) {
            // Put a '*' after every six-digit recipe number
            var i = myFavorites!!.length / 6
            while (i > 0) {
                myFavorites = StringBuilder(myFavorites!!).insert(i * 6, "*").toString()
                i--
            }
        }
    }

    private fun loadRatings() {
        val rootRef = FirebaseDatabase.getInstance().reference
        for (i in recipes.indices) {
            // Pads the number to six digits so it matches the database child key and the favorites
            // string format.
            val recipeNumber = formatRecipeNumber((recipes[i][numberKey] as String?)!!)
            // Each recipe's reviews live under <R.string.child text>/user-posts/<six-digit
            // number>.
            val recipeReference = rootRef.child(getText(R.string.child).toString())
                .child("user-posts")
                .child(recipeNumber)
            recipeReference.keepSynced(true)
            // Rows show zero reviews and zero stars until the first callback arrives.
            reviewArray[i] = 0
            starAverages[i] = 0f
            // Captures the index for the listener, which fires later and possibly more than once
            // until onDestroyView removes it.
            val position = i
            ratingListeners.add(Pair(recipeReference, recipeReference.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Each child of the node counts as one review; each is read as a map that may
                    // hold a Long "starCount".
                    val reviewCount = dataSnapshot.childrenCount.toInt()
                    if (reviewCount > 0) {
                        val data = (dataSnapshot.value as Map<*, *>?)!!
                        val myStarArray = data.values.toTypedArray()
                        var starSum = 0f

                        // Children without starCount still count in the divisor: stars 4 and 5
                        // plus one without give 9 / 3 = 3.0.
                        var counter = 0
                        while (counter < reviewCount) {
                            if ((myStarArray[counter] as HashMap<*, *>)["starCount"] != null) {
                                starSum += ((myStarArray[counter] as HashMap<*, *>)["starCount"] as Long).toFloat()
                            }
                            counter++
                        }
                        reviewArray[position] = reviewCount
                        starAverages[position] = starSum / reviewCount
                    } else {
                        reviewArray[position] = 0
                        starAverages[position] = 0f
                    }
                    // Only the affected row is rebound, reading the updated values from
                    // reviewArray and starAverages.
                    adapter.notifyItemChanged(position)
                }

                // On cancellation the row keeps whatever values it last had.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })))
        }
    }

    private fun setupToolbar() {

        val myToolbar = viewMain!!.findViewById<Toolbar>(R.id.toolbar)
        myToolbar.setTitleTextAppearance(appContext, R.style.ToolbarTitle)
        myToolbar.setTitleTextColor(ContextCompat.getColor(appContext, R.color.toolbar_text))
        myToolbar.title = getString(R.string.favorites_title)

        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back, null)
        // The drawable is wrapped so the tint can be applied to it.
        val actionBarDrawable = DrawableCompat.wrap(drawable!!);
        DrawableCompat.setTint(actionBarDrawable, ContextCompat.getColor(appContext, R.color.toolbar_text))
        myToolbar.navigationIcon = actionBarDrawable
        // The cast requires this fragment to be hosted by HomeActivity.
        myToolbar.setNavigationOnClickListener { (activity as HomeActivity).onBackPressed() }
    }

    private fun showSnackbar(message: String) {
        // The snackbar is anchored on the activity's mainLayout, so that view must exist in the
        // host layout.
        Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.mainLayout), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        loadFavorites()
        // Rebinds every row so the heart icons match the favorites just reloaded.
        adapter.notifyDataSetChanged()
    }

    /**
     * Adds up to five leading zeros until the length is six: "42" becomes "000042"; strings of six
     * or more characters are returned unchanged, and "" becomes "00000".
     */
    fun formatRecipeNumber(recipeNumber: String): String {
        var fixed = recipeNumber
        if (fixed.length < 6)
            fixed = "0$fixed"
        if (fixed.length < 6)
            fixed = "0$fixed"
        if (fixed.length < 6)
            fixed = "0$fixed"
        if (fixed.length < 6)
            fixed = "0$fixed"
        if (fixed.length < 6)
            fixed = "0$fixed"
        return fixed
    }

    /**
     * Returns the live in-memory string, including its '*' separators.
     */
    fun getMyFavorites(): String? {
        return myFavorites
    }

    /**
     * Returns the list field itself, so callers see later listener updates.
     */
    fun getReviewArray(): ArrayList<Int> {
        return reviewArray
    }

    fun getStarAverages(): ArrayList<Float> {
        return starAverages
    }

    /**
     * Building the BigDecimal from the float's string avoids the float's binary expansion; 3.25f
     * gives "3.25", which rounds half-up at scale 1 to 3.3.
     */
    fun roundStars(stars: Float, scale: Int): BigDecimal {
        return  BigDecimal(stars.toString() + "")
            .setScale(scale, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Replaces only the in-memory string and writes nothing to preferences; the adapter's contains
     * and replace calls expect the '*'-separated form.
     */
    fun setMyFavorites(favorites: String?) {
        myFavorites = favorites
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language = Locale.getDefault().language
        mAuth = FirebaseAuth.getInstance()
        // This context is used later by setupToolbar, setupRecyclerView and the adapter.
        appContext = requireContext()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        viewMain = inflater.inflate(R.layout.fragment_favorites, null)
        setupToolbar()

        val ref = FirebaseDatabase.getInstance().reference
        if (mAuth.currentUser != null)
            // Favorites for a signed-in user are written to Favorites/<uid>.
            databaseRef = ref.child("Favorites").child(mAuth.currentUser!!.uid)

        // loadRecipes must run first: loadRatings indexes reviewArray and starAverages, which
        // loadRecipes sizes to match recipes.
        loadRecipes()
        loadRatings()
        return viewMain
    }

    override fun onDestroyView() {
        ratingListeners.detachAll()
        super.onDestroyView()
    }

    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String, Any?>>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recipes_list, parent, false)
            return RecipeViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            // A null or empty list shows no items.
            return if (recipes != null && recipes.size != 0) recipes.size else 0
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            ImageLoader().loadImage(recipes!![position][numberKey].toString(), holder.photoView, appContext)
            // Counts lines by splitting on newlines after dropping trailing empty strings:
            // "a\nb\n" counts as 2.
            holder.ingredientsTextView.text = String.format(getString(R.string.ingredients_directions,
                recipes[position][ingredientsKey].toString()
                    .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString(),
                recipes[position][directionsKey].toString()
                    .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()))
            holder.titleTextView.text = recipes[position][titleKey] as CharSequence?
            holder.countTextView!!.text = reviewArray[position].toString()
            // Whole averages show no decimal (4.0 shows "4"); others show one decimal place (3.5
            // shows "3.5").
            if (floor(starAverages[position].toDouble()).toFloat() == starAverages[position])
                holder.starsTextView!!.text = String.format(roundStars(starAverages[position], 0).toString())
            else
                holder.starsTextView!!.text = String.format(roundStars(starAverages[position], 1).toString())

            // The listener captures the position at bind time; the size check stops a click from
            // indexing past the end of the list.
            holder.itemView.setOnClickListener { view: View? ->
                if (position < recipes.size) {
                    (activity as HomeActivity).openRecipe(recipes[position][numArrayKey] as Int)
                }
            }

            val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Odd positions are the right column in the two-span grid, so the outer margin goes on
            // the right; even positions put it on the left.
            if (position % 2 != 0)
                params.setMargins(
                    resources.getDimension(R.dimen.margin_inner).toInt(),
                    resources.getDimension(R.dimen.margin_inner).toInt(),
                    resources.getDimension(R.dimen.margin_outer).toInt(),
                    resources.getDimension(R.dimen.margin_inner).toInt())
            else
                params.setMargins(
                    resources.getDimension(R.dimen.margin_outer).toInt(),
                    resources.getDimension(R.dimen.margin_inner).toInt(),
                    resources.getDimension(R.dimen.margin_inner).toInt(),
                    resources.getDimension(R.dimen.margin_inner).toInt())

            holder.itemView.layoutParams = params

            // A row is a favorite when its padded number occurs anywhere in the in-memory
            // favorites string.
            if (myFavorites!!.contains(formatRecipeNumber(recipes[position][numberKey].toString()))) {
                holder.favoriteIconImageView!!
                    .setImageResource(R.drawable.ic_favorite)
                holder.favoriteIconImageView!!.setColorFilter(
                    ContextCompat.getColor(appContext, R.color.favorite_active))
            } else {
                holder.favoriteIconImageView!!
                    .setImageResource(R.drawable.ic_favorite_border)
                holder.favoriteIconImageView!!.setColorFilter(
                    ContextCompat.getColor(appContext, R.color.favorite_inactive))
            }

            holder.favoriteIconImageView!!.setOnClickListener { view: View? ->

                val editor = settings.edit()

                // Removal or addition is decided from the current favorites string, not from the
                // icon's state.
                if (myFavorites!!.contains(
                        formatRecipeNumber(recipes[position][numberKey].toString()))) {

                    holder.favoriteIconImageView!!.setImageResource(R.drawable.ic_favorite_border)
                    holder.favoriteIconImageView!!.setColorFilter(ContextCompat
                        .getColor(appContext, R.color.favorite_inactive))
                    // Drops the number with its separator: "000012*000042*" becomes "000012*".
                    myFavorites = myFavorites!!.replace(formatRecipeNumber(
                        recipes[position][numberKey].toString())+"*", "")
                    // The stored copy drops all separators, e.g. "000012".
                    val saveFavorites = myFavorites!!.replace("*", "")
                    editor.putString(myFavoritesKey, saveFavorites)
                    editor.apply()

                    if (databaseRef != null)
                        // Firebase receives the same separator-free string as SharedPreferences.
                        databaseRef!!.setValue(saveFavorites)

                    showSnackbar(getText(R.string.itmfrm) as String)

                } else {

                    holder.favoriteIconImageView!!
                        .setImageResource(R.drawable.ic_favorite)
                    holder.favoriteIconImageView!!.setColorFilter(ContextCompat
                        .getColor(appContext, R.color.favorite_active))
                    // The new number is appended to the separator-free string: "000012" plus
                    // "000042" gives "000012000042".
                    val saveFavorites = myFavorites!!.replace("*", "") +
                            formatRecipeNumber(recipes[position][numberKey].toString())
                    editor.putString(myFavoritesKey, saveFavorites)
                    editor.apply()

                    if (databaseRef != null)
                        databaseRef!!.setValue(saveFavorites)

                    // The in-memory string is updated after saving, with its separator, so later
                    // contains checks find the number.
                    myFavorites += formatRecipeNumber(recipes[position][numberKey].toString()) + "*"
                    showSnackbar(getText(R.string.itmto) as String)
                }
            }
        }

        /**
         * Holds the card's views; count, stars and favorite are nullable but are dereferenced with
         * !! in onBindViewHolder, so the item layout must contain them.
         */
        inner class RecipeViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val countTextView: TextView? = itemView.findViewById(R.id.textCount)
            val starsTextView: TextView? = itemView.findViewById(R.id.textStars)
            val photoView: SelectableRoundedImageView = itemView.findViewById<SelectableRoundedImageView>(R.id.imageRecipe)!!
            val titleTextView: TextView = itemView.findViewById(R.id.textTitle)
            val ingredientsTextView: TextView = itemView.findViewById(R.id.textIngredients)
            val favoriteIconImageView: ImageView? = itemView.findViewById(R.id.imageFavorite)
        }
    }
}
