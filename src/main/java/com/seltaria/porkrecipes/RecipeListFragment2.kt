/*
 * Shows one category or meal of recipes as a two-column grid, with a sort spinner, a favorite
 * toggle per card and live rating totals read from Firebase Realtime Database. onCreateView
 * filters the shared recipe cache into recipesList and wraps it in a RecipeAdapter. Each spinner
 * selection sorts that list in place, rebuilds the adapter and attaches one rating listener per
 * recipe, and those listeners write feeds and mark back into the same list objects. Favorites live
 * in SharedPreferences as joined six-digit numbers: loadSettings reads them into wishlist on every
 * resume, and each toggle writes them back to preferences and, for a signed-in user, to the
 * Favorites node.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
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
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.joooonho.SelectableRoundedImageView

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.floor

import app.recipes.ColorRes
import app.recipes.DimenRes
import app.recipes.DrawableRes
import app.recipes.IdRes
import app.recipes.ImageLoader
import app.recipes.LayoutRes
import app.recipes.Recipe
import app.recipes.RecipeListReader
import app.recipes.StringRes
import app.recipes.StyleRes

class RecipeListFragment2 : Fragment() {

    /**
     * Values below 100 select recipes by category; 100 and above select by meal, and setupToolbar
     * picks the title from the same number.
     */
    private var category: Int = 0
    /**
     * Set from requireContext in onCreate, so every later lifecycle step finds it non-null.
     */
    private var context: Context? = null
    /**
     * After onCreateView it is the same list object the adapter holds, so rating callbacks that
     * change its recipes show up on rebind.
     */
    private lateinit var recipesList: ArrayList<Recipe>
    private lateinit var database: DatabaseReference
    private lateinit var auth: FirebaseAuth

    /**
     * Stays null without a signed-in user, so the safe calls in the favorite toggle then skip the
     * remote write.
     */
    private var favoritesRef: DatabaseReference?=null
    /**
     * Reassigned for each recipe in loadRatings; only the last reference stays here, while every
     * listener's own reference is kept in ratingListeners.
     */
    private lateinit var itemRef: DatabaseReference
    /** Rating listeners with their references: replaced by loadRatings, removed in onDestroyView. */
    private val ratingListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    private lateinit var adapter : RecipeAdapter
    /**
     * Six-digit recipe numbers, each followed by '*', e.g. "000012*000034*"; the stored preference
     * holds the same numbers without stars.
     */
    private var wishlist: String = ""
    /**
     * Pixel width of the display, used so the sort dropdown spans the whole screen.
     */
    private var screenWidth= 0
    private lateinit var settings: SharedPreferences
    /**
     * Also decides which host activity the navigation and item clicks cast to.
     */
    private var showToolbar=true
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var prefsName:  String
    private var prefKey: String = ""
    private lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefsName="myfavoritesnew"
        prefKey ="numbers"
        // A missing argument falls back to category 0.
        category = arguments?.getInt("numCategory") ?: 0
        showToolbar = arguments?.getBoolean("isVisible", true) ?: true
        auth = FirebaseAuth.getInstance()
        recipesList = ArrayList()
        context = requireContext()
        screenWidth = resources.displayMetrics.widthPixels
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent; the view is returned at the end of this method and is kept
        // for the lookups in displayItems and setupToolbar.
        rootView = inflater.inflate(LayoutRes.recipeListFragment, null)

        // Must run before any sort, because loadRatings reads the database reference set here.
        initFirebase()

        // The recipe list is read once and cached on HomeActivity, then shared by every fragment
        // instance.
        if(HomeActivity.recipes ==null)
            HomeActivity.recipes = RecipeListReader(context!!).readRecipes()
        val allRecipes = HomeActivity.recipes!!

        val listItems: java.util.ArrayList<Recipe> = java.util.ArrayList<Recipe>()
        // Example: category 101 keeps only recipes whose meal is 101; category 3 keeps those whose
        // category is 3.
        if(category < 100) {

            for (i in allRecipes.indices) if (allRecipes[i].category == category) listItems.add(allRecipes[i])
        }
        else
        {
            for (i in allRecipes.indices) if (allRecipes[i].meal == category) listItems.add(allRecipes[i])
        }
        setupToolbar()
        // Order here fixes the spinner positions handled in onItemSelected below.
        val sortOptions = arrayOf<String>(getString(StringRes.sortIdAscending), getString(StringRes.sortIdDescending), getString(StringRes.sortByCount), getString(StringRes.sortByRating), getString(StringRes.sortNameAscending), getString(StringRes.sortNameDescending))
        val spinner = rootView.findViewById<Spinner>(IdRes.spinner)
        spinner.dropDownWidth = screenWidth
        val adapterSort = ArrayAdapter<String>(this.context!!, LayoutRes.spinnerItem, IdRes.spinnerText, sortOptions)
        adapterSort.setDropDownViewResource(LayoutRes.spinnerDropdownItem)
        spinner.adapter = adapterSort

        spinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?,
                position: Int, id: Long
            ) {
                // Positions follow the order of sortOptions, so both must change together. Every sort
                // rebuilds the adapter and reloads ratings. Ratings are fetched only here, so they
                // come once the spinner reports a selection.
                when (position) {
                    0 -> {
                        sortByIdAscending()
                    }
                    1 -> {
                        sortByIdDescending()
                    }
                    2 -> {
                        sortByCountThenRating()
                    }
                    3 -> {
                        sortByRatingThenCount()
                    }
                    4 -> {
                        sortByNameAscending()
                    }
                    5 -> {
                        sortByNameDescending()
                    }
                    else -> {
                        print("11")
                    }

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }


        recipesList.clear()
        // The filtered list replaces recipesList, so the sort methods and the adapter below work
        // on this one object.
        recipesList = listItems
        displayItems(listItems)
        return rootView
    }

    /**
     * Re-reading the favorites here lets changes made on other screens show when the list returns;
     * notifyDataSetChanged rebinds every card against the new wishlist.
     */
    override fun onResume() {
        super.onResume()
        loadSettings()
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        // Pending rating callbacks check for an empty list and do nothing once it is cleared.
        recipesList.clear()
        ratingListeners.detachAll()
        super.onDestroyView()
    }

    private fun displayItems(listItems: java.util.ArrayList<Recipe>) {

        val rv = rootView.findViewById<View>(IdRes.recyclerView) as RecyclerView
        // Each sort calls this again, creating a fresh adapter over the given list rather than
        // notifying the old one.
        rv.setHasFixedSize(true)

        val layoutManager = GridLayoutManager(context, 2)
        rv.layoutManager = layoutManager

         adapter = RecipeAdapter(listItems)
        rv.adapter = adapter
    }
    /**
     * Leaves wishlist unchanged when the key has never been written.
     */
    private fun loadSettings() {

        settings = requireActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        if (settings!!.contains(prefKey)) {
            wishlist = settings!!.getString(prefKey, "")!!
        }
        // separate the stored six-digit recipe numbers with '*'
        var i = wishlist.length / 6
        // Inserting from the last group back keeps earlier offsets valid: "000012000034" gets '*'
        // at 12, then at 6, giving "000012*000034*". The stars keep contains() in bindItem from
        // matching across two numbers, e.g. "012000" inside "000012000034".
        while (i > 0) {
            wishlist = StringBuilder(wishlist).insert(i * 6, "*").toString()
            i--
        }

    }
    /**
     * Listener i is tied to position i of the current order, which is why each sort re-runs this
     * after reordering.
     */
    private fun loadRatings() {
        // Listeners of an earlier sort hold positions in the old order.
        ratingListeners.detachAll()
        for (i in recipesList.indices) {
            // Ratings are keyed by the six-digit padded number, e.g. 42 becomes "000042".
            val num = padWithZeros(recipesList[i].number.toString())
            itemRef =
                database!!.child(getString(app.recipes.StringRes.ratingsNode)).child("user-posts").child(num)
            // Asks the Firebase client to keep this path synced locally.
            itemRef.keepSynced(true)
            // Reset so a recipe with no ratings shows zero until its listener reports; the count
            // and rating sorts therefore use values fetched by the listeners of the previous sort.
            recipesList!![i].feeds = 0
            recipesList!![i].mark = "0"
            val j = i
            val postListener: ValueEventListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (!recipesList.isEmpty()) {
                        // Every child counts toward feeds, including children without a starCount,
                        // which add nothing to the sum.
                        val feeds = dataSnapshot!!.childrenCount.toInt()
                        if (feeds > 0) {
                            val value = dataSnapshot.value as Map<String, Any>
                            val info = value.values.toTypedArray()
                            var mark = 0f
                            // Example: children with starCount 5, 4 and 4 give feeds 3 and mark
                            // "4.3333335", the text of the float average.
                            for (k in 0 until feeds) {
                                if ((info[k] as HashMap<String, Any>)["starCount"] != null) mark += ((info[k] as HashMap<String, Any>)["starCount"] as Long).toFloat()
                            }
                            recipesList!![j].feeds = feeds
                            recipesList!![j].mark = (mark / feeds).toString()
                        }
                        // Called even when there are no ratings, so the card rebinds with zero.
                        adapter!!.notifyItemChanged(j)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            // The reference is kept with its listener so both can be detached together later.
            ratingListeners.add(Pair(itemRef, itemRef.addValueEventListener(postListener)))
        }
    }
    private fun initFirebase() {
        // Logs one analytics event each time the list view is created.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        val bundle = Bundle()
        bundle.putString("full_text", "list screen")
        mFirebaseAnalytics.logEvent("list_screen", bundle)
        database = FirebaseDatabase.getInstance().reference

        if (auth.currentUser != null)
            favoritesRef =
                database!!.child("Favorites")!!.child(auth.currentUser!!.uid)
    }

    private fun setupToolbar() {
        val toolbar = rootView.findViewById<Toolbar>(IdRes.toolbar)


        // Any other number leaves the title as the layout sets it.
        when (category) {
            0 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle0)
            1 -> toolbar.title =  getString(app.recipes.StringRes.categoryTitle1)
            2 -> toolbar.title =  getString(app.recipes.StringRes.categoryTitle2)
            3 -> toolbar.title =getString(app.recipes.StringRes.categoryTitle3)
            4 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle4)
            5 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle5)
            6 -> toolbar.title =  getString(app.recipes.StringRes.categoryTitle6)
            7 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle7)
            8 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle8)
            9 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle9)
            10 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle10)
            11 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle11)
            12 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle12)
            13 -> toolbar.title = getString(app.recipes.StringRes.categoryTitle13)
            100 -> toolbar.title = getString(app.recipes.StringRes.mealTitle100)
            101 -> toolbar.title =  getString(app.recipes.StringRes.mealTitle101)
            102 -> toolbar.title =  getString(app.recipes.StringRes.mealTitle102)
            103 -> toolbar.title = getString(app.recipes.StringRes.mealTitle103)
        }



        toolbar.setTitleTextAppearance(context, StyleRes.toolbarTitle)
        toolbar.setTitleTextColor(ContextCompat.getColor(context!!, ColorRes.toolbarText))
        val upArrow = ResourcesCompat.getDrawable(resources, DrawableRes.upArrow, null)
        // Wrapping lets the tint apply to this drawable without changing how other views draw the
        // same resource.
        val upArrowWrapper = DrawableCompat.wrap(upArrow!!)
        DrawableCompat.setTint(upArrowWrapper, ContextCompat.getColor(context!!, ColorRes.toolbarText))
        toolbar.navigationIcon = upArrowWrapper

        // showToolbar decides the host: it must be HomeActivity when true and CategoryActivity when
        // false, or the cast throws. The item click follows the same rule.
        if(showToolbar)
            toolbar.setNavigationOnClickListener { (activity as HomeActivity).onBackPressed() }
        else
            toolbar.setNavigationOnClickListener { (activity as CategoryActivity).onBackPressed() }


        // Reads the same argument as showToolbar, so a hidden toolbar also means the
        // CategoryActivity host.
        val  viz = arguments?.getBoolean("isVisible", true) ?: true
        if (!viz) {
            toolbar.visibility = View.GONE
        }
    }
    private fun showSnackbar(message: String) {
        // Needs a view with this id in the host activity's layout.
        val snackbar = Snackbar.make(requireActivity().findViewById<ConstraintLayout>(IdRes.mainLayout), message, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }


    /**
     * Binds one card per recipe; items is the same list as recipesList, which the rating listeners
     * update by position.
     */
    inner class RecipeAdapter(private val items: ArrayList<Recipe>) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(LayoutRes.recipeListItem, parent, false)
            return RecipeViewHolder(v)
        }

        override fun onBindViewHolder(recipeViewHolder: RecipeViewHolder, i: Int) {
            bindItem(recipeViewHolder,i)
        }
        /**
         * Builds the text for counts, rating and ingredient summary, sets the favorite icon state
         * and wires the two click handlers for position i.
         */
        fun bindItem(recipeViewHolder: RecipeViewHolder, i: Int){
            recipeViewHolder.countView.text= items[i].feeds.toString()
            if(recipesList[i].feeds > 0){
                // Whole averages show without a decimal and others with one: mark "4.0" shows "4",
                // "4.3333335" shows "4.3".
                if(floor(items[i].mark.toFloat()) == items[i].mark.toFloat()) {
                    var receivedText: String = roundToScale(items[i].mark.toFloat(), 0).toString()
                    receivedText = String.format(receivedText)
                    recipeViewHolder.ratingView.text = receivedText
                }
                else
                {
                    var receivedText: String = roundToScale(items[i].mark.toFloat(), 1).toString()
                    receivedText = String.format(receivedText)
                    recipeViewHolder.ratingView.text = receivedText
                }
            }
            else
            {
                recipeViewHolder.ratingView.text = "0"
            }
            // Trailing empty entries are dropped, so "a\nb\n" counts as 2 lines.
            val ingredientLines = items[i].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val directionLines = items[i].direction.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            var receivedText=  getString(app.recipes.StringRes.ingredientsCount, ingredientLines.size.toString(), directionLines.size.toString())

            receivedText = String.format(receivedText)
            recipeViewHolder.ingredientsView.text =receivedText
            val imageHelper= ImageLoader()
            imageHelper.loadImage(items[i].number.toString(),  recipeViewHolder.photoView, context!!)
            recipeViewHolder.titleView.text = items[i].title
            val num=padWithZeros(items[i].number.toString())
            // Matches the padded number against the starred wishlist string, so the icon reflects
            // the state last read in loadSettings.
            if (wishlist!!.contains(num)) {
                recipeViewHolder.favoriteIcon?.setImageResource(DrawableRes.favoriteFilled)
                recipeViewHolder.favoriteIcon?.setColorFilter(ContextCompat.getColor(context!!, ColorRes.favoriteActive))

            } else {
                recipeViewHolder.favoriteIcon?.setImageResource(DrawableRes.favoriteBorder)
                recipeViewHolder.favoriteIcon?.setColorFilter(
                    ContextCompat.getColor(
                        context!!,
                        ColorRes.favoriteInactive
                    )
                )
            }
            // The handler keeps position i from bind time, so it acts on the recipe that was at i
            // when the card was bound.
            recipeViewHolder.favoriteIcon?.setOnClickListener {
                val editor = settings!!.edit()
                if (wishlist!!.contains(padWithZeros(recipesList[i].number.toString()))) {
                    recipeViewHolder.favoriteIcon?.setImageResource(DrawableRes.favoriteBorder)
                    recipeViewHolder.favoriteIcon?.setColorFilter((ContextCompat.getColor(context!!, ColorRes.favoriteInactive)))
                    // Removing "number*" keeps the remaining star-separated format intact; the
                    // stored and remote copies drop all stars.
                    wishlist = wishlist.replace(padWithZeros(items[i].number.toString()) + "*", "")
                    val str = wishlist.replace("*", "")
                    editor.putString(prefKey, str)
                    editor.apply()
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                    mFirebaseAnalytics.logEvent("dell_from_wishlist", bundle)
                    favoritesRef?.setValue(str)
                    showSnackbar(getText(app.recipes.StringRes.removedFromFavorites) as String)
                } else {
                    recipeViewHolder.favoriteIcon?.setImageResource(DrawableRes.favoriteFilled)
                    recipeViewHolder.favoriteIcon?.setColorFilter((ContextCompat.getColor(context!!, ColorRes.favoriteActive)))
                    // The stored string is the current numbers without stars plus the new one,
                    // e.g. "000012" plus "000034" gives "000012000034".
                    var str = wishlist.replace("*", "")
                    str += padWithZeros(items[i].number.toString())
                    editor.putString(prefKey, str)
                    editor.apply()
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle)
                    favoritesRef?.setValue(str)
                    // Appended with its star so the in-memory format stays the same as after
                    // loadSettings.
                    wishlist += "" + padWithZeros(items[i].number.toString()) + "*"
                    showSnackbar(getText(app.recipes.StringRes.addedToFavorites) as String)
                }
            }

            recipeViewHolder.itemView.setOnClickListener {
                    // Guards against a position past the current list size.
                    if (i < items.size) {
                        if (showToolbar)
                            (activity as HomeActivity).openRecipe(items[i].numArray)
                        else
                            (activity as CategoryActivity).openRecipe(items[i].numArray)
                    }
            }

            val params = recipeViewHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams

            // In the two-column grid odd positions are the right column and get the edge margin on
            // the right; even positions get it on the left.
            if (i % 2 != 0) {
                params.setMargins(
                    resources.getDimension(DimenRes.itemMargin).toInt(),
                    resources.getDimension(DimenRes.itemMargin).toInt(),
                    resources.getDimension(DimenRes.edgeMargin).toInt(), resources.getDimension(
                        DimenRes.itemMargin
                    ).toInt()
                )
            } else {
                params.setMargins(
                    resources.getDimension(DimenRes.edgeMargin).toInt(),
                    resources.getDimension(DimenRes.itemMargin).toInt(),
                    resources.getDimension(DimenRes.itemMargin).toInt(), resources.getDimension(
                        DimenRes.itemMargin
                    ).toInt()
                )
            }
            recipeViewHolder.itemView.layoutParams = params


        }

        /**
         * Looks up each card's child views once when the holder is created.
         */
        inner class RecipeViewHolder(view: View) : RecyclerView.ViewHolder(view){

            val photoView: SelectableRoundedImageView = itemView.findViewById(IdRes.photo)
            val titleView: TextView = itemView.findViewById(IdRes.titleText)
            val ingredientsView: TextView = itemView.findViewById(IdRes.ingredientsText)
            val countView: TextView = itemView.findViewById(IdRes.countText)
            val ratingView: TextView = itemView.findViewById(IdRes.ratingText)
            val favoriteIcon: ImageView = itemView.findViewById(IdRes.favoriteButton)

        }
    }

    private fun sortByNameAscending() {
        val listItems2: ArrayList<Recipe>  = ArrayList<Recipe>()
        // Titles compare by String.compareTo, so uppercase letters sort before lowercase.
        listItems2.addAll(recipesList.sortedWith(compareBy { it.title }))
        // sortedWith returns a copy, so clearing afterwards loses nothing and recipesList keeps
        // its identity for the adapter and listeners.
        recipesList.clear()
        recipesList.addAll(listItems2)
        displayItems(recipesList)
        loadRatings()
    }
    private fun sortByNameDescending() {

        val listItems2: ArrayList<Recipe>  = ArrayList<Recipe>()
        listItems2.addAll(recipesList.sortedWith(compareByDescending { it.title }))
        recipesList.clear()
        recipesList.addAll(listItems2)
        displayItems(recipesList)
        loadRatings()
    }

    private fun sortByCountThenRating() {
        // mark is compared as text, and title breaks ties so equal counts and ratings keep a fixed
        // order.
        val cmp = compareByDescending<Recipe>{ it.feeds }.thenByDescending { it.mark }.thenBy { it.title }

        val listItems2: ArrayList<Recipe>  = ArrayList<Recipe>()
        listItems2.addAll(recipesList.sortedWith(cmp))
        recipesList.clear()
        recipesList.addAll(listItems2)
        displayItems(recipesList)
        loadRatings()
    }

    private fun sortByRatingThenCount() {

        // Rating first, then count, then title; ratings here are those loaded before this sort
        // resets them.
        val cmp = compareByDescending<Recipe>{ it.mark }.thenByDescending { it.feeds }.thenBy { it.title }

        val listItems2: ArrayList<Recipe>  = ArrayList<Recipe>()
        listItems2.addAll(recipesList.sortedWith(cmp))

        recipesList.clear()
        recipesList.addAll(listItems2)
        displayItems(recipesList)
        loadRatings()
    }

    private fun sortByIdDescending() {
        val listItems2: ArrayList<Recipe>  = ArrayList<Recipe>()
        // Highest recipe number first.
        listItems2.addAll(recipesList.sortedWith(compareByDescending { it.number }))
        recipesList.clear()
        recipesList.addAll(listItems2)
        displayItems(recipesList)
        loadRatings()
    }
    private fun sortByIdAscending() {
        val listItems2: ArrayList<Recipe>  = ArrayList<Recipe>()
        // Lowest recipe number first; this is position 0 of the spinner.
        listItems2.addAll(recipesList.sortedWith(compareBy { it.number }))
        recipesList.clear()
        recipesList.addAll(listItems2)
        displayItems(recipesList)
        loadRatings()
    }
    /**
     * Left-pads with zeros up to six characters: "7" becomes "000007"; text of six or more
     * characters is returned unchanged.
     */
    fun padWithZeros(text: String): String {
        var txt=text
        if (txt.length < 6) txt = "0$txt"
        if (txt.length < 6) txt = "0$txt"
        if (txt.length < 6) txt = "0$txt"
        if (txt.length < 6) txt = "0$txt"
        if (txt.length < 6) txt = "0$txt"
        return txt
    }
    /**
     * Builds the BigDecimal from the float's decimal text rather than its binary value, so 4.25f
     * rounds HALF_UP at scale 1 to 4.3.
     */
    fun roundToScale(d: Float, scale: Int): BigDecimal {
        return BigDecimal("" + d).setScale(scale, RoundingMode.HALF_UP)
    }
}
