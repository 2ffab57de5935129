/*
 * Shows a searchable, sortable list of recipes, limited to one category or meal code when the
 * "numCategory" extra is given. onCreate reads the shared recipes list, loading it once if it is
 * unset. It copies each matching recipe into a map of title, number string and index, then hands
 * that list to RecipeAdapter. The spinner and the search box then refill or reorder that same list
 * in place and notify the adapter. A banner ad is added unless the user counts as ad-free, and
 * BannerAdListener handles its load result.
 */
package com.seltaria.porkrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.joooonho.SelectableRoundedImageView

import app.recipes.ImageLoader
import app.recipes.R
import app.recipes.Recipe
import app.recipes.RecipeListReader

import com.seltaria.porkrecipes.HomeActivity.Companion.recipes

import java.util.Locale
import java.util.concurrent.TimeUnit

class SearchActivity : AppCompatActivity() {

    private lateinit var foodList: RecyclerView
    private lateinit var mAdapter: RecipeAdapter
    /**
     * The adapter holds this same list object, so every sort and filter clears and refills it
     * rather than assigning a new list.
     */
    private lateinit var recipeNameList: ArrayList<HashMap<String, Any>>
    /**
     * Empty means no filter. Otherwise it is compared as a string with a recipe's category, or
     * with its meal when the meal is 99 or more.
     */
    private var numCategory: String = ""
    private lateinit var spinner: Spinner
    private var numberKey = "NUMBER"
    private val titleKey = "TITLE"
    /**
     * The NUMARRAY value is used by openRecipeDetail as an index into recipes to fetch the full
     * Recipe.
     */
    private val numArrayKey = "NUMARRAY"
    /**
     * This is internal so BannerAdListener can build the fallback banner with it; onCreate assigns
     * it.
     */
    internal lateinit var con: Context
    private lateinit var mSettings : SharedPreferences
    private val prefsFileName = "premium"
    private val numbersKey = "numbers"
    private lateinit var searchView: SearchView
    /**
     * BannerAdListener sets adView to null and fills maxAdView when this banner fails to load.
     */
    internal var adView: AdView? = null
    internal var maxAdView: MaxAdView? = null

    /**
     * The banner is created only when the user is not ad-free. It gets a generated id so
     * ConstraintSet can position it later, and it is added to mainLayout before loading. If
     * mainLayout is not found, the AdView is still created but is never attached or loaded.
     */
    private fun loadBannerAd() {
        if (!isAdFree()) {
            val layout = findViewById<ConstraintLayout>(R.id.mainLayout)
            adView = AdView(this)
            adView?.let {
                it.id = View.generateViewId()
                if (layout != null) {
                    layout.addView(it)
                    it.adUnitId = getString(R.string.app_recipes_cast_id)
                    it.setAdSize(getAdSize())
                    val adRequest = AdRequest.Builder()
                        .build()
                    // Load the adView with the ad request.
                    it.loadAd(adRequest)
                    it.adListener = BannerAdListener(layout, this)
                }
            }

        }

    }
    /**
     * This must run after recipeNameList is filled and con is set, because the adapter keeps that
     * list and the layout manager uses con.
     */
    private fun setupRecyclerView() {
        foodList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(con)
        foodList.layoutManager = layoutManager

        mAdapter = RecipeAdapter(recipeNameList)
        foodList.adapter = mAdapter
    }


    /**
     * Ad-free means the "premium" prefs hold a non-empty "numbers" string, or a reward is still
     * active. For example, with nothing stored and a reward stamp from an hour ago, this returns
     * true.
     */
    private fun isAdFree() : Boolean {
        mSettings = getSharedPreferences(prefsFileName, MODE_PRIVATE)
        var number = ""
        if (mSettings.contains(numbersKey)) {
            number = mSettings.getString(numbersKey, "")!!
        }
        if ((number.isEmpty()) && (isRewardActive())) {
            // Any non-empty value marks ad-free; "1" only serves as a flag.
            number = "1"
        }
        return number.isNotEmpty()
    }


    /**
     * The title is textSearchBy formatted with the name of the category (codes 0 to 4) or meal
     * (codes 100 to 103) in numCategory. Any other value, including an empty one, gives plain
     * textSearch.
     */
    private fun setupToolbar() {
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)

        val toolbarTitle: String?

        when (numCategory) {
            "0" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textCategory0))
            }
            "1" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textCategory1))
            }
            "2" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textCategory2))
            }
            "3" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textCategory3))
            }
            "4" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textCategory4))
            }
            "100" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textMeal100))
            }
            "101" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textMeal101))
            }
            "102" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textMeal102))
            }
            "103" -> {
                toolbarTitle = getString(R.string.textSearchBy)
                myToolbar.title = String.format(toolbarTitle, getString(R.string.textMeal103))
            }
            else -> {
                myToolbar.title = getString(R.string.textSearch)
            }
        }

        myToolbar.setTitleTextAppearance(con, R.style.ToolbarTitleText)
        myToolbar.setTitleTextColor(ContextCompat.getColor(con, R.color.colorToolbarTitle))
        setSupportActionBar(findViewById(R.id.searchToolbar))

    }

    /**
     * Each sort builds a sorted copy, then clears and refills recipeNameList in place, so the
     * adapter sees the new order once notifyDataSetChanged runs.
     */
    private fun sortByTitleAsc() {
        val list = ArrayList<HashMap<String, Any>>()
        list.addAll(recipeNameList.sortedWith(TitleAscComparator()))
        recipeNameList.clear()
        recipeNameList.addAll(list)
        mAdapter.notifyDataSetChanged()

    }

    private fun sortByTitleDesc() {
        val list = ArrayList<HashMap<String, Any>>()
        list.addAll(recipeNameList.sortedWith(TitleDescComparator()))
        recipeNameList.clear()
        recipeNameList.addAll(list)
        mAdapter.notifyDataSetChanged()
    }

    private fun sortByNumberDesc() {
        val list = ArrayList<HashMap<String, Any>>()
        list.addAll(recipeNameList.sortedWith(NumberDescComparator()))
        recipeNameList.clear()
        recipeNameList.addAll(list)
        mAdapter.notifyDataSetChanged()
    }

    private fun sortByNumberAsc() {
        val list = ArrayList<HashMap<String, Any>>()
        list.addAll(recipeNameList.sortedWith(NumberAscComparator()))
        recipeNameList.clear()
        recipeNameList.addAll(list)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * The "reward" prefs keep a millisecond timestamp as a string, and the reward lasts one day
     * from it. For example, a stamp 3,600,000 ms old is under 86,400,000, so this returns true. A
     * value of one character or none counts as no reward.
     */
    private fun isRewardActive() : Boolean {
        val currentClientTimestamp = System.currentTimeMillis()
        val preferencesReward = getSharedPreferences("reward", MODE_PRIVATE)
        var number = ""

        if (preferencesReward.contains("numbers")) {
            number = preferencesReward.getString("numbers", "")!!
        }

        return number.length > 1 && currentClientTimestamp - number.toLong() < TimeUnit.DAYS.toMillis(
            1
        )
    }

    /**
     * The adaptive banner API takes a width in dp, so the pixel width is divided by density. For
     * example, 1080 px at density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()

        display.getMetrics(outMetrics)

        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Without the extra, numCategory stays empty and every recipe is listed.
        if (intent != null) {
            if (intent.getStringExtra("numCategory") != null) {
                numCategory = intent.getStringExtra("numCategory")!!
            }
        }
        foodList = findViewById(R.id.recipeListFind)
        loadBannerAd()
        con = this

        setupToolbar()

        recipeNameList = ArrayList()

        // recipes lives in HomeActivity's companion and is shared across activities; it is read
        // from storage only when it is still null.
        if (recipes == null)
            recipes = RecipeListReader(con).readRecipes()

        for (i in recipes!!.indices) {
            if(numCategory.isNotEmpty()) {
                // When a recipe's meal code is 99 or more, that code can match numCategory;
                // otherwise only the category can match. For example, "101" picks recipes with
                // meal 101, and "2" picks category 2.
                if (((recipes!![i].meal >= 99) && (recipes!![i].meal.toString() == numCategory))
                    || (recipes!![i].category.toString() == numCategory)
                ) {
                    val map = HashMap<String, Any>()
                    map[titleKey] = recipes!![i].title
                    // The number is stored as a string, and the number comparators parse it back
                    // to an int.
                    map[numberKey] = recipes!![i].number.toString()
                    map[numArrayKey] = recipes!![i].numArray
                    recipeNameList.add(map)
                }
            } else {
                val map = HashMap<String, Any>()
                map[titleKey] = recipes!![i].title
                map[numberKey] = recipes!![i].number.toString()
                map[numArrayKey] = recipes!![i].numArray
                recipeNameList.add(map)
            }

        }

        setupRecyclerView()

        val width = resources.displayMetrics.widthPixels

        val sortOptions = arrayOf(getString(R.string.textSortNumberAsc), getString(R.string.textSortNumberDesc),
            getString(R.string.textSortTitleAsc), getString(R.string.textSortTitleDesc))

        spinner = findViewById(R.id.spinner)
        // The sort drop-down spans the full screen width.
        spinner.dropDownWidth = width


        val spinnerArrayAdapter = ArrayAdapter(con, R.layout.spinner_item, R.id.spinnerItemText, sortOptions)

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinner.adapter = spinnerArrayAdapter

        // The position matches the order of sortOptions. Spinner also reports its first selection,
        // so the list starts sorted by number ascending.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                when (position) {
                    0 -> sortByNumberAsc()
                    1 -> sortByNumberDesc()
                    2 -> sortByTitleAsc()
                    3 -> sortByTitleDesc()
                    else -> System.out.print("11")
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}

        }

    }

    /**
     * The search item is expanded at once. searchView is assigned only here, so onNewIntent
     * depends on the menu having been created.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val menuItem = menu.findItem(R.id.action_search)

        if (menuItem != null) {
            menuItem.expandActionView()
            searchView = menuItem.actionView as SearchView

            searchView.setIconifiedByDefault(true)
            searchView.setBackgroundColor(
                ContextCompat.getColor(this, R.color.colorBackground)
            )

            // The inner text field and plate are found by AppCompat's own ids so they can be
            // restyled.
            val searchEditText = searchView.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)

            searchEditText.setHintTextColor(ContextCompat.getColor(con, R.color.colorHint))
            searchEditText.setTextColor(ContextCompat.getColor(con, R.color.colorSearchText))
            searchEditText.textSize = 16f

            searchView.queryHint = getText(R.string.textSearchHint)
            val plate = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)

            plate.setBackgroundColor(
                ContextCompat.getColor(this, R.color.colorBackground)
            )

            // Removes the width cap so the search field can fill the toolbar.
            searchView.maxWidth = Integer.MAX_VALUE
            searchEditText.typeface = ResourcesCompat.getFont(con, R.font.main_font)

            menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                // Collapsing the search view leaves the activity through onBackPressed.
                override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {

                    onBackPressed()
                    return false    // Return true to collapse action view
                }

                override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                    return false    // Return true to expand action view
                }
            })


            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Each keystroke rebuilds the list from all recipes and re-sorts it.
                override fun onQueryTextChange(newText: String): Boolean {
                    filterRecipes(newText)
                    mAdapter.notifyDataSetChanged()
                    return false
                }
            })
            // Returning false from onQueryTextSubmit lets SearchView send the search intent for
            // this activity, and onNewIntent receives it.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }
        return super.onCreateOptionsMenu(menu)
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // setQuery fires onQueryTextChange, which runs the filter; false means the query is not
        // submitted again.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            searchView.setQuery(query, false)
        }
    }


    /**
     * A recipe matches when its lowercased title joined to its lowercased ingredients contains the
     * lowercased text, and it also passes the same category rule as onCreate. Empty text matches
     * every recipe. The result is re-sorted by the spinner's current choice, which also notifies
     * the adapter.
     */
    fun filterRecipes(findText: String) {
        recipeNameList.clear()
        for (i in 0 until recipes!!.size) {

            val lowerText = findText.lowercase(Locale.ROOT)
            // if the recipe includes the search text, add it to the list
            if ((recipes!![i].title.lowercase(Locale.ROOT) +
                        recipes!![i].ingredients.lowercase(Locale.ROOT)).contains(lowerText)) {

                if(numCategory.isNotEmpty()) {
                    if (((recipes!![i].meal >= 99) && (recipes!![i].meal.toString() == numCategory))
                        || (recipes!![i].category.toString() == numCategory)) {
                        val map = HashMap<String, Any>()
                        map[titleKey] = recipes!![i].title
                        map[numberKey] = recipes!![i].number.toString()
                        map[numArrayKey] = recipes!![i].numArray
                        recipeNameList.add(map)
                    }
                } else {
                    val map = HashMap<String, Any>()
                    map[titleKey] = recipes!![i].title
                    map[numberKey] = recipes!![i].number.toString()
                    map[numArrayKey] = recipes!![i].numArray
                    recipeNameList.add(map)
                }
            }
        }

        when (spinner.selectedItemPosition) {
            0 -> sortByNumberAsc()
            1 -> sortByNumberDesc()
            2 -> sortByTitleAsc()
            3 -> sortByTitleDesc()
            else -> System.out.print("11")
        }
    }

    /**
     * Shows one row per map plus a trailing footer row, or just the footer when the list is empty.
     * For example, 5 maps give 6 items, and position 5 is the footer.
     */
    inner class RecipeAdapter constructor(private val recipeNames: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * This differs from the 0 that super.getItemViewType returns for ordinary rows.
         */
        private val footerViewType = 1

        /**
         * Footer views have no title or image, so those stay null for footer holders.
         */
        inner class RecipeViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {

            var titleView: TextView? = null
                private set
            var imageView: SelectableRoundedImageView? = null
                private set

            init {
                if(viewType != footerViewType) {
                    titleView = view.findViewById(R.id.recipeTitle)
                    imageView = view.findViewById(R.id.recipeImage)
                }
            }
        }

        /**
         * The full Recipe is found by the row's NUMARRAY index and passed as a one-element
         * ArrayList extra under "numRecipe". Positions past the list do nothing.
         */
        private fun openRecipeDetail(i: Int, activity: SearchActivity, view: View) {
            if (i < activity.recipeNameList.size) {
                val details = Intent(activity, RecipeActivity::class.java)
                val recipe = ArrayList<Recipe>()
                recipe.add(recipes!![activity.recipeNameList[i]["NUMARRAY"] as Int])
                details.putExtra("numRecipe", recipe)
                activity.startActivity(details)

            }
        }

        /**
         * The footer position fails the size check, so nothing is bound to it. The click listener
         * keeps the position it was bound with.
         */
        fun bindItem(holder: RecipeViewHolder, i: Int) {
            if (i < recipeNames!!.size) {
                val imageLoader = ImageLoader()
                val recipeNumber = recipeNames[i]["NUMBER"].toString()
                imageLoader.loadSmallImage(recipeNumber, holder.imageView!!, con)

                holder.titleView!!.text = recipeNames[i]["TITLE"] as CharSequence?
                val activity = this@SearchActivity

                holder.itemView.setOnClickListener { view ->
                    openRecipeDetail(i, activity, view)
                }
            }
        }

        override fun getItemCount (): Int {
            if (recipeNames == null) {
                return 0
            }
            return if (recipeNames.size != 0) {
                recipeNames.size + 1
            } else 1

        }

        /**
         * The position equal to the list size is the footer slot added by getItemCount.
         */
        override fun getItemViewType(position: Int): Int {
            if(position == recipeNames!!.size) {
                return footerViewType
            }
            return super.getItemViewType(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val itemView : View

            when (viewType) {
                footerViewType -> {
                    itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_footer, parent, false)
                }
                else -> {
                    itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_recipe, parent, false)
                }
            }
            return RecipeViewHolder(itemView, viewType)
        }

        /**
         * onCreateViewHolder makes only RecipeViewHolder instances, so this cast holds for footers
         * too.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as RecipeViewHolder , position)
        }

    }

}
