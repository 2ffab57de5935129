/*
 * Shows the user's saved recipes in a two-column grid, with rating counts and averages read live
 * from Firebase Realtime Database. On each resume the saved ID string is read from
 * SharedPreferences and split into six-character IDs. Each ID is matched against the full recipe
 * list, and the matches are turned into maps that the fragment and the adapter share. A value
 * listener for each item then writes the rating count and average into those maps and refreshes
 * the row. The remove button rewrites the saved string, shrinks the shared list and registers the
 * listeners again.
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import app.recipes.DimenRes
import app.recipes.DrawableRes
import app.recipes.IdRes
import app.recipes.ImageLoader
import app.recipes.LayoutRes
import app.recipes.Recipe
import app.recipes.RecipeListReader
import app.recipes.StringRes
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.floor

class RecipesFragment : Fragment() {


    private lateinit var auth: FirebaseAuth

    /**
     * The adapter receives this same list instance, so rating updates and removals made here
     * change what the grid shows. Each map is keyed by the constants below.
     */
    private lateinit var recipeNameList: ArrayList<HashMap<String, Any>>
        /**
         * Concatenated six-character recipe IDs. It stays at its last value when the preference
         * key is absent.
         */
        private var recipeNumbers: String? = ""

        private lateinit var adapter: RecipeAdapter
        private lateinit var settings: SharedPreferences

        /**
         * SharedPreferences file name and the key under which the saved ID string is stored.
         */
        private val PREFS_NAME = "mymade"
        private val NUMBERS = "numbers"

        private val TITLE = "TITLE"
        private val NUMBER = "NUMBER"
        private val NUMARRAY = "NUMARRAY"
        private val INGREDIENTS = "INGREDIENTS"
        private val DIRECTIONS = "DIRECTIONS"
        private val KOL = "KOL"
        private val MARK = "MARK"

    private lateinit var rootView: View
    private lateinit var nolayoutView: ConstraintLayout
        private lateinit var recyclerView: RecyclerView
        private lateinit var layoutManager: GridLayoutManager
        private lateinit var appContext: Context
        // Position of the last opened recipe, restored in onResume
        private var scrollPosition = 0
    private lateinit var language: String




    ///////////////////////////////////////////
    // HELPERS
    ///////////////////////////////////////////
    private val recipeIds = ArrayList<String>()
    /** Rating listeners with their queries: fetchRatings replaces them, onPause removes them. */
    private val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Rebuilds the display list from the saved IDs, in saved order, then shows either the grid or
     * the empty-state view. It recreates the adapter and re-registers the rating listeners.
     */
    private fun populateRecipes() {
        recipeIds.clear()
        recipeNameList = ArrayList()

        // Parse the recipe number string into individual IDs
        var arr = CharArray(6)
        if (recipeNumbers != null) {
            // Only whole six-character slices are taken, and any trailing remainder is ignored.
            // For example, "000042001337" yields "000042" and "001337".
            for (i in 0 until recipeNumbers!!.length / 6) {
                recipeNumbers!!.toCharArray(arr, 0, i * 6, i * 6 + 6)
                recipeIds.add(String(arr))
            }
        }

        // Read all recipes once and cache them in HomeActivity
        val allRecipes = HomeActivity.recipes
            ?: RecipeListReader(appContext).readRecipes().also { HomeActivity.recipes = it }

        // For each saved recipe ID, find it in the loaded list and add to display
        for (i in recipeIds.indices) {
            // Leading zeros are dropped by the conversion, so "000042" becomes 42 to compare with
            // Recipe.number.
            val neededId = recipeIds[i].toInt()

            // A linear scan that stops at the first match. An ID saved twice produces two grid
            // entries, and an ID with no match is skipped.
            for (currentRecipe: Recipe in allRecipes) {
                if (currentRecipe.number == neededId) {
                    val recipeMap = HashMap<String, Any>()
                    recipeMap[TITLE] = currentRecipe.title
                    recipeMap[NUMBER] = currentRecipe.number.toString()
                    recipeMap[NUMARRAY] = currentRecipe.numArray
                    recipeMap[INGREDIENTS] = currentRecipe.ingredients
                    recipeMap[DIRECTIONS] = currentRecipe.direction
                    // The count and average start at zero and stay there until a rating snapshot
                    // with children arrives.
                    recipeMap[KOL] = 0
                    recipeMap[MARK] = 0.0f

                    recipeNameList.add(recipeMap)
                    break
                }
            }
        }

        // Show/hide empty state
        if (recipeNameList.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            nolayoutView.visibility = View.INVISIBLE
        } else {
            recyclerView.visibility = View.INVISIBLE
            nolayoutView.visibility = View.VISIBLE
        }

        setupRecyclerView()
        fetchRatings()
    }

    /**
     * A new layout manager and adapter are created on every rebuild, and onResume reads itemCount
     * from this layout manager.
     */
    private fun setupRecyclerView() {
        recyclerView.setHasFixedSize(true)
        layoutManager = GridLayoutManager(appContext, 2) // number of columns
        recyclerView.layoutManager = layoutManager

        adapter = RecipeAdapter(recipeNameList)
        recyclerView.adapter = adapter
    }

    /**
     * Must run before populateRecipes so that the parse uses the current saved string.
     */
    private fun loadRecipeNumbers() {
        if (settings.contains(NUMBERS)) {
            recipeNumbers = settings.getString(NUMBERS, "")
        }
    }

    /**
     * Attaches one value listener per list item to the posts node of that recipe's padded number.
     * Each listener captures the item's position at registration time.
     */
    private fun fetchRatings() {
        ratingListeners.detachAll()
        val mDatabase = FirebaseDatabase.getInstance().reference

        for (i in recipeNameList.indices) {
            val position = i
            // The database key is the six-digit padded form, while the map holds the unpadded
            // number string.
            val currentNumber = padRecipeNumber(recipeNameList[i][NUMBER] as String)
            val query = mDatabase.child(getText(StringRes.databaseRoot).toString()).child("user-posts").child(currentNumber)
            query.keepSynced(true)
            // The listener is added for every item on each onResume and kept until onPause, so it
            // fires on later rating changes too.
            ratingListeners.add(Pair(query, query.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {}

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Children without a starCount still count in the divisor. For example, stars
                    // 5 and 4 plus one child without stars give KOL 3 and MARK 9/3 = 3.0.
                    val childrenCount = dataSnapshot.childrenCount.toInt()
                    if (childrenCount > 0) {
                        var starSum = 0.0f

                        // The snapshot's children are read in the order of the map's values, and
                        // the first childrenCount of them are summed.
                        val mapObject = dataSnapshot.value as Map<String, Any>
                        val arrayObject = mapObject.values.toTypedArray()

                        for (j in 0 until childrenCount) {
                            val node = arrayObject[j] as HashMap<String, Any>
                            if (node["starCount"] != null) {
                                starSum += (node["starCount"] as Long).toFloat()
                            }
                        }

                        recipeNameList[position][KOL] = childrenCount
                        recipeNameList[position][MARK] = starSum / childrenCount
                    }
                    // The row is refreshed even when there are no children, and it then keeps its
                    // zero values.
                    adapter.notifyItemChanged(position)
                }
            })))
        }
    }

    override fun onResume() {
        super.onResume()

        // The fields set in onCreateView are used here, so this relies on onCreateView having run
        // first.
        loadRecipeNumbers()
        populateRecipes()

        if (scrollPosition != -1) {
            // The bound check keeps a stored position from past the end of the list, for example
            // after items were removed, out of the scroll call.
            if (scrollPosition < layoutManager.itemCount) {
                layoutManager.scrollToPosition(scrollPosition)
            }
        }
    }

    override fun onPause() {
        ratingListeners.detachAll()
        super.onPause()
    }

    /**
     * Left-pads with up to five zeros to a length of six. For example, "42" becomes "000042", and
     * a value of six or more characters comes back unchanged.
     */
    fun padRecipeNumber(value: String): String {
        var value = value
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        if (value.length < 6) value = "0$value"
        return value
    }

    /**
     * Builds the BigDecimal from the float's decimal string and rounds half up. For example, 2.25f
     * becomes 2.3 at scale 1.
     */
    fun roundToScale(value: Float, scale: Int): BigDecimal {
        return BigDecimal("" + value).setScale(scale, BigDecimal.ROUND_HALF_UP)
    }

    ///////////////////////////////////////////
    // OVERRIDES
    ///////////////////////////////////////////
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflating with a null parent means that parent layout params from the container are not
        // applied to the root view.
        rootView = inflater.inflate(LayoutRes.fragmentRecipes, null)

        nolayoutView = rootView.findViewById(IdRes.noLayout)

            recyclerView = rootView.findViewById<RecyclerView>(IdRes.recyclerView)!!
            language = Locale.getDefault().language

        auth = FirebaseAuth.getInstance()

            // The private preferences file holds the saved recipe IDs read in loadRecipeNumbers
            // and rewritten by the remove button.
            settings = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            appContext = requireContext()

        return rootView
    }


    ///////////////////////////////////////////
    // ADAPTER
    ///////////////////////////////////////////
    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class RecipeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            val kolView: TextView? = itemView.findViewById(IdRes.textKol)
            val markView: TextView? = itemView.findViewById(IdRes.textMark)
            val photoView: SelectableRoundedImageView = itemView.findViewById<SelectableRoundedImageView>(IdRes.imageRecipe)!!
            val titleView: TextView = itemView.findViewById(IdRes.textTitle)
            val ingredientsView: TextView = itemView.findViewById(IdRes.textIngredients)
            val iconView: ImageView? = itemView.findViewById(IdRes.buttonRemove)
        }

        /**
         * A null or empty list both give zero rows.
         */
        override fun getItemCount(): Int = if (recipes.isNullOrEmpty()) 0 else recipes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.itemRecipesList, parent, false)
            return RecipeViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            with(holder as RecipeViewHolder) {
                with(recipes!![position]) {
                    ImageLoader().loadImage(get(NUMBER).toString(), photoView, appContext)

                    // Count ingredient lines and direction lines
                    val numIngredients = get(INGREDIENTS).toString()
                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    val numDirections = get(DIRECTIONS).toString()
                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    ingredientsView.text = String.format(
                        getString(StringRes.ingredientsAndSteps,
                            numIngredients.toString(),
                            numDirections.toString())
                    )

                    titleView.text = get(TITLE) as CharSequence?
                    kolView!!.text = get(KOL).toString()

                    val mark = get(MARK) as Float
                    // A whole-number average is shown without decimals and any other average with
                    // one decimal. For example, 4.0 shows as "4" and 3.6666667 shows as "3.7".
                    if (floor(mark.toDouble()).toFloat() == mark) {
                        markView!!.text = String.format(roundToScale(mark, 0).toString())
                    } else {
                        markView!!.text = String.format(roundToScale(mark, 1).toString())
                    }

                    itemView.setOnClickListener {
                        // The position is captured at bind time, so this check stops a stale
                        // listener from indexing past the list after removals.
                        if (position < recipes.size) {
                            (activity as HomeActivity).openRecipe(recipes[position][NUMARRAY] as Int)
                            scrollPosition = position
                        }
                    }

                    // Set grid column margins
                    val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
                    // With two columns, odd positions are in the right column and get the outer
                    // margin on the right. Even positions get it on the left.
                    if (position % 2 != 0) {
                        layoutParams.setMargins(
                            resources.getDimension(DimenRes.marginInner).toInt(),
                            resources.getDimension(DimenRes.marginInner).toInt(),
                            resources.getDimension(DimenRes.marginOuter).toInt(),
                            resources.getDimension(DimenRes.marginInner).toInt()
                        )
                    } else {
                        layoutParams.setMargins(
                            resources.getDimension(DimenRes.marginOuter).toInt(),
                            resources.getDimension(DimenRes.marginInner).toInt(),
                            resources.getDimension(DimenRes.marginInner).toInt(),
                            resources.getDimension(DimenRes.marginInner).toInt()
                        )
                    }
                    itemView.layoutParams = layoutParams

                    // Remove-from-list button
                    iconView!!.setImageResource(DrawableRes.iconRemove)
                    iconView!!.setOnClickListener {
                        val editor = settings.edit()
                        // Every six-character slice equal to the padded ID is removed from the
                        // saved string, so no ID is matched across two neighbours.
                        recipeNumbers = recipeNumbers!!.chunked(6).filter {
                            it != padRecipeNumber(recipes[position][NUMBER].toString())
                        }.joinToString("")
                        editor.putString(NUMBERS, recipeNumbers)
                        editor.apply()

                        // The adapter's list is the same instance, so this also removes the row
                        // from its data.
                        recipeNameList.removeAt(position)
                        notifyItemRemoved(position)
                        // Rows after the removed one are rebound, so their click and remove
                        // listeners capture their new positions.
                        notifyItemRangeChanged(position, recipes.size - position)
                        // The rating listeners hold positions too, so they are added again.
                        fetchRatings()

                        // Only the change to empty is handled here, because a non-empty grid is
                        // already visible.
                        if (recipes.size == 0) {
                            recyclerView.visibility = View.INVISIBLE
                            nolayoutView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }
}
