/*
 * Shows a searchable list of calorie entries. onCreate sets up the toolbar, reads the calorie
 * table once into array, parses it into kcalPrint and hands that same list object to KcalAdapter,
 * so later filtering must change kcalPrint in place and not replace it. Every change of the search
 * text runs filterKcal, which parses array again, refills kcalPrint with the matching rows and
 * then has the adapter redraw. A stored premium value, or a reward time stamp less than a day old,
 * hides the banner instead of loading an ad.
 */
package com.seltaria.porkrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import app.recipes.KcalTableReader
import app.recipes.R
import org.json.JSONArray
import java.util.Locale

class KcalActivity : AppCompatActivity() {
    /**
     * Found in onCreate before setupAdBanner runs. The lifecycle callbacks use safe calls, so they
     * do nothing while it is still null.
     */
    private  var adView : AdView? = null
    /**
     * Height of the banner in pixels. It is set only on the non-premium path of setupAdBanner and
     * stays 0 otherwise.
     */
    private var adHeight:Int = 0
    /**
     * The full parsed table, kept so that every filter pass starts again from all entries and not
     * from the last filtered result.
     */
    private lateinit var array: JSONArray
    private var searchView: SearchView? = null
    /**
     * The rows on screen. The adapter keeps a reference to this same list, so filterKcal clears
     * and refills it instead of assigning a new one.
     */
    private lateinit var kcalPrint: ArrayList<KcalItem>
    private val premiumPrefsName = "premium"
    private val premiumKey = "numbers"
    /**
     * Set by setupRecyclerView in onCreate. The search listener calls notifyDataSetChanged on it,
     * so search text must not change before onCreate has finished.
     */
    private lateinit var mAdapter: RecyclerView.Adapter<*>

    /**
     * The "reward" preferences hold the time of the last reward as a string of epoch milliseconds.
     * The reward counts while that string has more than one character and is less than 86,400,000
     * ms (24 hours) old. For example, a stored 1,000,000 at a current time of 50,000,000 gives a
     * difference of 49,000,000, so the reward is active. A stored value that is not a number makes
     * toLong throw.
     */
    private fun isRewardActive():Boolean{
        val cur = System.currentTimeMillis()
        val sharedPref = getSharedPreferences("reward", MODE_PRIVATE)
        // A missing key gives the empty string, which fails the length check below and so means no
        // reward.
        val tmpReward = if (sharedPref.contains("numbers")) sharedPref.getString("numbers", "") else ""
        val reward = tmpReward!!
        return reward.length > 1 && (cur - reward.toLong()) < (1000 * 60 * 60 * 24)
    }

    /**
     * adView must already be assigned, so onCreate calls this after findViewById. Premium users
     * get the banner hidden with INVISIBLE, which keeps its place in the layout, and no ad request
     * is made.
     */
    private fun setupAdBanner(){
        if (isPremium()){
            adView!!.visibility = View.INVISIBLE
        }else{
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
            // The height in pixels depends on screen density, so it is worked out through this
            // activity's context.
            adHeight = adView!!.adSize!!.getHeightInPixels(this)
        }
    }

    /**
     * Must run after kcalPrint is parsed, because the adapter is built on that list.
     */
    private fun setupRecyclerView(){
        val myList:RecyclerView = this.findViewById(R.id.kcalList)
        myList.setHasFixedSize(true)
        myList.layoutManager = LinearLayoutManager(this)
        mAdapter = KcalAdapter(kcalPrint)
        myList.adapter = mAdapter
    }

    /**
     * A non-empty value under "numbers" in the "premium" preferences means premium. When that
     * value is empty, an active reward also counts as premium; the "1".length > 0 branch is simply
     * true.
     */
    private fun isPremium():Boolean{
        val prefs = getSharedPreferences(premiumPrefsName, MODE_PRIVATE)
        val premium = if (prefs.contains(premiumKey)) prefs.getString(premiumKey, "")!! else ""
        return if(premium == "" && isRewardActive()) "1".length > 0 else premium.length > 0
    }

    /**
     * Tints the return arrow with the toolbar content colour and sets the title, its style and its
     * colour before the toolbar becomes the action bar.
     */
    private fun setupToolbar(){
        val toolbar: Toolbar = this.findViewById(R.id.toolbar)
        val returnArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_return_arrow, null)
        val wrapped = DrawableCompat.wrap(returnArrow!!)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.toolbarContent))
        toolbar.navigationIcon = wrapped
        toolbar.setTitleTextAppearance(this, R.style.ToolbarText)
        toolbar.title = getText(R.string.kcalTitle)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbarContent))
        setSupportActionBar(toolbar)
        // The arrow goes through onBackPressed so the keyboard is hidden on this path as well.
        toolbar.setNavigationOnClickListener { this.onBackPressed() }
    }

    public override fun onBackPressed(){
        val keyboard = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The soft keyboard is closed before leaving, if the search field has it open.
        keyboard.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
    }

    /**
     * The order matters. array is read before it is parsed, adView is found before setupAdBanner
     * uses it, and kcalPrint exists before setupRecyclerView builds the adapter on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kcal)
        setupToolbar()
        adView = findViewById(R.id.adView)
        array = KcalTableReader(this).readKcalTable()
        kcalPrint = KcalItem.parse(array)
        setupAdBanner()
        setupRecyclerView()
    }

    /**
     * Styles the expanded SearchView: background, hint and text colours, and the text size and
     * font of its inner text field. If the menu has no search item, searchView stays null and the
     * searchable-info call below does nothing.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchItem = menu.findItem(R.id.actionSearch)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView
            searchView!!.setBackgroundColor(ContextCompat.getColor(this, R.color.searchBackground))
            // The inner text field and the search plate are found by their appcompat ids, because
            // SearchView has no setters for their colours or font.
            val editText = searchView!!.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
            editText.setHintTextColor(ContextCompat.getColor(this, R.color.searchHint))
            editText.setTextColor(ContextCompat.getColor(this, R.color.searchText))
            editText.textSize = 14f
            editText.typeface = ResourcesCompat.getFont(this, R.font.appFont)
            // Without this, the expanded SearchView keeps its default maximum width and does not
            // fill the toolbar.
            searchView!!.maxWidth = Int.MAX_VALUE
            searchView!!.queryHint = getText(R.string.searchQueryHint)
            val searchPlate = searchView!!.findViewById<View>(androidx.appcompat.R.id.search_plate)
            val searchBackground = ContextCompat.getColor(this, R.color.searchBackground)
            searchPlate.setBackgroundColor(searchBackground)
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // Returning false leaves the submit to SearchView's default handling.
                    return false
                }
                override fun onQueryTextChange(newText: String): Boolean {
                    // Filters on every keystroke. An empty text matches every title, so clearing
                    // the field shows the whole table again.
                    filterKcal(newText)
                    mAdapter.notifyDataSetChanged()

                    return false
                }
            })
        }
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy(){
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * A SEARCH intent delivered to this running activity copies its "query" extra into the search
     * field without submitting it. Setting the query fires onQueryTextChange, which filters the
     * list. Before the menu exists, searchView is null and the query is dropped.
     */
    public override fun onNewIntent(intent: Intent){
        super.onNewIntent(intent)
        if ("android.intent.action.SEARCH" == intent.action) {
            val query = intent.getStringExtra("query")
            searchView?.setQuery(query, false)
        }
    }

    /**
     * The banner is paused before the activity itself pauses. In onResume it is resumed only after
     * the activity has resumed.
     */
    public override fun onPause(){
        adView?.pause()
        super.onPause()
    }

    public override fun onResume(){
        super.onResume()
        adView?.resume()
    }
    /**
     * Case-insensitive substring match on each entry's title. Both sides are lower-cased in
     * Locale.ROOT, so the result does not depend on the device language. For example, "RIB"
     * matches "Pork ribs". The caller must notify the adapter afterwards.
     */
    fun filterKcal(findText:String){
        val allItems = KcalItem.parse(array)
        kcalPrint.clear()

        for (i in allItems.indices){
            if (findText.lowercase(Locale.ROOT) in allItems[i].title().lowercase(Locale.ROOT)){
                kcalPrint.add(allItems[i])
            }
        }
    }

    /**
     * Binds the rows of the given list. A null list gives zero rows.
     */
    inner class KcalAdapter(private val items:ArrayList<KcalItem>?):
        RecyclerView.Adapter<KcalAdapter.KcalViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KcalViewHolder {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_for_kcal, parent, false)
            return KcalViewHolder(v, viewType)
        }

        override fun onBindViewHolder(kcalViewHolder: KcalViewHolder, i: Int) {
            kcalViewHolder.getTitleView()!!.text = items!![i].title()
            kcalViewHolder.getSubtitleView()!!.text = items[i].subtitle()
            kcalViewHolder.getUnitView()!!.text = items[i].unit()
            kcalViewHolder.getValueView()!!.text = items[i].value()
            kcalViewHolder.getNoteView()!!.text = items[i].note()
        }

        /**
         * The five text views are looked up once, when the holder is made, and reused at each
         * bind.
         */
        inner class KcalViewHolder(view:View, viewType: Int): RecyclerView.ViewHolder(view) {
            private var titleView: TextView? = view.findViewById(R.id.itemKcalTitle)
            private var subtitleView: TextView? = view.findViewById(R.id.itemKcalSubtitle)
            private var unitView: TextView? = view.findViewById(R.id.itemKcalUnit)
            private var valueView: TextView? = view.findViewById(R.id.itemKcalValue)
            private var noteView: TextView? = view.findViewById(R.id.itemKcalNote)

            fun getValueView():TextView?{
                return valueView
            }

            fun getUnitView():TextView?{
                return unitView
            }

            fun getNoteView():TextView?{
                return noteView
            }

            fun getTitleView(): TextView? {
                return titleView
            }

            fun getSubtitleView(): TextView? {
                return subtitleView
            }
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }
    }
}
