/*
 * Shows the user's favourite recipes as a two-column grid. On resume it reads a string of
 * six-digit codes from shared preferences and matches each code against the recipe list cached on
 * HomeActivity. It builds one map per match, rebuilds the adapter, and attaches one database
 * listener per row to fill in the rating count and average. Tapping a row opens the recipe through
 * HomeActivity. The bookmark icon removes the code from preferences and, when a user is signed in,
 * from their Favorites node, after which the listeners are reattached to the shifted positions.
 * Listeners are removed on pause.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recipes.ImageLoader
import app.recipes.R
import app.recipes.RecipeListReader
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.floor

class RecipeListFragment : Fragment() {

    private var rootView: View? = null
    private var language = ""
    /**
     * Concatenated six-character codes, for example "000042000107" for recipes 42 and 107;
     * onDeleteClick rewrites it and stores it under numbersKey.
     */
    private var recipeCodes: String? = ""
    private val numbersKey = "numbers"
    /**
     * Row maps written by RatingListener by position; the current adapter holds this same list
     * object.
     */
    internal var recipes: ArrayList<HashMap<String, Any>> = ArrayList()
    private var settings: SharedPreferences? = null
    private lateinit var context: Context
    /**
     * Read by RatingListener to bound positions and redraw rows; replaced on every loadRecipes.
     */
    internal lateinit var adapter: RecyclerView.Adapter<*>
    private var listView: RecyclerView? = null

    private val titleKey = "TITLE"
    private val numberKey = "NUMBER"
    private val numArrayKey = "NUMARRAY"
    private var ingredientsKey = "INGREDIENTS"
    private var directionsKey = "DIRECTIONS"
    private var kolKey = "KOL"
    private var markKey = "MARK"

    private lateinit var emptyLayout : ConstraintLayout

    private val prefsName = "myfavoritesnew"
    /**
     * Index of the last row opened; onResume scrolls back to it.
     */
    private var scrollPosition = 0

    private var mAuth: FirebaseAuth? = null
    /**
     * The signed-in user's Favorites node; it stays null when nobody is signed in, so a delete
     * then changes only local preferences.
     */
    private var database: DatabaseReference? = null
    private lateinit var layoutManager: GridLayoutManager

    private fun loadRecipes() {
        recipeNumbers.clear()
        recipes = ArrayList()
        recipes.clear()
        val codes = recipeCodes
        val recipeNum = CharArray(6)
        // Favourites are stored as one string of six-digit recipe codes
        if (codes != null)
            // Integer division drops a trailing partial code; for example, a 14-character string
            // yields two codes and ignores the last two characters.
            for (i in 0 until codes.length / 6) {
                codes.toCharArray(recipeNum, 0, i * 6, i * 6 + 6)
                recipeNumbers.add(String(recipeNum))
            }
        // The parsed recipe list is cached on HomeActivity, so RecipeListReader runs only while
        // that cache is null.
        if (HomeActivity.recipes == null)
            HomeActivity.recipes = RecipeListReader(context).readRecipes()
        // Rows follow the order of the stored codes, not of the recipe list; a code with no
        // matching number is skipped, and a repeated code gives a repeated row.
        for(i in 0 until recipeNumbers.size){
            // toInt drops leading zeros, so "000042" matches recipe number 42; a non-numeric code
            // throws NumberFormatException.
            val num = recipeNumbers[i].toInt()
            for (j in 0 until HomeActivity.recipes.size){
                val recipe = HomeActivity.recipes[j]
                if (recipe.number == num){
                    val map = HashMap<String, Any>()
                    map[titleKey] = recipe.title
                    map[numberKey] = recipe.number.toString()
                    map[numArrayKey] = recipe.numArray
                    map[ingredientsKey] = recipe.ingredients
                    map[directionsKey] = recipe.direction
                    // Count and mark start at zero until this row's RatingListener fills them.
                    map[kolKey] = 0
                    map[markKey] = 0.0f
                    recipes.add(map)
                    break
                }
            }
        }
        if (recipes.isNotEmpty()){
            listView?.visibility = View.VISIBLE
            emptyLayout.visibility = View.INVISIBLE
        }
        else {
            listView?.visibility = View.INVISIBLE
            emptyLayout.visibility = View.VISIBLE
        }
        // A new adapter is built on every load; loadRatings replaces the listeners of an earlier
        // load, which hold positions into the old list.
        setupRecyclerView()
        loadRatings()
    }

    /**
     * Needs listView and context set by onCreateView; each call creates a new layout manager and
     * adapter over the current recipes list.
     */
    private fun setupRecyclerView(){
        listView!!.setHasFixedSize(true)
        layoutManager = GridLayoutManager( context, 2)
        listView!!.layoutManager = layoutManager
        adapter = RecipeAdapter(recipes)
        listView!!.adapter = adapter
    }
    /**
     * With no stored key, recipeCodes keeps its last value, which starts empty.
     */
    private fun loadSettings(){
        if (settings!!.contains(numbersKey)) recipeCodes =
            settings!!.getString(numbersKey, "")
    }

    private var recipeNumbers = ArrayList<String>()
    /** Rating listeners with their references: loadRatings replaces them, onPause removes them. */
    private val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Attaches one listener per row under the db string, then user-posts, then the padded number;
     * the index i given to RatingListener is the row it will update.
     */
    private fun loadRatings(){
        ratingListeners.detachAll()
        val dataRef = FirebaseDatabase.getInstance().reference
        for (i in 0 until recipes.size) {
            // NUMBER holds the unpadded number string, so it is padded back to six characters to
            // form the database key.
            val recipeNum = padRecipeNumber(recipes[i]["NUMBER"] as String)
            val dataReference = dataRef.child(getText(R.string.db)
                .toString()).child("user-posts").child(recipeNum)
            dataReference.keepSynced(true)
            ratingListeners.add(Pair(dataReference, dataReference.addValueEventListener(RatingListener(i, this))))
        }
    }

    /**
     * Requires the host activity's layout to contain main_layout.
     */
    private fun showMessage(message: String) {
        Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.main_layout),
            message,
            Snackbar.LENGTH_SHORT).show()
    }


    /**
     * Reloads from preferences on every resume, which rebuilds the adapter and all rating
     * listeners before the scroll position is restored.
     */
    override fun onResume() {
        super.onResume()
        loadSettings()
        loadRecipes()
        // Restores the row last opened from this list, but only if that position is still in the
        // list.
        if (scrollPosition != -1)
            if (scrollPosition < layoutManager.itemCount)
                layoutManager.scrollToPosition(scrollPosition)
    }

    /**
     * While paused no rating listener stays attached; onResume reattaches them through
     * loadRecipes.
     */
    override fun onPause() {
        ratingListeners.detachAll()
        super.onPause()
    }

    /**
     * Sets the views, preferences and context that loadSettings and loadRecipes rely on, before
     * onResume calls them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.recipe_list, null)
        emptyLayout = rootView!!.findViewById(R.id.noLayout)
        listView = rootView!!.findViewById<RecyclerView>(R.id.list_recipes)!!

        language = Locale.getDefault().language

        mAuth = FirebaseAuth.getInstance()
        val dataRef = FirebaseDatabase.getInstance().reference
        if (mAuth!!.currentUser != null)
            database =
                dataRef.child("Favorites").child(mAuth!!.currentUser!!.uid)
        settings = requireActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        context = requireContext()
        return rootView
    }

    /**
     * Binds each row map to a recipe_item card; as an inner class it reads the fragment's keys,
     * settings, recipeCodes and views directly.
     */
    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String, Any>>) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        inner class RecipeViewHolder(view: View, viewType: Int) :
            RecyclerView.ViewHolder(view) {
            var kolView: TextView? = view.findViewById(R.id.kol_view)
            var markView: TextView? = view.findViewById(R.id.mark_view)
            var photoView: SelectableRoundedImageView = view.findViewById<SelectableRoundedImageView>(R.id.recipe_image_view)!!
            var titleView: TextView = view.findViewById(R.id.textTitle)
            var ingredientsView: TextView = view.findViewById(R.id.textIngredients)
            var thumbnailView: ImageView? = view.findViewById(R.id.thumbnail_view)
        }

        override fun getItemCount(): Int {
            return recipes.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recipe_item, parent, false)
            return RecipeViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            bindItem(holder, position)
        }

        /**
         * Passes the row's NUMARRAY value to HomeActivity.openRecipe and records the row for
         * onResume; an index beyond the list is ignored.
         */
        private fun onItemClick(i: Int, adapter: RecipeAdapter, fragment: RecipeListFragment, v: View) {
            if (i < adapter.recipes.size) {
                (fragment.activity as HomeActivity).openRecipe((adapter.recipes[i][numArrayKey]) as Int)
                scrollPosition = i
            }
        }

        /**
         * Removes one favourite from preferences, from the database when signed in, and from the
         * shown list, then shows a confirmation.
         */
        private fun onDeleteClick(fragment: RecipeListFragment, adapter: RecipeAdapter, i: Int, v: View) {
            val editor = settings!!.edit()
            // Removes every six-character slice equal to the padded code, so duplicates go
            // together and no code is matched across two neighbours.
            recipeCodes = recipeCodes!!.chunked(6).filter {
                it != fragment.padRecipeNumber(adapter.recipes[i][numberKey].toString())
            }.joinToString("")
            editor.putString(numbersKey, recipeCodes)
            editor.apply()
            // fragment.recipes is the same list object this adapter holds, so this removal is what
            // the notify calls below describe.
            fragment.recipes.removeAt(i)
            database?.setValue(recipeCodes)
            adapter.notifyItemRemoved(i)
            // Rows after i are rebound so their click handlers capture their new index; for
            // example, deleting row 1 of 4 rebinds positions 1 and 2.
            adapter.notifyItemRangeChanged(i, adapter.recipes.size - i)
            // The rating listeners hold positions too, so they are added again for the new ones.
            fragment.loadRatings()
            fragment.showMessage(fragment.getText(R.string.removed_str) as String)
            if (adapter.recipes.size == 0) {
                listView?.visibility = View.INVISIBLE
                emptyLayout.visibility = View.VISIBLE
            }
        }

        /**
         * Click handlers capture i at bind time, which is why positions after a deleted row must
         * be rebound.
         */
        fun bindItem(holder: RecipeViewHolder, i: Int) {
            val imgLoader = ImageLoader()
            imgLoader.loadImage(
                recipes[i][numberKey].toString(),
                holder.photoView, context)
            // Each count is the number of lines once trailing empty ones are dropped; for example,
            // "a\nb\n" counts 2.
            holder.ingredientsView.text = String.format(getString(
                R.string.ingreds_num_str,
                recipes[i][ingredientsKey].toString()
                    .split("\n".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray().size.toString(),
                recipes[i][directionsKey].toString()
                    .split("\n".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray().size.toString()))
            holder.titleView.text = recipes[i][titleKey] as String?
            holder.kolView!!.text = recipes[i][kolKey].toString()
            // A whole mark is shown without decimals and any other mark to one place; for example,
            // 4.0 shows "4" and 3.6666667 shows "3.7".
            if (floor(recipes[i][markKey] as Float) == recipes[i][markKey] as Float)
                holder.markView!!.text = String.format(roundTo((recipes[i][markKey]) as Float, 0).toString())
            else
                holder.markView!!.text = String.format(roundTo((recipes[i][markKey]) as Float, 1).toString())
            holder.itemView.setOnClickListener { v -> onItemClick(i, this, this@RecipeListFragment, v) }
            val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            // item_padding_side goes on the right for odd positions and on the left for even ones,
            // the outer edges of the two-column grid.
            if (i % 2 != 0)
                params.setMargins(this@RecipeListFragment.resources.getDimension(R.dimen.item_padding).toInt(),
                    this@RecipeListFragment.resources.getDimension(R.dimen.item_padding).toInt(),
                    this@RecipeListFragment.resources.getDimension(R.dimen.item_padding_side).toInt(),
                    this@RecipeListFragment.resources.getDimension(R.dimen.item_padding).toInt()
                )
            else
                params.setMargins(this@RecipeListFragment.resources.getDimension(R.dimen.item_padding_side).toInt(),
                    this@RecipeListFragment.resources.getDimension(R.dimen.item_padding).toInt(),
                    this@RecipeListFragment.resources.getDimension(R.dimen.item_padding).toInt(),
                    this@RecipeListFragment.resources.getDimension(R.dimen.item_padding).toInt()
                )
            holder.itemView.layoutParams = params
            // The bookmark icon acts as this row's remove button.
            holder.thumbnailView!!.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
            holder.thumbnailView!!.setColorFilter(ContextCompat.getColor(context, R.color.bookmarkColor))
            holder.thumbnailView!!.setOnClickListener { v -> onDeleteClick(this@RecipeListFragment, this,  i, v) }
        }
    }

    /**
     * Prefixes at most five zeros, so a string of one to five characters becomes six long, for
     * example "42" becomes "000042"; longer strings come back unchanged.
     */
    fun padRecipeNumber(str: String): String {
        var numberZeroes = str
        if (numberZeroes.length < 6) numberZeroes = "0$numberZeroes"
        if (numberZeroes.length < 6) numberZeroes = "0$numberZeroes"
        if (numberZeroes.length < 6) numberZeroes = "0$numberZeroes"
        if (numberZeroes.length < 6) numberZeroes = "0$numberZeroes"
        if (numberZeroes.length < 6) numberZeroes = "0$numberZeroes"
        return numberZeroes
    }

    /**
     * Builds the BigDecimal from the float's string form and rounds half-up; for example, 2.25f at
     * one place gives 2.3.
     */
    fun roundTo(d: Float, decimalPlace: Int): BigDecimal {
        return BigDecimal("" + d).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP)
    }
}
