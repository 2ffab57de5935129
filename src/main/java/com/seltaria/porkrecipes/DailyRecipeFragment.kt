/*
 * Shows a home screen as one vertical list: a row of category shortcuts, a recipe of the day with
 * its review count, average mark and favourite and share buttons, a horizontal row of three
 * recipes picked at random from the last ten entries of HomeActivity.recipes, and a grid of
 * category tiles. onCreate sets up the context, the preferences store and the sign-in handle.
 * onCreateView then picks the recipes once and attaches rating listeners, which write into
 * feedCount, kolStarsRandom, kolFeedNew and kolStarsNew and then rebind the matching row.
 * Favourites live in the favorites string, which is mirrored to SharedPreferences and, for
 * signed-in users, to a database node that onResume listens to. Rows are redrawn through
 * notifyItemChanged on mAdapter, and the adapters read the fragment's fields each time they bind.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.joooonho.SelectableRoundedImageView
import app.recipes.ImageLoader
import app.recipes.R
import app.recipes.RecipeListReader
import java.math.BigDecimal
import java.util.Random
import kotlin.math.floor

/**
 * Adapters are inner classes so they can read the fragment's fields and call getString, getText,
 * activity and the favourite and rating helpers directly.
 */
class DailyRecipeFragment : Fragment() {
    /**
     * Kept across onCreateView calls: once inflated, the same view is returned again and the
     * random picks are not redone.
     */
    private var viewMain : View? = null
    private lateinit var mAdapter: DailyAdapter
    /**
     * Set in onCreate, so every later lifecycle step and every adapter that uses con!! relies on
     * onCreate having run first.
     */
    private var con: Context? = null
    /**
     * Assigned only in onCreateView when recipes are present; onResume uses it for signed-in
     * users, so it must be assigned before the first resume.
     */
    private lateinit var mDatabase: DatabaseReference
    private lateinit var mAuth: FirebaseAuth
    /**
     * Set on a signed-in resume and never cleared, so favourite toggles keep writing to the
     * database after onPause removes the listener.
     */
    private var favoritesRef : DatabaseReference ?= null
    /** Added to favoritesRef in onResume, removed in onPause. */
    private var favoritesListener : ValueEventListener? = null
    /**
     * Local store of the favourites string under numbersKey, as six-digit recipe numbers joined
     * with no separator.
     */
    private lateinit var mSettings: SharedPreferences
    private val numbersKey = "numbers"
    /**
     * In-memory form of the favourites, with a star after each six-digit number, e.g.
     * "000012*000345*"; the stars keep contains checks aligned to whole numbers.
     */
    private var favorites: String? = ""
    /**
     * Index into HomeActivity.recipes of the recipe shown in the daily card and used by the share
     * title.
     */
    private var numDay = 0
    /**
     * Number of reviews found for the daily recipe; stays 0 until its rating listener reports at
     * least one review.
     */
    private var feedCount = 0
    /**
     * Average star count of the daily recipe, shown with no decimals when it is whole and one
     * decimal otherwise.
     */
    private var kolStarsRandom = 0F
    /**
     * Scratch value for the random picks in onCreateView; only the values copied into listRandom
     * matter afterwards.
     */
    private var randomIndex = 0
    /**
     * Three distinct recipe indices for the random row. kolFeedNew and kolStarsNew run in parallel
     * with it, so slot j of each belongs to listRandom[j].
     */
    private lateinit var listRandom: ArrayList<Int>
    private lateinit var kolFeedNew : ArrayList<Int>
    private lateinit var kolStarsNew : ArrayList<Float>
    /** Rating listeners with their queries, added in onCreateView and removed in onDestroyView. */
    private val ratingListeners = ArrayList<Pair<Query, ValueEventListener>>()

    /**
     * Gives mAdapter one category entry, which makes its item count four: menu, daily recipe,
     * random row and category grid.
     */
    private fun setupCategories()
    {
        val dataset = ArrayList<Map<String, CharSequence>>()
        val categories = HashMap<String, CharSequence>()
        categories["TITLE"] = getText(R.string.textCategory1)
        dataset.add(categories)

        // Called on each onCreateView, so a reused viewMain gets a fresh DailyAdapter; the rating
        // listeners notify whichever mAdapter is current.
        val recView = viewMain!!.findViewById<RecyclerView>(R.id.recycleView)
        recView.setHasFixedSize(true)
        recView.layoutManager = LinearLayoutManager(con!!)

        mAdapter = DailyAdapter(dataset)
        recView.adapter = mAdapter
    }

    /**
     * Builds a long dynamic link to the recipe page, asks the dynamic links service to shorten it
     * and shares the short link as plain text. Sharing waits for that asynchronous result.
     */
    private fun shareRecipe(number: String)
    {
        // The page name uses the six-digit form, e.g. number "7" gives "recipe000007.html" under
        // linkDomain.
        val link = Uri.parse(getString(R.string.linkDomain)+"recipe" + padRecipeNumber(number)+".html")
        val dynamicLinkDomain = getString(R.string.domen_deeplink)
        val siteUrl = getText(R.string.siteUrl)
        val sitePath = getText(R.string.sitePath)
        // The preview image URL is built from the same padded number as the page link, so both
        // point at the same recipe.
        val pictSource = "$siteUrl" + sitePath + "images/img" + padRecipeNumber(
            number
        ) + ".jpg"
        val pictUrl = Uri.parse(pictSource)
        val dynamicLink = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(link)
            .setDomainUriPrefix(dynamicLinkDomain)
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(requireActivity().packageName)
                    .setMinimumVersion(getString(R.string.version_for_share_link).toInt())
                    .build()
            )
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle(HomeActivity.recipes[numDay].title)
                    .setImageUrl(pictUrl)
                    .build()
            )
            .buildDynamicLink()

        val dynamicLinkUri = dynamicLink.uri
        // Only the success listener is attached: the share sheet opens once the short link
        // arrives.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(dynamicLinkUri)
            .buildShortDynamicLink()
            .addOnSuccessListener { shortDynamicLink ->
                val shortLink = shortDynamicLink.shortLink
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
                startActivity(Intent.createChooser(shareIntent, getText(R.string.shareChooserTitle)))
            }
    }

    /**
     * Turns the stored favourites into the starred form and rebinds the daily card and the random
     * row so their heart icons follow it.
     */
    private fun refreshFavorites()
    {
        // When the key exists, the starred string is rebuilt from the plain stored value;
        // otherwise the current favorites value is used as it is.
        if (mSettings.contains(numbersKey))
        {
            favorites = mSettings.getString(numbersKey,"")
        }
        if (favorites != null)
        {
            // Number of whole six-character numbers in the string, e.g. "000012000345" has length
            // 12, so a is 2.
            var a = favorites!!.length
            a /= 6
            // Stars are inserted from the end backwards so earlier offsets do not move: inserting
            // at 12 and then at 6 turns "000012000345" into "000012*000345*".
            while (a>0)
            {
                val temp = StringBuilder(favorites!!)
                temp.insert(a*6, "*")
                favorites = temp.toString()
                a--
            }
        }
        // Items 1 and 2 are the daily card and the random row, the only rows that show favourite
        // state.
        mAdapter.notifyItemChanged(1)
        mAdapter.notifyItemChanged(2)
    }

    private fun showMessage(messageText: String)
    {
        // Needs an activity layout with id mainLayout, since the snackbar is anchored there.
        Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.mainLayout), messageText, Snackbar.LENGTH_SHORT)
            .show()
    }

    /**
     * Signed-in users start from the local copy and take favourites from the database once it
     * answers; signed-out users use the local copy only.
     */
    override fun onResume() {
        super.onResume()
        // For signed-in users, the local favourites are shown at once and the database then sends
        // its copy.
        val currentUser = mAuth.currentUser
        if (currentUser != null) {
            refreshFavorites()
            // Favourites are stored per user under Favorites/<uid> as the plain concatenated
            // number string.
            favoritesRef = mDatabase.child("Favorites").child(currentUser.uid)
            // A listener is added on every resume and removed in onPause.
            favoritesRef!!.keepSynced(true)
            favoritesListener = favoritesRef!!.addValueEventListener(object:ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot)
                {
                    // A missing node arrives as a null value and leaves the local favourites
                    // unchanged.
                    if (dataSnapshot.value != null)
                    {
                        favorites = dataSnapshot.value!!.toString()
                        // The remote value is saved first because refreshFavorites reloads it from
                        // the preferences before adding the stars.
                        val editor = mSettings.edit()
                        editor.putString(numbersKey, favorites)
                        editor.apply()
                        refreshFavorites()
                    }
                }
            })
        }
        else
        {
            refreshFavorites()
        }
    }

    /**
     * Removing the listener here pairs it with the one added in onResume, so resumes do not stack
     * listeners.
     */
    override fun onPause() {
        favoritesListener?.let { favoritesRef?.removeEventListener(it) }
        favoritesListener = null
        super.onPause()
    }


    /**
     * Lays out the home list by position: 0 is the category shortcut menu, 1 the daily recipe, 2
     * the random row and 3 the category grid. The view type and the bind logic are both chosen by
     * position.
     */
    inner class DailyAdapter(private val dataset: ArrayList<Map<String, CharSequence>>?) : RecyclerView.Adapter<DailyAdapter.DailyViewHolder>()
    {
        private val viewTypeRecipe = 1
        private val viewTypeCards = 2
        private val viewTypeNew = 3
        /**
         * Holds the pool made by the most recently created holder of the random-row or category
         * type; positions 2 and 3 attach whichever pool is current when they bind.
         */
        var recycledViewPool : RecyclerView.RecycledViewPool? = null

        /**
         * Only the views of the given type are looked up, so the other fields stay null and each
         * bind branch may use only the fields its type sets.
         */
        inner class DailyViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view){
            var textHeader : TextView? = null
            var recycleView : RecyclerView? = null
            var textMore : TextView? = null
            var cardFirst : CardView? = null
            var cardSecond : CardView? = null
            var cardThird : CardView? = null
            var cardFourth : CardView? = null
            var textTitle : TextView? = null
            var imageRecipe : SelectableRoundedImageView? = null
            var textKol : TextView? = null
            var textMark : TextView? = null
            var cardRecipe : CardView? = null
            var textIngredients : TextView? = null
            var buttonFavor : ImageView? = null
            var buttonShare : ImageView? = null

            init {
                when (viewType) {
                    viewTypeRecipe -> {
                        textTitle = view.findViewById(R.id.textTitle)
                        imageRecipe = view.findViewById(R.id.imageRecipe)
                        textKol = view.findViewById(R.id.textKol)
                        textMark = view.findViewById(R.id.textMark)
                        cardRecipe = view.findViewById(R.id.cardRecipe)
                        textIngredients = view.findViewById(R.id.textIngredients)
                        buttonFavor = view.findViewById(R.id.buttonFavor)
                        buttonShare = view.findViewById(R.id.buttonShare)
                    }
                    viewTypeCards -> {
                        cardFirst = view.findViewById(R.id.cardFirst)
                        cardSecond = view.findViewById(R.id.cardSecond)
                        cardThird = view.findViewById(R.id.cardThird)
                        cardFourth = view.findViewById(R.id.cardFourth)
                    }
                    viewTypeNew -> {
                        textHeader = view.findViewById(R.id.textHeader)
                        recycleView = view.findViewById(R.id.recycleView)
                        textMore = view.findViewById(R.id.textMore)
                        recycledViewPool = RecyclerView.RecycledViewPool()
                    }
                    else -> {
                        textHeader = view.findViewById(R.id.textHeader)
                        recycleView = view.findViewById(R.id.recycleView)
                        recycledViewPool = RecyclerView.RecycledViewPool()
                    }
                }
            }
        }

        /**
         * With the one entry from setupCategories this returns 4, which covers positions 0 to 3 in
         * onBindViewHolder.
         */
        override fun getItemCount(): Int {
            //кол-во рецептов + верх главный для категории - 1 + случайные рецепты для меню - 1 + список категорий - 1
            if (dataset == null) return 0
            return if (dataset.size!=0) 3 + dataset.size else 3
        }

        /**
         * Position 3 and beyond fall through to the default type, which onCreateViewHolder
         * inflates as the category layout.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> viewTypeCards
                1 -> viewTypeRecipe
                2 -> viewTypeNew
                else -> super.getItemViewType(position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailyViewHolder {
            val itemView : View = when (viewType) {
                viewTypeRecipe ->  LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_main_daily, parent, false)
                viewTypeCards-> LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_for_menu, parent, false)
                viewTypeNew-> LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_recycleview_new, parent, false)
                else -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_daily_category, parent, false)
            }

            return DailyViewHolder(itemView,viewType)
        }

        /**
         * Each position has its own view type, so a holder is only ever rebound to its own row and
         * the fields that row uses are set.
         */
        override fun onBindViewHolder(holder: DailyViewHolder, position: Int) {
            when (position) {
                0 -> {
                    // The shortcut menu is shown only when the first recipe's meal is not 0;
                    // otherwise the row is collapsed to zero height and hidden.
                    if (HomeActivity.recipes[0].meal != 0) {
                        // The shortcuts pass 100, 102, 103 and 101 to openCategory, and the first
                        // card opens 100.
                        holder.cardFirst!!.setOnClickListener { (activity as HomeActivity).openCategory(100) }
                        holder.cardSecond!!.setOnClickListener { (activity as HomeActivity).openCategory(102) }
                        holder.cardThird!!.setOnClickListener { (activity as HomeActivity).openCategory(103) }
                        holder.cardFourth!!.setOnClickListener { (activity as HomeActivity).openCategory(101) }
                    }
                    else
                    {
                        val layoutParams = holder.itemView.layoutParams
                        layoutParams.height = 0
                        holder.itemView.layoutParams = layoutParams
                        holder.itemView.visibility = View.GONE
                    }
                }
                1 -> {
                    // Runs again on each notifyItemChanged(1), so it picks up new review counts
                    // and favourite state from the fragment fields.
                    val recipes = HomeActivity.recipes

                    holder.textTitle!!.text = recipes[numDay].title
                    val image = ImageLoader()
                    // The image key is the recipe number as a string; ImageLoader decides how it
                    // is fetched.
                    image.loadLargeImage(recipes[numDay].number.toString(),holder.imageRecipe!!,con!!)

                    // numDay is read when the card is clicked, so the recipe opened is the one
                    // current at that time.
                    holder.cardRecipe!!.setOnClickListener {
                        (activity as HomeActivity).openRecipe(HomeActivity.recipes[numDay].numArray)
                    }

                    holder.textKol!!.text = feedCount.toString()//рецензий
                    // When a is 0 the listener does not run, so the mark stays 0.
                    if (floor(kolStarsRandom) == kolStarsRandom)
                        // roundUp returns a BigDecimal, e.g. 4.0 gives "4" and 3.6666667 gives
                        // "3.7" because half-up rounding is used at one decimal.
                        holder.textMark!!.text = String.format(roundUp(kolStarsRandom,0).toString())//бальность рецепта
                    else
                        holder.textMark!!.text = String.format(roundUp(kolStarsRandom,1).toString())

                    // Counts lines after dropping trailing empty pieces, e.g. "salt\npork\n"
                    // splits into three pieces and counts 2.
                    val numberOfIngredients = recipes[numDay].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
                    val numberOfSteps = recipes[numDay].direction.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
                    val text = getString(R.string.ingredientsCount,numberOfIngredients,numberOfSteps)
                    holder.textIngredients!!.text = String.format(text)//кол-во ингредиентов

                    //проверяем является ли рецепт избранным и устанавливаем для него соответствующее состояние
                    if (favorites!!.contains(padRecipeNumber(recipes[numDay].number.toString()))) {
                        // The check looks for the padded six-digit number in the starred
                        // favourites string.
                        holder.buttonFavor!!.setImageResource(R.drawable.icon_favorite_on)
                        holder.buttonFavor!!.setColorFilter(ContextCompat.getColor(con!!, R.color.colorFavoriteOn))
                    }
                    else {
                        holder.buttonFavor!!.setImageResource(R.drawable.icon_favorite_off)
                        holder.buttonFavor!!.setColorFilter(ContextCompat.getColor(con!!, R.color.colorFavoriteOff))
                    }

                    //добавление и удаление рецепта к избранному
                    holder.buttonFavor!!.setOnClickListener {
                        // The click handler decides from the current favorites value, not from the
                        // icon, so repeated taps alternate between adding and removing.
                        val editor = mSettings.edit()
                        val favor = padRecipeNumber(HomeActivity.recipes[numDay].number.toString())
                        if (favorites!!.contains(favor)){
                            holder.buttonFavor!!.setImageResource(R.drawable.icon_favorite_off)
                            holder.buttonFavor!!.setColorFilter(ContextCompat.getColor(con!!, R.color.colorFavoriteOff))
                            // Removal deletes the number with its star, e.g. "000012*000345*"
                            // minus "000012" leaves "000345*".
                            favorites = favorites!!.replace(favor + "*", "")
                            // Storage and the database take the plain form without stars, and the
                            // in-memory string keeps the stars.
                            var temp = favorites!!.replace("*", "")
                            editor.putString(numbersKey, temp)
                            editor.apply()
                            if (favoritesRef != null)
                                // Writing the database value also makes the onResume listener fire
                                // while it is attached, which reloads the preferences and stars
                                // the string again.
                                favoritesRef!!.setValue(temp)
                            showMessage(getText(R.string.messageRemoved) as String)
                        }
                        else {
                            holder.buttonFavor!!.setImageResource(R.drawable.icon_favorite_on)
                            holder.buttonFavor!!.setColorFilter(ContextCompat.getColor(con!!, R.color.colorFavoriteOn))
                            var temp = favorites!!.replace("*", "")
                            // Adding puts the new number at the end, e.g. plain "000012" plus
                            // "000345" becomes "000012000345".
                            temp += favor
                            editor.putString(numbersKey, temp)
                            editor.apply()
                            if (favoritesRef != null)
                                favoritesRef!!.setValue(temp)
                            // The in-memory string gets the same number plus a star, so it stays
                            // in step with what was stored.
                            favorites += favor + "*"
                            showMessage(getText(R.string.messageAdded) as String)
                        }
                    }
                    // Share uses the daily recipe as it is when the button is tapped.
                    holder.buttonShare!!.setOnClickListener {
                        shareRecipe(HomeActivity.recipes[numDay].number.toString())
                    }
                }
                2 -> {
                    // The random row is rebuilt on each notifyItemChanged(2) from the rating
                    // listeners.
                    val recipes = HomeActivity.recipes

                    // The random row is shown only when the first recipe has `new` set to a value
                    // other than 0. Otherwise it collapses like the menu row.
                    if (recipes.first().`new` != 0) {//проверяем есть ли новые рецепты, иначе убрать кнопку вызова
                        holder.recycleView!!.setHasFixedSize(true)
                        // Attaches the adapter's current shared pool to this nested list.
                        holder.recycleView!!.setRecycledViewPool(recycledViewPool)
                        holder.textHeader!!.text = getString(R.string.textRandomRecipes)

                        val layoutManager =
                            LinearLayoutManager(con!!, LinearLayoutManager.HORIZONTAL, false)
                        layoutManager.initialPrefetchItemCount = 3
                        holder.recycleView!!.layoutManager = layoutManager

                        // A new adapter is made on every bind, so it shows the latest kolFeedNew
                        // and kolStarsNew values with no further notify.
                        val adapter = RandomRecipeAdapter(listRandom)
                        holder.recycleView!!.adapter = adapter
                        // The "more" text calls openFavorites on the host activity.
                        holder.textMore!!.setOnClickListener {
                           (activity as HomeActivity).openFavorites()
                        }
                    } else {
                        val layoutParams = holder.itemView.layoutParams
                        layoutParams.height = 0
                        holder.itemView.layoutParams = layoutParams
                        holder.itemView.visibility = View.GONE
                    }
                }
                3 -> {
                    // The grid is two columns wide and its tiles open categories by position.
                    holder.textHeader!!.text = getText(R.string.textCategories)
                    // Only the size of this list is used: four entries give four tiles, whatever
                    // values they hold.
                    val categories = arrayListOf(0,0,0,0)

                    holder.recycleView!!.setRecycledViewPool(recycledViewPool)
                    val layoutManager = GridLayoutManager(con!!,2)
                    layoutManager.initialPrefetchItemCount = 3
                    holder.recycleView!!.layoutManager = layoutManager

                    val adapter = CategoryAdapter(categories)
                    holder.recycleView!!.adapter = adapter
                }
            }
        }
    }

    /**
     * Shows the category tiles. Each bound position loads its own image and title resource and
     * passes its position to openCategory.
     */
    inner class CategoryAdapter(private val dataset: ArrayList<Int>?) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>()
    {
        inner class CategoryViewHolder(view: View, option: Int) : RecyclerView.ViewHolder(view) {
            lateinit var imageRecipe : SelectableRoundedImageView
            lateinit var textCategory: TextView

            init {
                imageRecipe = view.findViewById(R.id.imageRecipe)
                textCategory = view.findViewById(R.id.textCategory)
            }
        }

        /**
         * Returns the list's size, so an empty or null list shows no tiles.
         */
        override fun getItemCount(): Int {
            if (dataset == null) return 0
            return if (dataset.size != 0) dataset.size else 0
        }

        // A type of its own: the random row's list may share this list's recycled view pool.
        override fun getItemViewType(position: Int): Int = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val adapterLayout: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_item_category, parent, false)

            return CategoryViewHolder(adapterLayout, viewType)
        }

        /**
         * The branch for each position is fixed in code, so getItemCount sets how many of these
         * branches are reached.
         */
        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            when (position)
            {
                0 -> {
                    val pict = getString(R.string.imageCategory1)
                    val image = ImageLoader()
                    image.loadImage(pict,holder.imageRecipe,con!!)
                    // The position is passed as the category index, so tile order must match the
                    // category numbering in openCategory.
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.textCategory.text = getString(R.string.textCategory0)
                }
                1 -> {
                    val pict = getString(R.string.imageCategory2)
                    val image = ImageLoader()
                    image.loadImage(pict,holder.imageRecipe,con!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position)}
                    holder.textCategory.text = getString(R.string.textCategory1)
                }
                2 -> {
                    val pict = getString(R.string.imageCategory3)
                    val image = ImageLoader()
                    image.loadImage(pict,holder.imageRecipe,con!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position)}
                    holder.textCategory.text = getString(R.string.textCategory2)
                }
                3 -> {
                    val pict = getString(R.string.imageCategory4)
                    val image = ImageLoader()
                    image.loadImage(pict,holder.imageRecipe,con!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position) }
                    holder.textCategory.text = getString(R.string.textCategory3)
                }
                4 -> {
                    val pict = getString(R.string.imageCategory5)
                    val image = ImageLoader()
                    image.loadImage(pict,holder.imageRecipe,con!!)
                    holder.itemView.setOnClickListener { (activity as HomeActivity).openCategory(position)}
                    holder.textCategory.text = getString(R.string.textCategory4)
                }
            }
        }
    }

    /**
     * Shows the random picks. Each position indexes listRandom for the recipe and kolFeedNew and
     * kolStarsNew for its ratings, so all three lists must stay the same length.
     */
    inner class RandomRecipeAdapter(private val mDataset: ArrayList<Int>?) : RecyclerView.Adapter<RandomRecipeAdapter.RandomRecipeViewHolder>()
    {
        inner class RandomRecipeViewHolder(view: View, option: Int) : RecyclerView.ViewHolder(view) {
            lateinit var textTitle : TextView
            lateinit var imageRecipe : SelectableRoundedImageView
            lateinit var textKol : TextView
            lateinit var textMark : TextView
            lateinit var textIngredients : TextView
            lateinit var buttonFavor : ImageView

            init {
                textTitle = view.findViewById(R.id.textTitle)
                imageRecipe = view.findViewById(R.id.imageRecipe)
                textKol = view.findViewById(R.id.textKol)
                textMark = view.findViewById(R.id.textMark)
                textIngredients = view.findViewById(R.id.textIngredients)
                buttonFavor = view.findViewById(R.id.buttonFavor)
            }
        }

        /**
         * Equals the size of listRandom, which onCreateView fills with exactly three entries.
         */
        override fun getItemCount(): Int {
            if (mDataset == null) return 0
            return mDataset.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RandomRecipeViewHolder {
            val adapterLayout: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_random_list, parent, false)

            return RandomRecipeViewHolder(adapterLayout, viewType)
        }

        override fun onBindViewHolder(holder: RandomRecipeViewHolder, position: Int) {
            val recipeList = HomeActivity.recipes

            // mDataset holds recipe indices, not recipe numbers: the title and image come from
            // HomeActivity.recipes at that index.
            holder.textTitle.text = recipeList[mDataset!![position]].title
            val image = ImageLoader()
            image.loadImage(recipeList[mDataset[position]].number.toString(),holder.imageRecipe,con!!)
            // The position is captured at bind time; the adapter is rebuilt on every rebind of its
            // row, so it stays valid for this list.
            holder.itemView.setOnClickListener {
                (activity as HomeActivity).openRecipe(HomeActivity.recipes[mDataset[position]].numArray)
            }
            // Review count and mark for this slot, filled by the rating listener attached for
            // listRandom at the same index.
            holder.textKol.text = kolFeedNew[position].toString()
            // Marks are formatted the same way as the daily card: no decimals when whole, one
            // decimal otherwise.
            if (floor(kolStarsNew[position]) == kolStarsNew[position])
                holder.textMark.text = String.format(roundUp(kolStarsNew[position],0).toString())
            else
                holder.textMark.text = String.format(roundUp(kolStarsNew[position],1).toString())

            // Counts ingredient lines and direction lines the same way as the daily card.
            val numberOfIngredients = recipeList[mDataset[position]].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
            val numberOfSteps = recipeList[mDataset[position]].direction.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString()
            val text = getString(R.string.ingredientsCount,numberOfIngredients,numberOfSteps)
            holder.textIngredients.text = String.format(text)

            //проверяем является ли рецепт избранным и устанавливаем для него соответствующее состояние
            if (favorites!!.contains(padRecipeNumber(recipeList[mDataset[position]].number.toString()))) {
                // Favourite state is checked against the starred favorites string, as in the daily
                // card.
                holder.buttonFavor.setImageResource(R.drawable.icon_favorite_on)
                holder.buttonFavor.setColorFilter(ContextCompat.getColor(con!!, R.color.colorFavoriteOn))
            }
            else {
                holder.buttonFavor.setImageResource(R.drawable.icon_favorite_off)
                holder.buttonFavor.setColorFilter(ContextCompat.getColor(con!!, R.color.colorFavoriteOff))
            }

            //добавление и удаление рецепта к избранному
            holder.buttonFavor.setOnClickListener {
                // Toggling here updates the same favorites string, preferences key and database
                // node as the daily card. The daily card shows the change only after its row is
                // rebound.
                val editor = mSettings.edit()
                val favor = padRecipeNumber(HomeActivity.recipes[mDataset[position]].number.toString())
                if (favorites!!.contains(favor)){
                    holder.buttonFavor.setImageResource(R.drawable.icon_favorite_off)
                    holder.buttonFavor.setColorFilter(ContextCompat.getColor(con!!, R.color.colorFavoriteOff))
                    // Removes the number together with its star, keeping the other entries' stars
                    // in place.
                    favorites = favorites!!.replace(favor + "*", "")
                    val temp1 = favorites!!.replace("*", "")
                    editor.putString(numbersKey, temp1)
                    editor.apply()
                    if (favoritesRef != null)
                        favoritesRef!!.setValue(temp1)
                    showMessage(getText(R.string.messageRemoved) as String)
                }
                else {
                    holder.buttonFavor.setImageResource(R.drawable.icon_favorite_on)
                    holder.buttonFavor.setColorFilter(ContextCompat.getColor(con!!, R.color.colorFavoriteOn))
                    // The plain stored form is rebuilt from the starred string before the new
                    // number is added.
                    var temp = favorites!!.replace("*", "")
                    temp += favor
                    editor.putString(numbersKey, temp)
                    editor.apply()
                    // The database is written only after a signed-in resume has set favoritesRef.
                    if (favoritesRef != null)
                        favoritesRef!!.setValue(temp)
                    // The in-memory string gains the number with its star to match the stored
                    // plain string.
                    favorites += favor + "*"
                    showMessage(getText(R.string.messageAdded) as String)
                }
            }
        }
    }

    /**
     * Returns the cached view if one exists. Rating listeners are attached on every call and
     * collected in ratingListeners.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val random = Random()
        // Recipes are read once into the shared HomeActivity list when no other screen has loaded
        // them.
        if (HomeActivity.recipes == null) {
            HomeActivity.recipes = RecipeListReader(con!!).readRecipes()
        }

        if (viewMain == null)
        {
            // Inflated only once; later calls reuse it, so the random picks and numDay survive
            // view recreation.
            viewMain = inflater.inflate(R.layout.layout_daily_fragment, null)
            listRandom = ArrayList()
            kolFeedNew = ArrayList()
            kolStarsNew = ArrayList()
            // With no arguments or no numDay key, the index falls back to 50.
            numDay = arguments?.getInt("numDay", 50) ?: 50
            if (numDay < 0){
                // A negative argument asks for a random recipe, from index 0 up to size minus 2.
                numDay = random.nextInt(HomeActivity.recipes.size-1)
            }

            // Picks come from the last ten indices, e.g. with 100 recipes the range is 90 to 99.
            randomIndex = HomeActivity.recipes.size - 1 - random.nextInt(10)
            kolFeedNew.add(0)
            kolStarsNew.add(0F)
            // Each pick also adds a zero review count and a zero mark, so the parallel lists stay
            // in step.
            listRandom.add(randomIndex)
            // pick a second index that differs from the first
            while (listRandom.size > 0)
            {
                randomIndex = HomeActivity.recipes.size - 1 - random.nextInt(10)
                // The loop condition always holds once the first pick is in the list, so it ends
                // only through break, when a different index is drawn.
                if (randomIndex != listRandom[0])
                {
                    listRandom.add(randomIndex)
                    kolFeedNew.add(0)
                    kolStarsNew.add(0F)
                    break
                }
            }

            // pick a third index that differs from the first two
            while (listRandom.size > 0)
            {
                // A third pick is accepted only when it differs from both earlier ones, giving
                // three distinct indices.
                randomIndex = HomeActivity.recipes.size - 1 - random.nextInt(10)
                if (randomIndex != listRandom[0] && randomIndex != listRandom[1])
                {
                    listRandom.add(randomIndex)
                    kolFeedNew.add(0)
                    kolStarsNew.add(0F)
                    break
                }
            }
        }

        // Setup and database listeners are skipped when there are no recipes, and mDatabase is
        // then not assigned.
        if (HomeActivity.recipes != null && HomeActivity.recipes.size > 0)
        {
            setupCategories()
            mDatabase = FirebaseDatabase.getInstance().reference
            // Ratings live under <ratingsNode>/user-posts/<six-digit recipe number>, with one
            // child per review.
            var ratingsQuery : Query = mDatabase.child(getText(R.string.ratingsNode).toString()).child("user-posts")
                .child(padRecipeNumber(HomeActivity.recipes[numDay].number.toString()))
            // keepSynced keeps this path cached locally by the database client, so counts can show
            // from the local copy.
            ratingsQuery.keepSynced(true)
            ratingListeners.add(Pair(ratingsQuery, ratingsQuery.addValueEventListener(object:ValueEventListener
            {
                override fun onCancelled(databaseError: DatabaseError) {
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // childrenCount is the number of reviews; the average divides by it, so
                    // reviews without starCount still count as zero stars.
                    val a = dataSnapshot.childrenCount.toInt()
                    if (a > 0)
                    {
                        // Each review is read as a map, and its starCount is read as a Long, which
                        // is how the database client returns whole numbers.
                        val reviews = dataSnapshot.value as Map<*,*>
                        val values = reviews.values.toTypedArray()
                        var sum = 0F
                        for  (p in 0 until a) {
                            val review = values[p] as HashMap<*, *>
                            if (review["starCount"] != null)
                            {
                                val stars = review["starCount"] as Long
                                sum += stars.toFloat()
                            }
                        }

                        // Example: stars 5, 4 and one review without starCount give a of 3, sum 9
                        // and an average of 3.0, shown as "3".
                        feedCount = a
                        kolStarsRandom = sum / a
                        // Only the daily card shows these values, so only item 1 is rebound.
                        mAdapter.notifyItemChanged(1)
                    }
                }
            })))

            // One listener per random pick; j ties each listener to its slot in kolFeedNew and
            // kolStarsNew.
            for ( j in listRandom.indices) {
                ratingsQuery = mDatabase.child(getText(R.string.ratingsNode).toString()).child("user-posts")
                    .child(padRecipeNumber(HomeActivity.recipes[listRandom[j]].number.toString()))
                ratingsQuery.keepSynced(true)
                ratingListeners.add(Pair(ratingsQuery, ratingsQuery.addValueEventListener(object:ValueEventListener
                {
                    override fun onCancelled(databaseError: DatabaseError) {
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val a = dataSnapshot.childrenCount.toInt()
                        if (a > 0)
                        {
                            val reviews = dataSnapshot.value as Map<*,*>
                            val values = reviews.values.toTypedArray()
                            var sum = 0F
                            for  (p in 0 until a) {
                                val review = values[p] as HashMap<*, *>
                                if (review["starCount"] != null)
                                {
                                    val stars = review["starCount"] as Long
                                    sum += stars.toFloat()
                                }
                            }

                            // Writes into the slot for this pick, which RandomRecipeAdapter reads
                            // at the same position.
                            kolFeedNew[j] = a
                            kolStarsNew[j] = sum / a
                            // Rebinding item 2 rebuilds the whole random row with the updated
                            // slot.
                            mAdapter.notifyItemChanged(2)
                        }
                    }
                })))
            }
        }

        return viewMain
    }

    override fun onDestroyView() {
        // Hands the query and listener pairs collected in onCreateView to detachAll, pairing them
        // with the view's lifetime.
        ratingListeners.detachAll()
        super.onDestroyView()
    }

    /**
     * Left-pads with zeros to six characters, adding at most five zeros: "7" becomes "000007", and
     * values of six or more characters are returned unchanged.
     */
    fun padRecipeNumber(value: String): String {
        var text = value
        if (text.length < 6)
            text = "0$text"
        if (text.length < 6)
            text = "0$text"
        if (text.length < 6)
            text = "0$text"
        if (text.length < 6)
            text = "0$text"
        if (text.length < 6)
            text = "0$text"

        return text
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. 2.45 with 1 place gives 2.5.
     */
    fun roundUp(value: Float, places: Int): BigDecimal {
        // Builds the BigDecimal from the float's decimal text, so the value rounded is the digits
        // Float.toString prints.
        var bd = BigDecimal("" + value)
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP)
        return bd
    }

    /**
     * Runs before onCreateView and onResume, which depend on con, mSettings and mAuth set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        con = requireContext()
        // Private preferences file "myfavoritesnew", read and written under numbersKey.
        mSettings = requireActivity().getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)
        mAuth = FirebaseAuth.getInstance()
        // Logs one home_screen event, with a fixed text parameter, each time the fragment is
        // created.
        val analytics = FirebaseAnalytics.getInstance(con!!)
        val bundle = Bundle()
        bundle.putString("full_text", "home screen")
        analytics.logEvent("home_screen", bundle)
    }
}
