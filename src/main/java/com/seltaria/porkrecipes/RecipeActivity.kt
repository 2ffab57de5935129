/*
 * LegacyRecipeActivity reads one recipe's ingredients and steps from the Firebase Realtime
 * Database under a key built from the package name and the intent's title. It lists them under a
 * header and loads the header picture when an Otto EntitiesEvent brings the storage path;
 * companion fields let its static banner listener reach its views. RecipeActivity shows
 * recipeList[0] as a header, ingredient rows, an add-all row and a footer of directions and four
 * random recipes, and switches recipes in place through selectRecipe. Wishlist, made list and
 * shopping list are stored on the device and, for a signed-in user, mirrored to the database.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.squareup.otto.Subscribe
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.pow
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.CalendarContract
import android.util.DisplayMetrics
import android.view.Menu
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import app.recipes.Recipe
import app.recipes.RecipeListReader
import app.recipes.ShopListReader
import app.recipes.ViewIdGenerator
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import android.annotation.SuppressLint
import app.recipes.R

/**
 * Screen for one recipe stored in the database. onCreate starts three reads (release version,
 * ingredients and steps) and builds the list once they have finished. onStart attaches a listener
 * whose value reaches answerAvailable through the Otto bus and loads the header picture. onStop
 * and onDestroy take these listeners and registrations off again.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class LegacyRecipeActivity : AppCompatActivity() {
    /**
     * State shared by all instances and with the nested classes. BannerAdListener reaches the
     * layout and banner through the getters, and RecipeViewHolder reads cResources and pName. A
     * newer instance overwrites these values for every older one still alive.
     */
    companion object{
        private var maxBanner:MaxAdView? = null
        private var constraintLayout: ConstraintLayout?=null
        /**
         * position and selected are read from the intent with their current value as the default,
         * so a missing extra keeps the value left by the previous instance.
         */
        private var position:Int = 0
        private var adapter: RecyclerView.Adapter<*>? = null
        /**
         * Read of ReleaseVersion/value. It is handed to KeepRecipeItem.getByName once finished.
         */
        private lateinit var cTask: Task<DataSnapshot>
        /**
         * Set only after cTask completes. answerAvailable reads it, so an EntitiesEvent that
         * arrives earlier fails on the uninitialised property and ends in that method's catch
         * block.
         */
        private lateinit var cSearch: KeepRecipeItem
        /**
         * Kept so RecipeViewHolder can resolve drawables by name without a context of its own.
         */
        private lateinit var cResources: Resources
        private var strTitle:String = ""
        private var pName:String = ""
        private var selected:Int = -1
        /**
         * Node names of the database paths main/<package>/<key>/ingredients and
         * main/<package>/<key>/steps.
         */
        val NKN = "main"
        val NN = "ingredients"
        val NSN = "steps"
        /**
         * Throws when no instance has set the layout yet or onDestroy has cleared it.
         */
        fun getConstraintLayout():ConstraintLayout{
            return constraintLayout!!
        }

        fun getAdView():MaxAdView?{
            return maxBanner
        }

        fun getAdapter():RecyclerView.Adapter<*>?{
            return adapter
        }
    }

    /**
     * A getter rather than a stored field, so it always returns this activity.
     */
    private val cl:Context
        get() = this
    private lateinit var crossPromotion:CrossPromotion
    private lateinit var c:Context
    /**
     * Kept as a pair so onStop can remove exactly the listener that onStart added on that
     * reference.
     */
    private var releasePathListener: Pair<DatabaseReference, ValueEventListener>? = null
    private var interstitialRecipeAd: MaxInterstitialAd? = null

    fun getAppContext():Context{
        return cl
    }

    fun getInterstitial():MaxInterstitialAd?{
        return interstitialRecipeAd
    }

    /**
     * Contexts that are not activities always count as alive. An activity counts only while it is
     * neither destroyed nor finishing, which keeps Glide from being started on a dead screen.
     */
    private fun isActivityAlive(context: Context?): Boolean =
        context != null && (context !is Activity || (!context.isDestroyed && !context.isFinishing))

    /**
     * Same 24-hour reward check as in the other screens. The elvis operator turns a null
     * preference string into the empty string.
     */
    private fun isRewardActive():Boolean {

        val cur = System.currentTimeMillis()
        val sharedPref = getSharedPreferences("reward", MODE_PRIVATE)
        val tmpReward = if (sharedPref.contains("numbers")) sharedPref.getString("numbers", "") else ""
        val reward = tmpReward?: ""
        return reward.length > 1 && (cur - reward.toLong()) < (1000 * 60 * 60 * 24)
    }

    private fun setRecipeMaxBannerClickListener(maxBannerListener:BannerAdListener){
        maxBanner?.setListener(maxBannerListener)
    }

    private fun setMaxInterstitialAdListener(interstitialAdListener:InterstitialAdListener){
        interstitialRecipeAd?.setListener(interstitialAdListener)
    }

    /**
     * A non-empty premium string means premium. Otherwise an active reward counts as premium.
     */
    private fun isPremium():Boolean {
        val premiumPrefsName = "premium"
        val premiumKey = "numbers"
        val prefs = getSharedPreferences(premiumPrefsName, MODE_PRIVATE)
        val reward = if (prefs.contains(premiumKey)) prefs.getString(premiumKey, "")?:"" else ""
        return if(reward == "" && isRewardActive()) "1".length > 0 else reward.length > 0
    }

    /**
     * The DoubleRef is shared with the listener, so the retry count survives from one failed load
     * to the next. The first load is requested only for non-premium users with ad consent, once
     * the "openstointerstitial" counter has reached 14.
     */
    private fun initializeMaxInterstitialAd(retryCount: Ref.DoubleRef) {
        var interstitialAdListener = InterstitialAdListener(retryCount, this)
        interstitialRecipeAd = MaxInterstitialAd(getString(R.string.interstitialAdUnit), this)
        setMaxInterstitialAdListener(interstitialAdListener)

        if (!isPremium() && adMobConsent() && loadInterstitialCounter("openstointerstitial") >= 14)
            getInterstitial()?.loadAd()
    }

    private fun setupRecipeMaxBannerAdListener(){
        setRecipeMaxBannerClickListener(BannerAdListener())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title: String

        setContentView(R.layout.activity_recipe)
        c = this
        crossPromotion = CrossPromotion.singleton
        crossPromotion.setupCrossPromotionAdOnCreate(this)
        // Applies the toolbar text style on top of the current theme; the true flag lets it
        // override attributes the theme already sets.
        theme.applyStyle(R.style.ToolbarText, true)

        // Starts the Google Mobile Ads SDK. The completion callback is empty.
        MobileAds.initialize(this) { }
        // These go into the companion and replace any values a previous instance left there.
        constraintLayout = findViewById(R.id.recipeLayout)
        maxBanner = findViewById(R.id.maxBannerView)
        setupRecipeMaxBannerAdListener()

        cResources = resources
        val intent = this.intent
        position = intent.getIntExtra("position", position)
        selected = intent.getIntExtra("selected", selected)
        // The activity title is the intent's "title" extra, or empty when the intent has none.
        this.title = intent.getStringExtra("title")?: ""
        val returnArrow = ResourcesCompat.getDrawable(cResources, R.drawable.ic_back, null)
        val wrapped = DrawableCompat.wrap(returnArrow!!)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.toolbarContent))
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbarContent))
        toolbar.navigationIcon = wrapped
        toolbar.title = this.title
        setSupportActionBar(toolbar)
        // pName and strTitle are companion fields, so other instances and the view holders see
        // them too.
        pName = this.packageName
        strTitle = this.title.toString()
        // This assigns the local title, not the activity's: "Recipes_" plus the display title with
        // some characters removed. Inside the brackets, " -+" is a range from space to '+', so
        // spaces and the punctuation !"#$%&'()*+ are removed while '-' stays. For example, "Pork &
        // Beans" becomes "Recipes_PorkBeans".
        title = "Recipes_${strTitle.replace("[& -+]".toRegex(), "")}"
        val releaseVersionDb = "ReleaseVersion/value"
        val dbReference = FirebaseDatabase.getInstance().reference
        val versionDbReference = dbReference.child(releaseVersionDb)
        cTask = versionDbReference.get()
        // The node name takes the package name with dots turned into underscores. The key has '&',
        // '.', ',' and the same space-to-'+' range turned into '_'. Most of these are already
        // gone, so mainly '.' and ',' change here: "Mr. Pork" gives "Recipes_Mr.Pork" above and
        // "Recipes_Mr_Pork" here.
        val ingredientsTask = dbReference.child(NKN).child(pName.replace("[.]".toRegex(), "_"))
            .child(title.replace("[&., -+]".toRegex(), "_"))
            .child(NN)
            .get()
        // Same path with the steps node. Both reads start at once and run in parallel.
        val stepsTask = dbReference.child(NKN).child(pName.replace("[.]".toRegex(), "_"))
            .child(title.replace("[&., -+]".toRegex(), "_"))
            .child(NSN)
            .get()

        // whenAllComplete fires whether or not the version read succeeded, and getByName receives
        // the finished task either way.
        Tasks.whenAllComplete(cTask).addOnCompleteListener {
            cSearch = KeepRecipeItem.getByName(pName, title, cTask)
            // The list is built only once both ingredients and steps have loaded; if either
            // fails, the dialog shows.
            Tasks.whenAll(ingredientsTask,stepsTask).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The progress bar is hidden and the list shown before the adapter is
                    // attached.
                    findViewById<View>(R.id.PB).visibility = View.GONE
                    findViewById<View>(R.id.recipeList).visibility = View.VISIBLE
                    // The adapter reads the task results in its init. That is only valid because
                    // both tasks are known to have succeeded here.
                    val rAdapter = RecipeAdapter(ingredientsTask, stepsTask, this)
                    val rList : RecyclerView = findViewById(R.id.recipeList)
                    rList.setHasFixedSize(true)
                    // Up to 50 off-screen rows are kept so the header is not bound again while
                    // scrolling.
                    rList.setItemViewCacheSize(50)
                    rList.layoutManager = LinearLayoutManager(this)
                    // The adapter is also kept in the companion for getAdapter.
                    adapter = rAdapter
                    rList.adapter = adapter
                } else {
                    // The dialog's title is the built key, such as "Recipes_PorkBeans", not the
                    // toolbar title.
                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle(title)
                    dialog.setMessage("Try again")
                    dialog.setPositiveButton(android.R.string.ok) { _, _ -> }
                    dialog.show()
                }
            }
        }
        // A fresh retry counter, starting at 0.0, for this screen's interstitial.
        initializeMaxInterstitialAd(Ref.DoubleRef())
        // Registers this instance with Otto so that the @Subscribe method answerAvailable receives
        // EntitiesEvent posts.
        OttoBus.getInstance()?.register(this)
    }

    /**
     * Each start reads the opens counter, builds a CrossPromotion with it and shows its
     * interstitial, then stores the counter plus one. The database listener added here is removed
     * in onStop.
     */
    override fun onStart() {
        val sharedPref = getSharedPreferences("openstointerstitial", MODE_PRIVATE)
        var numbers = loadInterstitialCounter("openstointerstitial")
            val colorArray = intArrayOf(
            android.graphics.Color.parseColor("#88CC0033")
        )
        // A colour state list with a single colour for the enabled state, passed to
        // CrossPromotion.
        val colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), colorArray)
        var adsSource: String = resources.getString(R.string.adsSource)
        // An empty adsSource resource falls back to adsSourceFallback.
        if (adsSource == "")
            adsSource =  resources.getString(R.string.adsSourceFallback)
        val dAds = Dilads(this, FirebaseAuth.getInstance(), adsSource)
        val cPromo = CrossPromotion(resources, this, colorStateList, dAds, sharedPref, numbers)
        cPromo.setupCrossPromotionAdOnStart()
        cPromo.showInterstitialAd()
        // The counter is raised after CrossPromotion has read it, so CrossPromotion sees the value
        // from before this start. InterstitialAdListener sets it back to 0 when an ad loads.
        sharedPref!!.edit().putInt("numbers", ++numbers).apply()

        try {
            // Only a default locale whose string is exactly "ru" reads ReleasePath/ruValue.
            // "ru_RU" has a country part and reads ReleasePath/value.
            val path = if (Locale.getDefault().toString() == "ru")
                "ReleasePath/ruValue"
            else
                "ReleasePath/value"
            val mFirebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
            val vReference = mFirebaseDatabase.reference
            val pathReference = vReference.child(path)
            // Removed in onStop; the next start adds it again.
            releasePathListener = pathReference to pathReference.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(dbError: DatabaseError) {

                }
                override fun onDataChange(tasksSnapshot: DataSnapshot) {
                    // Each value change posts an EntitiesEvent carrying the value as a string, and
                    // the bus delivers it to answerAvailable. The value must be a string for the
                    // cast to hold.
                    OttoBus.getInstance()?.getBus()?.post((EntitiesEvent(tasksSnapshot.value as String, this@LegacyRecipeActivity)))
                }
            })
        }catch (e: Exception){
            // A failure while attaching the listener is reported, and the screen goes on without
            // the picture path.
            Report.sendReport(cl, "[RecipeActivity].[onStart assignment vReference]", e.toString())
        }

        @Suppress("MemberVisibilityCanBePrivate")
        super.onStart()
    }

    override fun onStop() {
        // Only the listener from the latest onStart is removed. After this stop, no value changes
        // reach answerAvailable.
        releasePathListener?.let { (reference, listener) -> reference.removeEventListener(listener) }
        super.onStop()
    }

    public override fun onDestroy() {
        // Unregisters from both buses before the views are released.
        OttoBus.getInstance()?.unregister(this)
        RandomAdsEvent.getInstance()!!.getBus().unregister(this)
        // The companion lets go of this screen's views, unless a later screen has set its own.
        if (constraintLayout === findViewById<ConstraintLayout>(R.id.recipeLayout)) {
            constraintLayout = null
            maxBanner = null
            adapter = null
        }
        super.onDestroy()
    }

    /**
     * Draws an oval outline of the given width and colour as the background of the recipeImage
     * view.
     */
    fun setConstrainCircularBorder(width:Int, color:Int) {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.OVAL
        gradientDrawable.setStroke(width, color)
        findViewById<View>(R.id.recipeImage).background = gradientDrawable
    }

    /**
     * Called by Otto with the storage base path. The picture reference is <path>/<package with
     * underscores>/images/<iName>.<iExt>, taken from cSearch. Fetching its metadata serves as an
     * existence check: on success the picture itself is loaded, otherwise a fixed fallback
     * picture. Both loads skip the memory cache and run only while the activity is alive.
     */
    @Subscribe
    fun answerAvailable(myEvent: EntitiesEvent){
        try {
            val tRecipeSearch = cSearch
            val path = myEvent.evResult
            val storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(path)
            val tStorage = storageRef.child(pName.replace("[.]".toRegex(), "_"))
                .child("images")
                .child(tRecipeSearch.iName + ".${tRecipeSearch.iExt}")
            val tTask = tStorage.metadata
            Tasks.whenAll(tTask).addOnCompleteListener {
                // Glide is started only while c is an activity that is neither destroyed nor
                // finishing.
                if (isActivityAlive(c) && tTask.isSuccessful) {
                    Glide.with(c)
                        .load(tStorage)
                        .apply(
                            RequestOptions().placeholder(ContextCompat.getDrawable(c, R.drawable.recipePlaceholder)).dontAnimate()
                                .diskCacheStrategy(
                                    DiskCacheStrategy.ALL
                                ).skipMemoryCache(true)
                        )
                        .into(findViewById<ImageView>(R.id.recipeImage))
                } else if (isActivityAlive(c)) {
                    Glide.with(c)
                        .load("https://firebasestorage.googleapis.com/v0/b/recipes-bucket.example/o/placeholder.png?alt=media&token=YOUR_TOKEN")
                        .apply(RequestOptions().placeholder(ContextCompat.getDrawable(c, R.drawable.recipePlaceholder)).dontAnimate().diskCacheStrategy(
                            DiskCacheStrategy.ALL
                        ).skipMemoryCache(true))
                        .into(findViewById<ImageView>(R.id.recipeImage))
                }
                // This listener is added after the task has completed, so it runs straight away
                // when the metadata fetch failed.
                tTask.addOnFailureListener { e -> Report.sendReport(cl, "[RecipeActivity].[answerAvailable get Photo]", "$e") }
            }
        }catch (e: Exception){
            // Any error here, including cSearch not yet being set, is reported and the picture is
            // left as it is.
            Report.sendReport(cl, "[RecipeActivity].[answerAvailable OttoBus]", e.toString())
        }
    }

    /**
     * Adapter over the two finished database reads. Position 0 is the header, followed by one row
     * per ingredient and then one per step. It holds the activity so it can check whether the
     * screen is alive before loading the header picture.
     */
    class RecipeAdapter(
        private val rIngredients: Task<DataSnapshot>,
        private val rSteps: Task<DataSnapshot>,
        private val activity: LegacyRecipeActivity
    ) :RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        private var recipeIngredient: MutableList<RecipeIngredientItem> = ArrayList()
        private var recipeStep: MutableList<RecipeStepItem> = ArrayList()

        /**
         * The results are read directly, which is only valid because onCreate builds the adapter
         * after both reads have succeeded. A node whose value is not a map gives no rows. Keys are
         * sorted as strings, so "1", "2" and "10" come out as "1", "10", "2".
         */
        init {
            // Each child of the ingredients and steps nodes is one row, in key order: the key is
            // its title and the value its text.
            (rIngredients.result.value as? Map<*, *>)?.entries?.sortedBy { it.key.toString() }
                ?.forEach { recipeIngredient.add(RecipeIngredientItem(it.key.toString(), it.value.toString())) }
            (rSteps.result.value as? Map<*, *>)?.entries?.sortedBy { it.key.toString() }
                ?.forEach { recipeStep.add(RecipeStepItem(it.key.toString(), it.value.toString())) }
        }

        /**
         * View type 0 inflates the header, 1 an ingredient row, and any other value a step row.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecipeViewHolder {
            return when (viewType) {
                0 -> RecipeViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.recipe_header, viewGroup, false))
                1 -> RecipeViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.recipe_ingredient, viewGroup, false))
                else -> RecipeViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.recipe_step, viewGroup, false))
            }

        }

        override fun onBindViewHolder(holder: RecipeViewHolder, i: Int) {
            when(getItemViewType(i)){
                0 -> {
                    // Draws a 10-pixel ring around the header image. The holder draws it only on
                    // header holders.
                    holder.setConstrainCircularBorder(10,android.graphics.Color.argb(200, 21, 150, 193))
                    // Same locale rule as in onStart: only a locale string of exactly "ru" reads
                    // ruValue.
                    val path = if (Locale.getDefault().toString() == "ru")
                        "ReleasePath/ruValue"
                    else
                        "ReleasePath/value"

                    val pathReference = FirebaseDatabase.getInstance().reference.child(path)
                    // One read per bind: a lasting listener would be added again at every bind.
                    pathReference.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(dbError: DatabaseError) {}
                        // The snapshot's value is handed straight to Glide as the load source and
                        // shown with a circle crop, only while the activity is alive.
                        override fun onDataChange(tasksSnapshot: DataSnapshot) {
                            if (activity.isActivityAlive(activity.getAppContext())) {
                                Glide.with(activity.getAppContext()).load(tasksSnapshot.value)
                                    .apply(
                                        RequestOptions()
                                            .placeholder(ContextCompat.getDrawable(activity.getAppContext(), R.drawable.recipePlaceholder))
                                            .dontAnimate()
                                            .circleCrop()
                                            .diskCacheStrategy(
                                                DiskCacheStrategy.ALL
                                            ).skipMemoryCache(true))
                                    .into(holder.getImageRecipe())
                            }
                        }
                    })
                }
                1 -> {
                    // "i" is the name of the drawable used as the row background;
                    // setConstrainColors looks it up by that name.
                    holder.setConstrainColors("i")
                    // Position 0 is the header, so ingredient rows start at 1: position 1 shows
                    // recipeIngredient[0].
                    holder.ingredient=recipeIngredient[i-1]
                }
                else -> {
                    holder.setConstrainColors("j")
                    // Steps follow the ingredients. With 3 ingredients, position 4 shows
                    // recipeStep[0] (4 - 3 - 1).
                    holder.step=recipeStep[i-recipeIngredient.size-1]
                }
            }
        }

        override fun getItemCount(): Int {
            // One header plus all rows: 3 ingredients and 5 steps give 9 positions.
            return recipeIngredient.size + recipeStep.size + 1
        }

        /**
         * With 3 ingredients, positions 1 to 3 are ingredients and 4 onwards are steps. With no
         * ingredients the range 1..0 is empty, so position 1 is already a step.
         */
        override fun getItemViewType(position: Int):Int{
            return when(position){
                0 -> 0
                in 1..recipeIngredient.size -> 1
                else -> 2
            }

        }

        /**
         * One holder class serves all three row layouts. The image and header text views exist
         * only in header holders.
         */
        inner class RecipeViewHolder: RecyclerView.ViewHolder{
            private lateinit var rIMG:ImageView
            private lateinit var rTitle:TextView
            private lateinit var rExt: TextView
            /**
             * Setting an ingredient writes its title and text into the row's itemTitle and
             * itemText views. The item must not be null.
             */
            var ingredient: RecipeIngredientItem? =null
                get() = field
                set(item:RecipeIngredientItem?){
                    val iTitle: TextView = itemView.findViewById(R.id.itemTitle)
                    val iIngredients: TextView = itemView.findViewById(R.id.itemText)
                    field = item
                    iTitle.text = item!!.iTitle
                    iIngredients.text = item.iIngredients
                }
            /**
             * Same as for an ingredient, but the step text is wrapped in a SpannableString.
             */
            var step: RecipeStepItem? =null
                get() = field
                set(item:RecipeStepItem?){
                    val iTitle: TextView = itemView.findViewById(R.id.itemTitle)
                    val iIngredients: TextView = itemView.findViewById(R.id.itemText)
                    field = item
                    iTitle.text = item!!.sTitle
                    iIngredients.text = SpannableString(item.sStep)
                }

            /**
             * Only valid on header holders. On other holders rIMG was never set, and reading it
             * throws.
             */
            fun getImageRecipe():ImageView{
                return rIMG
            }
            constructor(itemView: View):super(itemView){
                // The view type is not known yet while the holder is built, so the header is recognised by its image view
                if (itemView.findViewById<View>(R.id.recipeImage) != null){
                    rIMG = itemView.findViewById(R.id.recipeImage)
                    rTitle = itemView.findViewById(R.id.recipeTitle)
                    rExt = itemView.findViewById(R.id.recipeExt)
                }
            }

            /**
             * The border is drawn only on header holders, where rIMG exists.
             */
            fun setConstrainCircularBorder(width:Int, color:Int) {
                val gradientDrawable = GradientDrawable()
                gradientDrawable.shape = GradientDrawable.OVAL
                gradientDrawable.setStroke(width, color)
                if (getItemViewType() == 0) {
                    rIMG.background = gradientDrawable
                }
            }

            /**
             * Looks up a drawable by name (such as "i" or "j") in package pName through
             * getIdentifier and sets it as the row background. An unknown name gives id 0, and
             * getDrawable then throws Resources.NotFoundException.
             */
            fun setConstrainColors(layout:String){
                this.itemView.background = ResourcesCompat.getDrawable(cResources,cResources.getIdentifier(layout,"drawable",pName),null)}
        }
    }

    /**
     * MAX banner callbacks. This is a static nested class, so it reaches the layout and banner
     * through the companion getters, which hold the latest instance's views.
     */
    class BannerAdListener: MaxAdViewAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            // Once a banner has loaded, the content's bottom is tied to the banner's top so the
            // banner does not cover the list. This needs the banner to still be held in the
            // companion.
            val cs = ConstraintSet()
            val fixedCl = getConstraintLayout()
            cs.clone(fixedCl)
            val fixedMax = getAdView()
            cs.connect(R.id.recipeContent, ConstraintSet.BOTTOM, fixedMax!!.id, ConstraintSet.TOP)
            cs.applyTo(fixedCl)
        }
        override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
            TODO("Not yet implemented")
        }

        override fun onAdHidden(maxAd: MaxAd) {
        }

        override fun onAdClicked(maxAd: MaxAd) {
        }

        override fun onAdLoadFailed(s: String, maxError: MaxError) {
            TODO("Not yet implemented")
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
        }

        override fun onAdCollapsed(maxAd: MaxAd) {
        }

        override fun onAdExpanded(maxAd: MaxAd) {
        }
    }

    /**
     * Interstitial callbacks for one activity. Each hide or display failure starts the next load.
     * A load failure retries after a growing delay. A successful load resets both the retry count
     * and the opens counter.
     */
    class InterstitialAdListener(private val retryCount: Ref.DoubleRef, private val activity: LegacyRecipeActivity): MaxAdListener{
         override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
            activity.interstitialRecipeAd!!.loadAd()
        }

        override fun onAdClicked(maxAd: MaxAd) {
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
        }

        override fun onAdHidden(maxAd: MaxAd) {
            activity.interstitialRecipeAd!!.loadAd()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // The count lives in the shared DoubleRef, so it keeps growing across failures until
            // onAdLoaded resets it.
            retryCount.element++
            // Exponential backoff: 2, 4, 8 ... seconds, capped at 64 seconds
            val retryDelay = TimeUnit.SECONDS.toMillis(
                2.0.pow(
                    min(6.0, retryCount.element)
                ).toLong()
            )
            Handler().postDelayed({ reloadInterstitial() }, retryDelay)
        }

        override fun onAdLoaded(maxAd: MaxAd) {
            // Resetting the opens counter closes the gate in initializeMaxInterstitialAd, which
            // needs at least 14, until onStart has raised the counter again.
            retryCount.element = 0.0
            val sharedPref = activity.getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
            sharedPref!!.edit().putInt("numbers", 0).apply()
        }
        private fun reloadInterstitial() {
            activity.interstitialRecipeAd!!.loadAd()
        }
    }
}

/**
 * Shows recipeList[0]. onCreate reads the recipe text, preferences and shopping list, builds the
 * adapter, and starts the database listeners and ads. selectRecipe runs most of the same steps
 * again to switch recipes without a new activity. The inner RecipeAdapter reads many of these
 * fields while binding, so they must be filled before the adapter is attached.
 */
class RecipeActivity : AppCompatActivity() {
    private lateinit var databaseRoot: DatabaseReference
    private lateinit var recipeRef: DatabaseReference
    /**
     * Null until loadFavorites finds a signed-in user. Every wishlist write to the database is
     * skipped while it is null.
     */
    private var favoritesRef: DatabaseReference? = null
    /**
     * Set by loadShoppingList for a signed-in user. saveShoppingList raises ingredientsSynced
     * after writing the list, so the listener ignores the one change notice caused by that write
     * and then clears the flag.
     */
    var ingredientsRef: DatabaseReference? = null
        private set
    var ingredientsSynced = false
    private lateinit var recipeListener: ValueEventListener
    /**
     * Only element 0 is ever shown, and selectRecipe replaces it.
     */
    lateinit var recipeList: ArrayList<Recipe>
    /**
     * Four indexes into HomeActivity.recipes for the footer. Footer row i shows moreRecipes[i] and
     * moreRecipes[i + 2], for i = 0 and 1.
     */
    lateinit var moreRecipes: ArrayList<Int>
    /**
     * Review count and average stars per footer recipe, in the same order as moreRecipes.
     * loadMoreRecipeRatings fills them.
     */
    var kolCounts = ArrayList<Int>()
        private set
    var kolStars = ArrayList<Float>()
        private set
    /**
     * Title of recipeList[0], set by parseRecipeLists. It is used in the header, the calendar
     * texts, the review screens and the share preview.
     */
    private var recipeTitle = ""
    var language = ""
        private set
    /**
     * One entry per line of the recipe's ingredient text. The adapter is built on this same list
     * object.
     */
    private val ingredients = ArrayList<String>()
    private val directions = ArrayList<String>()
    /**
     * The recipe number left-padded with zeros to six characters; for example, 12 becomes
     * "000012". It is the key for reviews, marks, wishlist, made list and shopping list.
     */
    var numRecipe = ""
        private set
    /**
     * Map keys for each review in reviewsList. The header binding reads "RATING", "BODY", "NAME"
     * and "IMAGE" as literals, so these values must stay equal to them.
     */
    var nameKey = "NAME"
        private set
    var ratingKey = "RATING"
        private set
    var imageKey = "IMAGE"
        private set
    var bodyKey = "BODY"
        private set
    var uidKey = "UID"
        private set
    /**
     * Reviews of the current recipe, rebuilt by the listener in initFirebase.
     */
    private lateinit var reviewsList: ArrayList<HashMap<String, String>>
    /**
     * The whole shopping list, in the form {"IngredientsNew": [ {<recipe id>: [ {"0": text}, {"1":
     * text}, ... ] }, ... ]}, with one object per recipe.
     */
    lateinit var ingredientsObject: JSONObject

    /**
     * ingredientsArray is the list's "IngredientsNew" array, recipeIngredients is this recipe's
     * entry in it, and index is that entry's slot, or -1 when the recipe has none.
     */
    private var ingredientsArray = JSONArray()
    private var recipeIngredients = JSONArray()
    private var index = -1
    /**
     * Maps each ingredient position to whether it is in the shopping list. loadIngredientsData
     * writes one entry per ingredient, with keys 0 to size - 1, and the readers rely on exactly
     * those keys.
     */
    private var checked = HashMap<Int, Boolean>()
    private lateinit var recyclerView: RecyclerView
    lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: RecyclerView.Adapter<*>
    private lateinit var auth: FirebaseAuth
    private lateinit var analytics: FirebaseAnalytics
    lateinit var appContext: Context

    // Preferences for wishlist and made recipes
    private lateinit var favoritesPrefs: SharedPreferences
    private lateinit var madePrefs: SharedPreferences
    /**
     * Wishlist as six-character recipe ids joined without a separator; for example, "000012000345"
     * holds two recipes.
     */
    var wishlist: String? = ""
    /**
     * Recipes marked as made, in the same six-character form. This list is kept only on the
     * device.
     */
    private var madeList: String? = ""
    var inWishlist = false
    private var inMade = false
    private var scrollPosition = 0
    /**
     * Each preference file keeps its list under the key "numbers".
     */
    private val favoritesPrefsName = "myfavoritesnew"
    private val wishlistKey = "numbers"
    private val madePrefsName = "mymade"
    private val madeKey = "numbers"

    // Premium prefs
    private lateinit var premiumPrefs: SharedPreferences
    private val premiumPrefsName = "premium"
    private val premiumKey = "numbers"

    /**
     * The request codes tell onRequestPermissionsResult whether to retry the event or the
     * reminder.
     */
    private val calendarRequestCode = 20
    private val calendarReminderRequestCode = 21

    private var interstitialAd: InterstitialAd? = null

    private var maxInterstitialAd: MaxInterstitialAd? = null

    /**
     * Number of opens after which an interstitial is loaded, taken from Remote Config. A missing
     * key gives 0, which every counter value reaches.
     */
    var interstitialThreshold: Long = 0
        private set

    /**
     * Opens the calendar app's new-event screen with the recipe title in quotes in both the title
     * and the description. When no app handles the intent, the exception is swallowed and nothing
     * happens.
     */
    private fun addCalendarEvent() {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.setType("vnd.android.cursor.item/event")
            intent.putExtra(CalendarContract.Events.TITLE, getText(R.string.calendareventtitle).toString() + " \"" + recipeTitle + " \"")
            intent.putExtra(CalendarContract.Events.DESCRIPTION, getText(R.string.calendareventdescription).toString() + " \"" + recipeTitle + " \"")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Same as addCalendarEvent, with the reminder strings.
     */
    private fun addCalendarReminder() {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.setType("vnd.android.cursor.item/event")
            intent.putExtra(CalendarContract.Events.TITLE, getText(R.string.calendarreminderstitle).toString() + " \"" + recipeTitle + " \"")
            intent.putExtra(CalendarContract.Events.DESCRIPTION, getText(R.string.calendarreminderdescription).toString() + " \"" + recipeTitle + " \"")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * From Android M on, WRITE_CALENDAR is granted at run time. If it is missing, the system
     * dialog is shown and onRequestPermissionsResult calls this again after a grant. If it is
     * present, the event screen opens right away. Older versions grant it at install.
     */
    private fun requestCalendarEventPermission() {
        // Android M Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), calendarRequestCode)
            } else {
                addCalendarEvent()
            }
        } else {
            addCalendarEvent()
        }
    }

    /**
     * Same flow for the reminder, with its own request code.
     */
    private fun requestCalendarReminderPermission() {
        // Android M Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), calendarReminderRequestCode)
            } else {
                addCalendarReminder()
            }
        } else {
            addCalendarReminder()
        }
    }

    /**
     * The time of the last rewarded ad is stored as a string of epoch milliseconds. It counts
     * while it has more than one character and is under one day old. A non-numeric value makes
     * toLong throw.
     */
    private fun isRewardActive(): Boolean {
        val cur = System.currentTimeMillis()
        // Time of the last rewarded ad
        val prefs = getSharedPreferences("reward", MODE_PRIVATE)
        var rewardTime: String? = ""
        if (prefs.contains("numbers")) {
            rewardTime = prefs.getString("numbers", "")
        }
        return rewardTime!!.length > 1 && cur - rewardTime.toLong() < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Runs only for non-premium users. Each call counts one more open, and once the count reaches
     * interstitialThreshold an AdMob interstitial is loaded. An adaptive AdMob banner is added at
     * the bottom of rootRuler. If it fails, it is removed and replaced by an AppLovin MAX banner,
     * and a MAX interstitial is loaded if the threshold has been reached. Whichever banner loads,
     * the list is pinned above it.
     */
    private fun setupAds() {
        if (!isPremium) {
            // Opens counter for interstitial
            val opensPrefs = getSharedPreferences("openstointerstitial", MODE_PRIVATE)
            var opensToInterstitial = 0
            if (opensPrefs.contains("numbers")) {
                opensToInterstitial = opensPrefs.getInt("numbers", 0)
            }
            // Example with a threshold of 3: the first two opens only count, the third starts a
            // load, and a successful load sets the stored count back to 0.
            opensToInterstitial++
            val editor = opensPrefs.edit()
            editor.putInt("numbers", opensToInterstitial)
            editor.apply()

            // Load interstitial once enough opens
            if (opensToInterstitial >= interstitialThreshold) {
                loadInterstitial()
            }

            // Banner ad
            val rootLayout: ConstraintLayout? = findViewById(R.id.rootRuler)
            // Kept in the companion so onResume, onPause and onDestroy can reach it.
            adView = AdView(this)
            if (rootLayout != null) {
                rootLayout.addView(adView)
                // addView without params gives the child ConstraintLayout.LayoutParams, so the
                // cast holds. The three constraints centre the banner horizontally and stick it to
                // the bottom.
                val params = adView!!.layoutParams as ConstraintLayout.LayoutParams
                params.startToStart = R.id.rootRuler
                params.endToEnd = R.id.rootRuler
                params.bottomToBottom = R.id.rootRuler
                // The banner needs an id so the recycler's constraint can point at it.
                adView!!.id = ViewCompat.generateViewId()
                adView!!.adUnitId = getString(R.string.ADMOB_AD_UNIT_ID_BANNER)
                adView!!.setAdSize(adSize)

                // Add ad request and load ad
                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)

                // banner listener
                adView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        // A banner failure also clears interstitialAd, dropping any AdMob
                        // interstitial loaded by then.
                        interstitialAd = null
                        rootLayout.removeView(adView)
                        adView = null
                        if (opensToInterstitial >= interstitialThreshold) {
                            loadMaxInterstitial()
                        }
                        maxAdView = MaxAdView(getString(R.string.APPLOVIN_AD_UNIT_ID_BANNER), appContext)
                        maxAdView!!.id = ViewIdGenerator.newViewId()
                        val heightPx = resources.getDimensionPixelSize(R.dimen.banner_height)
                        // Stretch to the width of the screen
                        maxAdView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
                        if (rootLayout != null) {
                            rootLayout.addView(maxAdView)
                            val maxParams = maxAdView!!.layoutParams as ConstraintLayout.LayoutParams
                            maxParams.startToStart = R.id.rootRuler
                            maxParams.endToEnd = R.id.rootRuler
                            maxParams.bottomToBottom = R.id.rootRuler
                            // The id from ViewCompat replaces the one set right after
                            // construction. It is the id the constraint in onAdLoaded uses.
                            maxAdView!!.id = ViewCompat.generateViewId()
                            maxAdView!!.loadAd()
                            maxAdView!!.setListener(object : MaxAdViewAdListener {
                                override fun onAdLoaded(ad: MaxAd) {
                                    // Place the recycler above the loaded banner
                                    val constraintSetMax = ConstraintSet()
                                    constraintSetMax.clone(RecipeActivity.rootLayout)
                                    constraintSetMax.connect(R.id.recycle, ConstraintSet.BOTTOM, maxAdView!!.id, ConstraintSet.TOP)
                                    constraintSetMax.applyTo(RecipeActivity.rootLayout)
                                }

                                override fun onAdDisplayed(ad: MaxAd) {}
                                override fun onAdHidden(ad: MaxAd) {}
                                override fun onAdClicked(ad: MaxAd) {}
                                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}
                                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
                                override fun onAdExpanded(ad: MaxAd) {}
                                override fun onAdCollapsed(ad: MaxAd) {}
                            })
                        }
                    }

                    override fun onAdLoaded() {
                        // If ad loaded correctly, place the recycler above it
                        val constraintSet = ConstraintSet()
                        constraintSet.clone(RecipeActivity.rootLayout)
                        constraintSet.connect(R.id.recycle, ConstraintSet.BOTTOM, adView!!.id, ConstraintSet.TOP)
                        constraintSet.applyTo(RecipeActivity.rootLayout)
                    }
                }
            }
        }
    }

    /**
     * Screen width in dp for an anchored adaptive banner. For example, 1080 pixels at density 2.75
     * give 392 dp (392.7 cut off by toInt).
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidth = (outMetrics.widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * parseRecipeLists must run first, because the adapter is built on the ingredients list it
     * fills. The new adapter replaces any earlier one.
     */
    private fun setupRecycler() {
        // Read title, ingredients and directions
        parseRecipeLists()

        // Setup recycler
        recyclerView.setHasFixedSize(true)

        // use a linear layout manager
        adapter = RecipeAdapter(ingredients)
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        recyclerView.adapter = adapter
    }

    /**
     * Reads both lists from preferences and sets inWishlist and inMade by comparing each
     * six-character chunk with numRecipe. With "000012000345" the chunks are "000012" and
     * "000345"; characters after the last full chunk are ignored. A missing key leaves the field
     * at its previous value.
     */
    private fun loadPreferences() {
        // Read wishlist
        favoritesPrefs = getSharedPreferences(favoritesPrefsName, MODE_PRIVATE)
        if (favoritesPrefs.contains(wishlistKey)) {
            wishlist = favoritesPrefs.getString(wishlistKey, "")
        }
        madePrefs = getSharedPreferences(madePrefsName, MODE_PRIVATE)
        if (madePrefs.contains(madeKey)) {
            madeList = madePrefs.getString(madeKey, "")
        }
        inWishlist = false
        if (wishlist != null) {
            for (i in 0 until wishlist!!.length / 6) {
                val check_id = wishlist!!.substring(i * 6, i * 6 + 6)
                if (check_id == numRecipe) {
                    inWishlist = true
                }
            }
        }
        inMade = false
        if (madeList != null) {
            for (i in 0 until madeList!!.length / 6) {
                val check_id = madeList!!.substring(i * 6, i * 6 + 6)
                if (check_id == numRecipe) {
                    inMade = true
                }
            }
        }
    }

    /**
     * Also stores the premium preferences in premiumPrefs. A non-empty stored value means premium;
     * an empty one counts as premium only while a reward is active.
     */
    private val isPremium: Boolean
        get() {
            premiumPrefs = getSharedPreferences(premiumPrefsName, MODE_PRIVATE)
            val premiumValue: String? = if (premiumPrefs.contains(premiumKey)) {
                premiumPrefs.getString(premiumKey, "")
            } else {
                ""
            }
            return (if (premiumValue!!.isEmpty() && isRewardActive()) {
                "1"
            } else {
                premiumValue
            }).isNotEmpty()
        }

    /**
     * Creates a MAX interstitial and loads it. The listener reloads after every hide or display
     * failure. On a load failure it retries after 2^n seconds, where n counts the failures since
     * the last load: 2 s, then 4 s, then 8 s. retryAttempt is local, so each call of this method
     * starts again at 0.
     */
    private fun loadMaxInterstitial() {
        var retryAttempt = 0f
        maxInterstitialAd = MaxInterstitialAd(getString(R.string.APPLOVIN_AD_UNIT_ID_INTERSTITIAL), this)
        maxInterstitialAd!!.setListener(object : MaxAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                retryAttempt = 0f
            }

            override fun onAdDisplayed(maxAd: MaxAd) {}

            override fun onAdHidden(maxAd: MaxAd) {
                // Interstitial Ad is hidden. Pre-load the next ad
                maxInterstitialAd!!.loadAd()
            }

            override fun onAdClicked(maxAd: MaxAd) {}

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // Retry with a growing delay
                retryAttempt++
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(retryAttempt.toDouble()).toLong())
                Handler(Looper.getMainLooper()).postDelayed({ maxInterstitialAd!!.loadAd() }, delayMillis)
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                // Interstitial ad failed to display. Load the next ad
                maxInterstitialAd!!.loadAd()
            }
        })

        // Load the first ad
        maxInterstitialAd!!.loadAd()
    }

    /**
     * Loads an AdMob interstitial into interstitialAd, which onBackPressed shows. A successful
     * load resets the opens counter to 0, and a failure clears the field.
     */
    private fun loadInterstitial() {
        // Show interstitial ad on back click
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this, getString(R.string.ADMOB_AD_UNIT_ID_INTERSTITIAL), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    val prefs = getSharedPreferences("openstointerstitial", MODE_PRIVATE)
                    val edit = prefs.edit()
                    edit.putInt("numbers", 0)
                    edit.apply()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                }
            }
        )
    }

    /**
     * Attaches one lasting listener per footer recipe on <collection>/short-user-posts/<padded
     * number>. Each stores its recipe's review count and mean starCount in the same slot of
     * kolCounts and kolStars. The slots must already exist; onCreate and selectRecipe add four. If
     * HomeActivity.recipes is empty, it is read first.
     */
    private fun loadMoreRecipeRatings() {
        var loaded = 0
        for (i in moreRecipes.indices) {
            val ref: Query
            if (!HomeActivity.recipes.isEmpty()) {
                ref = databaseRoot.child(getText(R.string.collectionpostname).toString()).child("short-user-posts")
                    .child(padRecipeId(HomeActivity.recipes[moreRecipes[i]].number.toString()))
            } else {
                HomeActivity.recipes = RecipeListReader(appContext).readRecipes()
                ref = databaseRoot.child(getText(R.string.collectionpostname).toString()).child("short-user-posts")
                    .child(padRecipeId(HomeActivity.recipes[moreRecipes[i]].number.toString()))
            }
            ref.keepSynced(true)
            // Zeros until the first snapshot arrives, so the footer shows 0 for recipes without
            // reviews.
            kolCounts[i] = 0
            kolStars[i] = 0.0f
            ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Get user value
                    val collectionSize = dataSnapshot.childrenCount.toInt()
                    if (collectionSize > 0) {
                        // The snapshot is a map of reviews. Entries without starCount add nothing
                        // but still count: stars 5, 4 and one missing give 9 / 3 = 3.0.
                        val value = dataSnapshot.value as MutableMap<*, *>?
                        val collectionArray = value!!.values.toTypedArray()
                        var starCount = 0f
                        for (k in 0 until collectionSize) {
                            if ((collectionArray[k] as HashMap<*, *>)["starCount"] != null) {
                                starCount += ((collectionArray[k] as HashMap<*, *>)["starCount"] as Long).toFloat()
                            }
                        }
                        kolCounts[i] = collectionSize
                        kolStars[i] = starCount / collectionSize
                    }
                    // Refresh the footer once all ratings are loaded
                    if (++loaded == 4) {
                        // The footer sits at ingredients.size + 2; with 5 ingredients itemCount is
                        // 8 and the footer is at position 7. The counter passes 4 only once, so
                        // later changes from these listeners update the lists without a rebind.
                        adapter.notifyItemChanged(ingredients.size + 2)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }
    }

    /**
     * Publishes the recipe to Firebase App Indexing. It uses the title as name, the ingredient and
     * direction lines joined with ", " as description, the jpg picture, and the recipe page URL
     * with the padded number.
     */
    private fun indexRecipe() {
        var directionsText = "\n"
        for (i in 0 until directions.size) {
            directionsText = directionsText + directions[i] + ", "
        }
        var ingredientsText = ""
        for (i in 0 until ingredients.size) {
            ingredientsText = ingredientsText + ingredients[i] + ", "
        }
        val imageUrl = "" + getText(R.string.htmlimagelink) + getText(R.string.imagespathjpg) + "images/img" + numRecipe + ".jpg"
        val url = getText(R.string.domainName).toString() + "recipe" + padRecipeId(numRecipe)
        val recipeIndexable = Indexable.Builder()
            .setName(recipeTitle)
            .setDescription(ingredientsText + directionsText)
            .setImage(imageUrl)
            .setUrl(url)
            .build()
        FirebaseAppIndex.getInstance(this).update(recipeIndexable)
    }

    /**
     * Loads the large webp picture, with the small one as thumbnail, into target at 512x512. The
     * argument is padded and placed into the file name. It is called with recipe numbers and also
     * with the category picture string.
     */
    private fun loadRecipeImageFull(title: String, target: ImageView) {
        val numberRecipe = padRecipeId(title)
        val imageName = "" + getText(R.string.htmlimagelink) + getText(R.string.imagespath) + "images/img" + numberRecipe + ".webp"
        val imageName2 = "" + getText(R.string.htmlimagelink) + getText(R.string.imagespath) + "imagesSmall/img" + numberRecipe + ".webp"
        if (isActivityAlive(this)) {
            Glide.with(this)
                .load(imageName)
                .thumbnail(Glide.with(this).load(imageName2))
                .apply(
                    RequestOptions()
                        .placeholder(ContextCompat.getDrawable(appContext, R.drawable.square_image_hold))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(512, 512)
                )
                .into(target)
        }
    }

    /**
     * Loads only the large webp picture of a recipe number, at 256x256, for the footer cards.
     */
    fun loadRecipeImage(num: String, image: ImageView) {
        val numberRecipe = padRecipeId(num)
        val imageName = "" + getText(R.string.htmlimagelink) + getText(R.string.imagespath) + "images/img" + numberRecipe + ".webp"
        if (isActivityAlive(this)) {
            Glide.with(this)
                .load(imageName)
                .apply(
                    RequestOptions()
                        .placeholder(ContextCompat.getDrawable(appContext, R.drawable.square_image_hold))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(256, 256)
                )
                .into(image)
        }
    }

    /**
     * The order matters. appContext and HomeActivity.recipes are set before the footer picks are
     * drawn, and numRecipe before the preferences are compared and the list is built. initFirebase
     * sets databaseRoot and auth before loadShoppingList and loadMoreRecipeRatings use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe)

        val appLinkData = intent.data
        interstitialThreshold = Firebase.remoteConfig.getLong("numbersOfRecipesToInterstitial")
        reviewsList = ArrayList()
        checked = HashMap()

        // VIEWS
        rootLayout = findViewById(R.id.rootRuler)
        appContext = this
        recyclerView = findViewById(R.id.recycle)

        // The recipe list comes from the "numRecipe" extra, and only its first element is shown.
        recipeList = intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>
        // Read additional recipe list (for first use)
        if (HomeActivity.recipes == null || HomeActivity.recipes.isEmpty()) {
            HomeActivity.recipes = RecipeListReader(appContext).readRecipes()
        }

        // Opened from a link
        if (recipeList == null) {
            HomeActivity.recipes = RecipeListReader(appContext).readRecipes()
            recipeList = ArrayList()
            // A link passes the recipe's index in HomeActivity.recipes as its "num" query
            // parameter.
            recipeList.add(HomeActivity.recipes[appLinkData!!.getQueryParameter("num")!!.toInt()])
        }

        // Find 4 random recipes for footer
        moreRecipes = ArrayList()
        // Four independent random picks from 0 until size - 1, so the last recipe is never picked
        // and the same recipe can appear twice. With 120 recipes, each pick lies in 0..118.
        for (i in 0..3) {
            if (HomeActivity.recipes == null && HomeActivity.recipes.size <= 0) {
                HomeActivity.recipes = RecipeListReader(appContext).readRecipes()
                moreRecipes.add((0 until 50).random())
                kolCounts.add(0)
                kolStars.add(0.0f)
            } else {
                moreRecipes.add((0 until HomeActivity.recipes.size - 1).random())
                kolCounts.add(0)
                kolStars.add(0.0f)
            }
        }
        numRecipe = padRecipeId(recipeList.get(0).number.toString())
        language = Locale.getDefault().language
        ingredients.clear()

        // Load favorites
        loadPreferences()
        setupRecycler()
        setupToolbar()
        initFirebase()
        loadShoppingList()
        setupAds()
        loadMoreRecipeRatings()
    }

    /**
     * Each start attaches a database listener for the signed-in user's wishlist.
     */
    override fun onStart() {
        super.onStart()
        loadFavorites()
    }

    fun scrollToTop() {
        layoutManager.scrollToPosition(0)
    }

    /**
     * Logs the screen, points databaseRoot and recipeRef at the database, attaches the reviews
     * listener and then indexes the recipe. recipeRef is kept synced, so the reviews are also held
     * locally.
     */
    private fun initFirebase() {
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "recipe screen")
        analytics.logEvent("recipe_screen", bundle)
        databaseRoot = FirebaseDatabase.getInstance().reference

        // Reviews of the recipe
        recipeRef = databaseRoot.child(getText(R.string.collectionpostname).toString()).child("user-posts").child(numRecipe)
        recipeRef.keepSynced(true)
        auth = FirebaseAuth.getInstance()

        // Listener for recipe
        recipeListener = object : ValueEventListener {
            // Each change rebuilds reviewsList from all reviews and rebinds the header at position
            // 0. An empty node clears the list without a rebind.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Get user value
                val collectionSize = dataSnapshot.childrenCount.toInt()
                reviewsList.clear()
                if (collectionSize > 0) {
                    // The values come out of a map, so their order follows the map and not the
                    // time they were written.
                    val value = dataSnapshot.value as MutableMap<*, *>?
                    val collectionArray = value!!.values.toTypedArray()
                    for (k in 0 until collectionSize) {
                        val item = HashMap<String, String>()
                        // A missing field becomes the text "null".
                        item[ratingKey] = (collectionArray[k] as HashMap<*, *>)["starCount"].toString()
                        item[nameKey] = (collectionArray[k] as HashMap<*, *>)["author"].toString()
                        item[bodyKey] = (collectionArray[k] as HashMap<*, *>)["body"].toString()
                        item[uidKey] = (collectionArray[k] as HashMap<*, *>)["uid"].toString()
                        item[imageKey] = (collectionArray[k] as HashMap<*, *>)["photoUser"].toString()
                        reviewsList.add(item)
                    }
                    adapter.notifyItemChanged(0)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        recipeRef.addValueEventListener(recipeListener)
        indexRecipe()
    }

    /**
     * Sets an empty title and a tinted arrow. The arrow goes through onBackPressed, so the
     * interstitials get their chance to show.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbarAll)
        toolbar.setTitle("")
        val drawableOrig = ResourcesCompat.getDrawable(resources, R.drawable.arrow_left_recipe, null)
        val drawable = DrawableCompat.wrap(drawableOrig!!)
        DrawableCompat.setTint(drawable, ContextCompat.getColor(appContext, R.color.text_theme_color))
        toolbar.navigationIcon = drawable
        setSupportActionBar(toolbar)

        // Back button listener
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * For a signed-in user, listens to Favorites/<uid>. A non-null remote value replaces the local
     * wishlist, and inWishlist is worked out again as in loadPreferences. The header is not
     * rebound here, so the button shows the new state at its next bind.
     */
    fun loadFavorites() {
        // Get user from remote Firebase
        val user = auth.currentUser
        if (user != null) {
            favoritesRef = databaseRoot.child("Favorites").child(user.uid)
            favoritesRef!!.keepSynced(true)

            // Listener for loading from firebase
            favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Get user value
                    if (dataSnapshot.value != null) {
                        wishlist = dataSnapshot.value!!.toString()
                        inWishlist = false
                        if (wishlist != null) {
                            for (i in 0 until wishlist!!.length / 6) {
                                val check_id = wishlist!!.substring(i * 6, i * 6 + 6)
                                if (check_id == numRecipe) {
                                    inWishlist = true
                                }
                            }
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
    }

    /**
     * Reloads the shopping list through ShopListReader and finds the entry for numRecipe. Each
     * ingredient is marked as checked when its text equals one of the stored ones. Stored entry j
     * must be an object with key j, as in [{"0":"2 eggs"},{"1":"salt"}], which is the form
     * saveShoppingList writes.
     */
    fun loadIngredientsData() {
        ingredientsObject = JSONObject()
        ingredientsArray = JSONArray()
        recipeIngredients = JSONArray()
        // Reset here so a recipe without an entry gets index -1 and no stored ingredients.
        index = -1

        appContext = this
        ingredientsObject = ShopListReader(appContext).readShopList()
        try {
            ingredientsArray = ingredientsObject.getJSONArray("IngredientsNew")
            for (i in 0 until ingredientsArray.length()) {
                val recipeIndex = ingredientsArray.getJSONObject(i)
                // Finds the entry for this recipe in the shared list and remembers its slot in
                // index, so saveShoppingList can replace it in place.
                if (recipeIndex.has(numRecipe)) {
                    recipeIngredients = recipeIndex.getJSONArray(numRecipe)
                    index = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        for (i in 0 until ingredients.size) {
            // Every ingredient gets an entry, false until a match is found, so checked always has
            // one key per ingredient.
            checked[i] = false
            for (j in 0 until recipeIngredients.length()) {
                val check = try {
                    val obj = recipeIngredients.getJSONObject(j)
                    // A malformed entry counts as no match.
                    obj.getString(j.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }
                if (ingredients[i] == check) {
                    checked[i] = true
                    break
                }
            }
        }
    }

    /**
     * Loads the local list first. For a signed-in user, the remote copy at IngredientsNew/<uid>
     * then wins if it holds a full list: it is written to shoplist.json, read back, and the list
     * is rebound. Otherwise, including when the node is empty, the local list is uploaded.
     */
    private fun loadShoppingList() {
        databaseRoot = FirebaseDatabase.getInstance().reference
        val user = auth.currentUser

        loadIngredientsData()

        // Get user from remote Firebase
        if (user != null) {
            ingredientsRef = databaseRoot.child("IngredientsNew").child(user.uid)
            ingredientsRef!!.keepSynced(true)

            // Listener for loading from firebase
            ingredientsRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Get ingredients value
                    if (!ingredientsSynced) {
                        if (dataSnapshot.value != null) {
                            // Only text that contains {"IngredientsNew" is taken as a full list.
                            val ingredientsValue = dataSnapshot.value!!.toString()
                            // If new ingredients list
                            if (ingredientsValue.contains("{\"IngredientsNew\"")) {
                                try {
                                    // The old file is deleted before it is written again. Write
                                    // errors are ignored, and the list is read back regardless.
                                    val ingredientsFile = File("data/data/$packageName/shoplist.json")
                                    ingredientsFile.delete()
                                    val ingredientsStream = FileOutputStream(ingredientsFile)
                                    val outdStream = OutputStreamWriter(ingredientsStream)
                                    outdStream.write(ingredientsValue)
                                    outdStream.close()
                                } catch (ignored: Throwable) {
                                }

                                loadIngredientsData()
                                adapter.notifyDataSetChanged()
                            } else {
                                // Else upload the local list
                                if (ingredientsRef != null) {
                                    ingredientsRef!!.setValue(ingredientsObject.toString())
                                }
                            }
                        } else {
                            // To Firebase
                            if (ingredientsRef != null) {
                                ingredientsRef!!.setValue(ingredientsObject.toString())
                            }
                        }
                    } else {
                        // This notice echoes our own last write, so it is skipped once and the
                        // flag cleared.
                        ingredientsSynced = false
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
    }

    /**
     * Splits the first recipe's ingredients and directions at line breaks, dropping empty lines
     * only at the end: "a\nb\n\n" gives "a" and "b". ingredients is cleared first, but directions
     * is only appended to, so callers must clear directions before calling.
     */
    private fun parseRecipeLists() {
        ingredients.clear()
        scrollPosition = 0
        recipeTitle = recipeList.get(0).title
        // Read ingredients to list
        val ingredientsText: String = recipeList.get(0).ingredients
        for (ingredient in ingredientsText.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            ingredients.add(ingredient)
        }
        // Read directions to lists
        val directionsText: String = recipeList.get(0).direction
        val directionsList = directionsText.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (direction in directionsList) {
            directions.add(direction)
        }
    }

    /**
     * rootLayout in the companion must be set.
     */
    private fun showSnackbar(textToShow: String) {
        Snackbar.make(rootLayout!!, textToShow, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Opens the list of recipes by this recipe's author, passing the author's uid.
     */
    private fun openUserRecipes() {
        val intent = Intent(this, UserRecipesListActivity::class.java)
        intent.putExtra("userUid", recipeList.get(0).uid)
        startActivity(intent)
    }

    private fun openKcal() {
        val intent = Intent(this, KcalActivity::class.java)
        startActivity(intent)
    }

    /**
     * Opens the reviews screen only when there is an active connection. Otherwise a snackbar
     * reports that there is no internet.
     */
    private fun openFeedbacks() {
        // Проверяем есть-ли интернет
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isConnected = (activeNetwork != null
                && activeNetwork.isConnected)
        if (isConnected) {
            val intent = Intent(this, FeedbacksActivity::class.java)
            intent.putExtra("numRecipe", numRecipe)
            intent.putExtra("titleRecipe", recipeTitle)
            startActivity(intent)
        } else {
            showSnackbar(getText(R.string.NOINTERNET) as String)
        }
    }

    /**
     * With a connection, signed-in users go to the review form. Others go to registration, with
     * fromActivity set to "Recipe".
     */
    private fun openWriteReview() {
        // Проверяем есть-ли интернет
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isConnected = (activeNetwork != null
                && activeNetwork.isConnected)
        if (isConnected) {
            // Проверяем является-ли пользователь авторизованным
            if (auth.currentUser != null) {
                val intent = Intent(this, WriteReviewActivity::class.java)
                intent.putExtra("numRecipe", numRecipe)
                intent.putExtra("titleRecipe", recipeTitle)
                startActivity(intent)
            } else {
                val intent = Intent(this, RegistrationActivity::class.java)
                intent.putExtra("fromActivity", "Recipe")
                startActivity(intent)
            }
        } else {
            showSnackbar(getText(R.string.NOINTERNET) as String)
        }
    }

    /**
     * True when every ingredient is in the shopping list, and also when there are no ingredients
     * at all. It reads keys 0 until size, so checked must hold exactly those keys.
     */
    fun allIngredientsChecked(): Boolean {
        var allChecked = true
        for (i in 0 until checked.size) {
            val checkedState = checked[i]
            if (!checkedState!!) {
                allChecked = false
            }
        }
        return allChecked
    }

    /**
     * Switches the screen to another recipe, given its index in HomeActivity.recipes. The old
     * reviews listener is removed first and all per-recipe state is cleared. Then the same setup
     * as in onCreate runs again, with a new adapter from setupRecycler.
     */
    fun selectRecipe(number: Int) {
        recipeRef.removeEventListener(recipeListener)
        reviewsList.clear()
        checked.clear()
        // recipeList is cleared and refilled rather than replaced.
        recipeList.clear()
        recipeList.add(HomeActivity.recipes[number])
        if (HomeActivity.recipes == null || HomeActivity.recipes.isEmpty()) {
            HomeActivity.recipes = RecipeListReader(appContext).readRecipes()
        }

        // Find 4 random recipes for footer
        moreRecipes = ArrayList()
        kolCounts.clear()
        kolStars.clear()
        for (i in 0..3) {
            if (HomeActivity.recipes == null && HomeActivity.recipes.size <= 0) {
                HomeActivity.recipes = RecipeListReader(appContext).readRecipes()
                moreRecipes.add((0 until 50).random())
                kolCounts.add(0)
                kolStars.add(0.0f)
            } else {
                moreRecipes.add((0 until HomeActivity.recipes.size - 1).random())
                kolCounts.add(0)
                kolStars.add(0.0f)
            }
        }
        numRecipe = padRecipeId(recipeList.get(0).number.toString())
        language = Locale.getDefault().language
        ingredients.clear()
        reviewsList.clear()
        directions.clear()
        // Cleared so that the first snapshot from the new shopping-list listener is processed.
        ingredientsSynced = false
        index = -1

        // Load favorites
        loadPreferences()
        setupRecycler()
        loadFavorites()
        setupToolbar()
        initFirebase()
        loadShoppingList()
        loadMoreRecipeRatings()
    }

    /**
     * Positions: 0 is the header, 1..n the ingredient rows, n + 1 the add-all row and n + 2 the
     * footer. With 5 ingredients: header 0, ingredients 1 to 5, add-all 6, footer 7.
     */
    inner class RecipeAdapter(private val items: ArrayList<String>?) : RecyclerView.Adapter<RecipeAdapter.ViewHolder>() {
        /**
         * Ingredient rows use the default type 0 from super.getItemViewType, so these three values
         * must differ from 0 and from each other.
         */
        private val headerViewType = 1
        private val moreViewType = 2
        private val firstViewType = 3

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View
            view = if (viewType == headerViewType) {
                LayoutInflater.from(parent.context).inflate(R.layout.listitem_recipe_header, parent, false)
            } else if (viewType == moreViewType) {
                LayoutInflater.from(parent.context).inflate(R.layout.listitem_footer_recipe, parent, false)
            } else if (viewType == firstViewType) {
                LayoutInflater.from(parent.context).inflate(R.layout.listitem_recipe_first, parent, false)
            } else {
                LayoutInflater.from(parent.context).inflate(R.layout.listitem_recipe_ing, parent, false)
            }
            return ViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (position == 0) {
                // Header
                holder.titleView.text = recipeTitle
                loadRecipeImageFull(numRecipe, holder.imageRecipe)
                recipeList.get(0).kcal.split("/")
                // The kcal text is shown only when it is longer than five characters. Otherwise
                // the calories and portion blocks are hidden.
                if (recipeList.get(0).kcal.length > 5) {
                    holder.kcalView.text = recipeList.get(0).kcal
                } else {
                    holder.kcalLayout.visibility = View.GONE
                    holder.portionLayout.visibility = View.GONE
                }
                if (!reviewsList.isEmpty()) {
                    holder.rateView.setOnClickListener { view: View? -> openFeedbacks() }
                }
                if (reviewsList.isEmpty()) {
                    holder.readAllView.setVisibility(View.GONE)
                } else {
                    holder.readAllView.setVisibility(View.VISIBLE)
                    holder.readAllView.setOnClickListener { view: View? -> openFeedbacks() }
                }
                holder.writeButton.setOnClickListener { view: View? -> openWriteReview() }

                // Reviews
                holder.reviewsLayout.removeAllViews()
                // The header is first reset to the blank review card and zero marks, then filled
                // below when reviews exist.
                val blankView: View = View.inflate(appContext, R.layout.listitem_reviewsblank, null)
                holder.reviewsLayout.addView(blankView)
                var rateSum = 0.0f
                holder.ratingBar.setStar(0.0f)
                holder.markView.text = "0"
                holder.kolMarksView.setText(String.format(getString(R.string.textMarksWithValue), 0))
                if (reviewsList.size > 0) {
                    val recCounter = ArrayList<Int>()
                    for (i in 0 until reviewsList.size) {
                        rateSum += reviewsList[i]["RATING"].toString().toLong().toFloat()
                        // Add only 4 and 5 stars ratings with text
                        if (reviewsList[i]["RATING"].toString().toLong() >= 4) {
                            if (reviewsList[i]["BODY"].toString().length >= 3) {
                                recCounter.add(i)
                            }
                        }
                    }
                    // Average over all reviews: ratings 5, 5 and 4 give 14 / 3 = 4.67, shown as
                    // 4.7.
                    val reviewsCount = reviewsList.size
                    holder.kolView.text = String.format(getString(R.string.kolWithRounds), reviewsCount)
                    val mark = rateSum / reviewsCount
                    holder.ratingBar.setStar(mark)
                    holder.markView.text = String.format(roundHalfUp(mark, 1).toString())
                    holder.kolMarksView.setText(String.format(getString(R.string.textMarksWithValue), reviewsCount))

                    // Save to firebase
                    val markReference = databaseRoot.child(getText(R.string.collectionpostname).toString()).child("marks").child(numRecipe)
                    // Every header bind with reviews writes the rounded mark and the review count
                    // to <collection>/marks/<numRecipe>.
                    val markMap: MutableMap<String, Any?> = HashMap()
                    markMap["mark"] = roundHalfUp(mark, 1).toString()
                    markMap["quantity"] = reviewsCount
                    markReference.setValue(markMap)
                    if (recCounter.size > 0) {
                        holder.reviewsLayout.removeAllViews()
                        // Show up to 2 random reviews
                        for (i in 0..1) {
                            if (recCounter.size > 0) {
                                val review: View = View.inflate(appContext, R.layout.reviewitem, null)
                                val n = (0 until recCounter.size).random()
                                // removeAt takes the picked review out of the pool, so the two
                                // reviews shown are never the same one.
                                val number = recCounter.removeAt(n)
                                (review.findViewById<View>(R.id.nameTextView) as TextView).text = reviewsList[number]["NAME"].toString()
                                (review.findViewById<View>(R.id.bodyTextView) as TextView).text = reviewsList[number]["BODY"].toString()
                                (review.findViewById<View>(R.id.textMark) as TextView).text = reviewsList[number]["RATING"].toString()
                                // A review card is added only while the activity is alive.
                                if (isActivityAlive(appContext)) {
                                    Glide.with(appContext)
                                        .load(reviewsList[number]["IMAGE"].toString())
                                        .apply(
                                            RequestOptions()
                                                .placeholder(ContextCompat.getDrawable(appContext, R.drawable.noface))
                                                .dontAnimate()
                                                .centerCrop()
                                                .skipMemoryCache(true)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        )
                                        .into(review.findViewById<View>(R.id.photoUser) as ImageView)
                                    holder.reviewsLayout.addView(review)
                                }
                            }
                        }
                    }
                } else {
                    holder.markView.text = "0"
                    holder.kolView.text = "(0)"
                    holder.kolMarksView.setText(String.format(getString(R.string.textMarksWithValue), "0"))
                }
                holder.calendarView.setOnClickListener { view: View? -> requestCalendarEventPermission() }
                holder.madeView.setOnClickListener { view: View? -> toggleMade(holder.madeView) }
                holder.favorButton.setOnClickListener { view: View? ->
                    toggleWishlist(holder.favorButton)
                }
                if (inWishlist) {
                    holder.favorButton.setImageResource(R.drawable.ic_action_bookmarked)
                    holder.favorButton.setColorFilter(ContextCompat.getColor(appContext, R.color.colorPrimaryDark))
                } else {
                    holder.favorButton.setImageResource(R.drawable.ic_wishlist)
                    holder.favorButton.setColorFilter(ContextCompat.getColor(appContext, R.color.colorMyButton))
                }
                if (inMade) {
                    holder.madeView.setTextColor(ContextCompat.getColor(appContext, R.color.recipe_text_chooser))
                } else {
                    holder.madeView.setTextColor(ContextCompat.getColor(appContext, R.color.white))
                }
                holder.authorLayout.visibility = View.GONE
                // The author block is shown only when the recipe's uid is longer than two
                // characters. The author's photo is read once from Users/<uid>/photoUrl.
                if (recipeList.get(0).uid.length > 2) {
                    holder.authorLayout.visibility = View.VISIBLE
                    holder.authorName.text = recipeList.get(0).author
                    holder.authorName.setOnClickListener { view: View? -> openUserRecipes() }
                    val databaseReference: Query = databaseRoot.child("Users").child(recipeList.get(0).uid).child("photoUrl")
                    databaseReference.keepSynced(true)
                    databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val photoUrl = dataSnapshot.value as String?
                            if (photoUrl != null && isActivityAlive(appContext)) {
                                Glide.with(appContext).load(photoUrl).into(holder.authorPhoto)
                            }
                        }

                        override fun onCancelled(databaseError: DatabaseError) {}
                    })
                }
                // Meal codes 100 to 103 pick the picture and label from
                // imageBreakfast/textBreakfast, imageSupper/textSupper, imageLaunch/textLaunch and
                // imageDinner/textDinner. Any other positive code gives an empty picture string
                // and leaves the label as it is in the layout. A code of 0 or less hides the
                // category card.
                if (recipeList.get(0).meal > 0) {
                    val imageURL: String
                    when (recipeList.get(0).meal) {
                        100 -> {
                            imageURL = getString(R.string.imageBreakfast)
                            holder.nameCategory.text = getString(R.string.textBreakfast)
                        }
                        101 -> {
                            imageURL = getString(R.string.imageSupper)
                            holder.nameCategory.text = getString(R.string.textSupper)
                        }
                        102 -> {
                            imageURL = getString(R.string.imageLaunch)
                            holder.nameCategory.text = getString(R.string.textLaunch)
                        }
                        103 -> {
                            imageURL = getString(R.string.imageDinner)
                            holder.nameCategory.text = getString(R.string.textDinner)
                        }
                        else -> imageURL = ""
                    }

                    loadRecipeImageFull(imageURL, holder.imageCategory)
                    holder.categoryLayout.setOnClickListener { view: View? ->
                        val intent = Intent(this@RecipeActivity, CategoryActivity::class.java)
                        intent.putExtra("num", recipeList.get(0).meal)
                        startActivity(intent)
                    }
                } else {
                    // No category set
                    holder.categoryLayout.visibility = View.GONE
                }
            } else if (position == itemCount - 1) {
                // Footer
                holder.planFooterButton.setOnClickListener { view: View? -> requestCalendarReminderPermission() }

                // Directions
                holder.directionsLayout.removeAllViews()
                // One view per direction, numbered from 1.
                for (i in 0 until directions.size) {
                    val directionView: View = View.inflate(appContext, R.layout.directionitem, null)
                    (directionView.findViewById<View>(R.id.numberTextView) as TextView).text = String.format(getString(R.string.stepWithNumber), (i + 1).toString())
                    // The step text is whatever follows the first ". ": "1. Heat oil" gives "Heat
                    // oil". Without ". ", indexOf returns -1 and the text starts at index 1, so
                    // "Heat oil" shows as "eat oil".
                    val stepStart = directions[i].indexOf(". ")
                    (directionView.findViewById<View>(R.id.stepInfoTextView) as TextView).text = String.format(getString(R.string.stepValue),
                        directions[i].substring(stepStart + 2, directions[i].length))
                    holder.directionsLayout.addView(directionView)
                    // Calories calculator offer after the second step
                    if ((directions.size < 2 || i == 1) && language != "es") {
                        // The calorie button goes after the second step, or after the only step
                        // when there is just one. It is left out when the language is "es".
                        val kcalView: View = View.inflate(appContext, R.layout.listitem_kcal, null)
                        val kcalButton = kcalView.findViewById<View>(R.id.buttonKcal) as TextView
                        kcalButton.setOnClickListener { view: View? -> openKcal() }
                        holder.directionsLayout.addView(kcalView)
                    }
                }

                // More recipes
                holder.moreLayout.removeAllViews()
                // Wishlist numbers, each followed by "*"
                var favoritesNumbers = ""
                // Inserts "*" after each six-character id, working from the end so the earlier
                // offsets stay valid: "000012000345" becomes "000012*000345*". An empty wishlist
                // leaves favoritesNumbers empty.
                if (wishlist != null) {
                    val builder = StringBuilder(wishlist!!)
                    for (k in wishlist!!.length / 6 downTo 1) {
                        favoritesNumbers = builder.insert(k * 6, "*").toString()
                    }
                }
                // Two rows with two cards each: row i shows moreRecipes[i] and moreRecipes[i + 2].
                for (i in 0..1) {
                    val moreView: View = View.inflate(appContext, R.layout.listitem_footermore, null)
                    val recipeIndex = moreRecipes[i]
                    val recipeNumber = padRecipeId(HomeActivity.recipes[recipeIndex].number.toString())
                    loadRecipeImage(recipeNumber, moreView.findViewById<View>(R.id.imageRecipe) as ImageView)
                    (moreView.findViewById<View>(R.id.textTitle) as TextView).text = HomeActivity.recipes[recipeIndex].title
                    val ingredientsLabel = getString(R.string.moreIngredients)
                    // Ingredient and step counts are numbers of lines, not counting empty trailing
                    // lines.
                    val ingredientsCount = HomeActivity.recipes[recipeIndex].ingredients
                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    val stepsLabel = getString(R.string.moreSteps)
                    val info = ingredientsLabel + " " + ingredientsCount + "\n" + stepsLabel + " " +
                        HomeActivity.recipes[recipeIndex].direction
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    (moreView.findViewById<View>(R.id.textInfo) as TextView).text = info
                    val card = moreView.findViewById<View>(R.id.cardRecipe) as CardView
                    // numArray is used as the index into HomeActivity.recipes for selectRecipe.
                    card.setOnClickListener { view: View? ->
                        selectRecipe(HomeActivity.recipes[moreRecipes[i]].numArray)
                    }
                    val favor = moreView.findViewById<View>(R.id.buttonFavor) as ImageView
                    if (favoritesNumbers.contains(padRecipeId(HomeActivity.recipes[recipeIndex].number.toString()))) {
                        favor.setImageResource(R.drawable.ic_action_bookmarked)
                        favor.setColorFilter(ContextCompat.getColor(appContext, R.color.colorPrimaryDark))
                    } else {
                        favor.setImageResource(R.drawable.ic_wishlist)
                        favor.setColorFilter(ContextCompat.getColor(appContext, R.color.colorMyButton))
                    }
                    // Toggles this card's recipe in the wishlist. favoritesNumbers is a single
                    // variable captured by all four cards of this bind, so each toggle is seen by
                    // the others. The new list, without stars, goes to preferences and, when
                    // favoritesRef is set, to the database.
                    favor.setOnClickListener { view: View? ->
                        val editor = favoritesPrefs.edit()
                        val number = padRecipeId(HomeActivity.recipes[moreRecipes[i]].number.toString())
                        if (favoritesNumbers.contains(number)) {
                            favor.setImageResource(R.drawable.ic_wishlist)
                            favor.setColorFilter(ContextCompat.getColor(appContext, R.color.colorMyButton))
                            // Removing "number*" takes out the id together with its separator.
                            favoritesNumbers = favoritesNumbers.replace(number + "*", "")
                            val newWishlist = favoritesNumbers.replace("*", "")
                            editor.putString(wishlistKey, newWishlist)
                            editor.apply()
                            val bundleCall = Bundle()
                            bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                            bundleCall.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                            analytics.logEvent("dell_from_wishlist", bundleCall)
                            if (favoritesRef != null) {
                                favoritesRef!!.setValue(newWishlist)
                            }
                            showSnackbar(getText(R.string.recipefromwishlist) as String)
                        } else {
                            favor.setImageResource(R.drawable.ic_action_bookmarked)
                            favor.setColorFilter(ContextCompat.getColor(appContext, R.color.colorPrimaryDark))
                            // Adding appends the id to the end of the list.
                            val newWishlist = favoritesNumbers.replace("*", "") + number
                            editor.putString(wishlistKey, newWishlist)
                            editor.apply()
                            val bundleCall = Bundle()
                            bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                            bundleCall.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                            analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundleCall)
                            if (favoritesRef != null) {
                                favoritesRef!!.setValue(newWishlist)
                            }
                            favoritesNumbers = favoritesNumbers + number + "*"
                            showSnackbar(getText(R.string.recipetowishlist) as String)
                        }
                    }
                    (moreView.findViewById<View>(R.id.textKol) as TextView).text = kolCounts[i].toString()
                    // Whole averages show without decimals and others with one: 4.0 shows as "4",
                    // 4.25 as "4.3".
                    if (floor(kolStars[i]) == kolStars[i]) {
                        (moreView.findViewById<View>(R.id.textMark) as TextView).text = String.format(roundHalfUp(kolStars[i], 0).toString())
                    } else {
                        (moreView.findViewById<View>(R.id.textMark) as TextView).text = String.format(roundHalfUp(kolStars[i], 1).toString())
                    }

                    // The second card of the row shows the pick at i + 2.
                    val secondIndex = moreRecipes[i + 2]
                    val secondNumber = padRecipeId(HomeActivity.recipes[secondIndex].number.toString())
                    loadRecipeImage(secondNumber, moreView.findViewById<View>(R.id.imageRecipe2) as ImageView)
                    (moreView.findViewById<View>(R.id.textTitle2) as TextView).text = HomeActivity.recipes[secondIndex].title
                    val ingredientsLabel2 = getString(R.string.moreIngredients)
                    val ingredientsCount2 = HomeActivity.recipes[secondIndex].ingredients
                        .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    val stepsLabel2 = getString(R.string.moreSteps)
                    val info2 = ingredientsLabel2 + " " + ingredientsCount2 + "\n" + stepsLabel2 + " " +
                        HomeActivity.recipes[secondIndex].direction
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    (moreView.findViewById<View>(R.id.textInfo2) as TextView).text = info2
                    val card2 = (moreView.findViewById<View>(R.id.cardRecipe2) as CardView).findViewById<View>(R.id.cardRecipe2) as CardView
                    card2.setOnClickListener { view: View? ->
                        selectRecipe(HomeActivity.recipes[moreRecipes[i + 2]].numArray)
                    }
                    val favor2 = moreView.findViewById<View>(R.id.buttonFavor2) as ImageView
                    if (favoritesNumbers.contains(padRecipeId(HomeActivity.recipes[secondIndex].number.toString()))) {
                        favor2.setImageResource(R.drawable.ic_action_bookmarked)
                        favor2.setColorFilter(ContextCompat.getColor(appContext, R.color.colorPrimaryDark))
                    } else {
                        favor2.setImageResource(R.drawable.ic_wishlist)
                        favor2.setColorFilter(ContextCompat.getColor(appContext, R.color.colorMyButton))
                    }
                    // Same toggle as for the first card, applied to the second card's recipe.
                    favor2.setOnClickListener { view: View? ->
                        val editor = favoritesPrefs.edit()
                        val number = padRecipeId(HomeActivity.recipes[moreRecipes[i + 2]].number.toString())
                        if (favoritesNumbers.contains(number)) {
                            favor2.setImageResource(R.drawable.ic_wishlist)
                            favor2.setColorFilter(ContextCompat.getColor(appContext, R.color.colorMyButton))
                            favoritesNumbers = favoritesNumbers.replace(number + "*", "")
                            val newWishlist = favoritesNumbers.replace("*", "")
                            editor.putString(wishlistKey, newWishlist)
                            editor.apply()
                            val bundleCall = Bundle()
                            bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                            bundleCall.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                            analytics.logEvent("dell_from_wishlist", bundleCall)
                            if (favoritesRef != null) {
                                favoritesRef!!.setValue(newWishlist)
                            }
                            showSnackbar(getText(R.string.recipefromwishlist) as String)
                        } else {
                            favor2.setImageResource(R.drawable.ic_action_bookmarked)
                            favor2.setColorFilter(ContextCompat.getColor(appContext, R.color.colorPrimaryDark))
                            val newWishlist = favoritesNumbers.replace("*", "") + number
                            editor.putString(wishlistKey, newWishlist)
                            editor.apply()
                            val bundleCall = Bundle()
                            bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                            bundleCall.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                            analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundleCall)
                            if (favoritesRef != null) {
                                favoritesRef!!.setValue(newWishlist)
                            }
                            favoritesNumbers = favoritesNumbers + number + "*"
                            showSnackbar(getText(R.string.recipetowishlist) as String)
                        }
                    }
                    (moreView.findViewById<View>(R.id.textKol2) as TextView).text = kolCounts[i + 2].toString()
                    if (floor(kolStars[i + 2]) == kolStars[i + 2]) {
                        (moreView.findViewById<View>(R.id.textMark2) as TextView).text = String.format(roundHalfUp(kolStars[i + 2], 0).toString())
                    } else {
                        (moreView.findViewById<View>(R.id.textMark2) as TextView).text = String.format(roundHalfUp(kolStars[i + 2], 1).toString())
                    }
                    holder.moreLayout.addView(moreView)
                }
                holder.buttonUp.setOnClickListener {
                    // Свернуть рецепт
                    scrollToTop()
                }
            } else if (position == itemCount - 2) {
                // Add all ingredients to shopping list
                holder.buttonAll.setOnClickListener { view: View? -> toggleAllIngredients() }
                // The button reads as "remove" when every ingredient is already in the list, and
                // as "add all" otherwise.
                if (allIngredientsChecked()) {
                    holder.buttonAll.text = getText(R.string.removefromshoppinglist)
                } else {
                    holder.buttonAll.text = getText(R.string.ADDALLTOSHOPPING)
                }
            } else {
                // Ingredient
                val ingredientPosition = position - 1
                // Ingredient rows are offset by the header, so position 1 is ingredient 0.
                holder.headerText!!.text = items!![ingredientPosition]
                if (!checked[ingredientPosition]!!) {
                    holder.headerImage!!.setImageResource(R.drawable.ic_shopping)
                } else {
                    holder.headerImage!!.setImageResource(R.drawable.ic_myshopping)
                }
                // A tap flips the ingredient, saves the whole shopping list, and rebinds the
                // add-all row at itemCount - 2 so its label follows.
                holder.itemView.setOnClickListener { view: View? ->
                    if (checked[ingredientPosition]!!) {
                        holder.headerImage!!.setImageResource(R.drawable.ic_shopping)
                        checked[ingredientPosition] = false
                        showSnackbar(getString(R.string.dellIngInshoppingCart))
                        saveShoppingList()
                        notifyItemChanged(itemCount - 2)
                    } else {
                        holder.headerImage!!.setImageResource(R.drawable.ic_myshopping)
                        checked[ingredientPosition] = true
                        showSnackbar(getString(R.string.addIngInshoppingCart))
                        saveShoppingList()
                        notifyItemChanged(itemCount - 2)
                    }
                }
            }
        }

        /**
         * Only the views of the holder's own type are looked up. The other lateinit fields stay
         * unset, and reading them throws.
         */
        inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            lateinit var readAllView: TextView
            lateinit var imageRecipe: SelectableRoundedImageView
            lateinit var kcalView: TextView
            lateinit var kcalLayout: ConstraintLayout
            lateinit var markView: TextView
            lateinit var kolView: TextView
            lateinit var ratingBar: RatingBar
            lateinit var kolPortionView: TextView
            lateinit var portionLayout: ConstraintLayout
            lateinit var rateView: View
            lateinit var calendarView: TextView
            lateinit var madeView: TextView
            lateinit var favorButton: ImageView
            lateinit var authorPhoto: ImageView
            lateinit var authorName: TextView
            lateinit var authorLayout: RelativeLayout
            lateinit var writeButton: ConstraintLayout
            lateinit var kolMarksView: TextView
            lateinit var reviewsLayout: LinearLayout
            lateinit var imageCategory: ImageView
            lateinit var nameCategory: TextView
            lateinit var categoryLayout: CardView
            lateinit var directionsLayout: LinearLayout
            lateinit var moreLayout: LinearLayout
            lateinit var buttonUp: ImageView
            lateinit var buttonAll: TextView
            lateinit var planFooterButton: TextView
            lateinit var titleView: TextView

            // Ingredient row
            var headerText: TextView? = null
                private set
            var headerImage: ImageView? = null
                private set

            init {
                if (viewType == getHeaderViewType()) {
                    titleView = itemView.findViewById(R.id.textTitle)
                    imageRecipe = itemView.findViewById(R.id.imageRecipe)
                    kcalView = itemView.findViewById(R.id.textKcal)
                    kcalLayout = itemView.findViewById(R.id.kcalLayout)
                    markView = itemView.findViewById(R.id.textMark)
                    kolView = itemView.findViewById(R.id.textKol)
                    ratingBar = itemView.findViewById(R.id.ratingBar)
                    kolPortionView = itemView.findViewById(R.id.kolPortion)
                    portionLayout = itemView.findViewById(R.id.portionLayout)
                    rateView = itemView.findViewById(R.id.rateView)
                    calendarView = itemView.findViewById(R.id.textCalendar)
                    madeView = itemView.findViewById(R.id.textMade)
                    favorButton = itemView.findViewById(R.id.buttonFavor)
                    authorPhoto = itemView.findViewById(R.id.photoUser)
                    authorName = itemView.findViewById(R.id.nameUser)
                    authorLayout = itemView.findViewById(R.id.authorLayout)
                    readAllView = itemView.findViewById(R.id.buttonReadAll)
                    writeButton = itemView.findViewById(R.id.addLayout)
                    kolMarksView = itemView.findViewById(R.id.textMarks)
                    reviewsLayout = itemView.findViewById(R.id.reviewsLayout)
                    imageCategory = itemView.findViewById(R.id.imageCategory)
                    nameCategory = itemView.findViewById(R.id.nameCategory)
                    categoryLayout = itemView.findViewById(R.id.categoryLayout)
                } else if (viewType == getMoreViewType()) {
                    planFooterButton = itemView.findViewById(R.id.buttonPlanFooter)
                    directionsLayout = itemView.findViewById(R.id.directionsLayout)
                    moreLayout = itemView.findViewById(R.id.moreLayout)
                    buttonUp = itemView.findViewById(R.id.buttonUp)
                } else if (viewType == getFirstViewType()) {
                    buttonAll = itemView.findViewById(R.id.buttonAll)
                } else {
                    headerText = itemView.findViewById(R.id.textIngredient)
                    headerImage = itemView.findViewById(R.id.imageCart)
                }
            }
        }

        fun getHeaderViewType(): Int {
            return headerViewType
        }

        fun getMoreViewType(): Int {
            return moreViewType
        }

        fun getFirstViewType(): Int {
            return firstViewType
        }

        // Header, add-all row and footer come in addition to the ingredients
        override fun getItemCount(): Int {
            // Three fixed rows plus one per ingredient: 5 ingredients give 8. A null or empty list
            // gives 3.
            return if (items == null || items.size == 0) 3 else 3 + items.size
        }

        /**
         * With no ingredients itemCount is 3, so position 0 is the header, 2 the footer and 1 the
         * add-all row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                headerViewType
            } else if (position == itemCount - 1) {
                moreViewType
            } else if (position == itemCount - 2) {
                firstViewType
            } else super.getItemViewType(position)
        }
    }

    /**
     * The first menu item shares the recipe. Returning false from its listener lets the usual menu
     * handling continue.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_recipe, menu)

        // Share link
        menu.getItem(0).setOnMenuItemClickListener {
            shareRecipeLink()
            false
        }
        return true
    }

    /**
     * Builds a long dynamic link to the recipe page, with the title, up to the first three
     * ingredient lines and the jpg picture as preview, and asks Firebase to shorten it. On success
     * it opens a share chooser with the short link and logs the share. A failed shortening shows
     * nothing.
     */
    private fun shareRecipeLink() {
        // Create a dynamic link
        val link = Uri.parse(getString(R.string.domainName) + "recipe" + padRecipeId(numRecipe) + ".html")
        val domain = getString(R.string.domen_deeplink)
        val ingr = ingredients
        // For ingredients a, b, c, d the text is "a\nb\nc": the loop stops after the third line,
        // before adding a line break.
        var ingrText = ""
        for (i in ingr.indices) {
            ingrText += ingr[i]
            if (i == 2) break
            ingrText += "\n"
        }
        val imageUri = Uri.parse("" + getText(R.string.htmlimagelink) + getText(R.string.imagespathjpg) + "images/img" + padRecipeId(numRecipe) + ".jpg")
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(link)
            .setDomainUriPrefix(domain)
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(packageName)
                    .setMinimumVersion(getString(R.string.version_for_share_link).toInt())
                    .build()
            ).setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder().setTitle(recipeTitle)
                    .setDescription(ingrText)
                    .setImageUrl(imageUri)
                    .build()
            ).buildDynamicLink()
        val shortLinkTask = FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(dynamicLink.uri).buildShortDynamicLink()
        shortLinkTask
            .addOnSuccessListener { shortDynamicLink ->
                // Short link created
                val shortLink = shortDynamicLink.shortLink
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
                val shareIntent = Intent.createChooser(sendIntent, getText(R.string.SHARERECIPETITLE))
                startActivity(shareIntent)

                // Log share
                val bundleCall = Bundle()
                bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "share_dynamic_link")
                bundleCall.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Recipe")
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundleCall)
            }
    }

    /**
     * Static so the banner listeners and showSnackbar can reach the layout and the banners.
     * onCreate and onResume point rootLayout at the current screen's layout.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var rootLayout: ConstraintLayout? = null
        var maxAdView: MaxAdView? = null
        var adView: AdView? = null
    }

    /**
     * Adding appends numRecipe to the wishlist. Removing rebuilds the wishlist from every
     * six-character chunk not equal to numRecipe. Both branches write preferences, log an
     * analytics event, write the database when favoritesRef is set, and show a snackbar.
     */
    private fun toggleWishlist(favorButton: ImageView) {
        // If in wishlist remove - else add
        val settings = favoritesPrefs.edit()
        if (!inWishlist) {
            // Make highlighted and add to wishlist
            inWishlist = true
            favorButton.setImageResource(R.drawable.ic_action_bookmarked)
            favorButton.setColorFilter(ContextCompat.getColor(appContext, R.color.colorPrimaryDark))
            wishlist = wishlist!! + numRecipe
            settings.putString(wishlistKey, wishlist)
            settings.apply()
            val bundleCall = Bundle()
            bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
            bundleCall.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
            analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundleCall)

            // To Firebase
            if (favoritesRef != null) {
                favoritesRef!!.setValue(wishlist)
            }
            showSnackbar(getText(R.string.recipetowishlist) as String)
        } else {
            // Else remove from wishlist
            favorButton.setImageResource(R.drawable.ic_wishlist)
            favorButton.setColorFilter(ContextCompat.getColor(appContext, R.color.colorMyButton))
            inWishlist = false
            var newWishlist = ""
            for (i in 0 until wishlist!!.length / 6) {
                val checkId = wishlist!!.substring(i * 6, i * 6 + 6)
                if (checkId != numRecipe) {
                    newWishlist += checkId
                }
            }
            // Save to preferences
            if (newWishlist != wishlist) {
                // The preference is written only when the list has changed. The database write
                // below happens either way.
                wishlist = newWishlist
                settings.putString(wishlistKey, newWishlist)
                settings.apply()
            }

            // Log remove from wishlist
            val bundleCall = Bundle()
            bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
            bundleCall.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics.logEvent("dell_from_wishlist", bundleCall)

            // To Firebase
            if (favoritesRef != null) {
                favoritesRef!!.setValue(wishlist)
            }
            showSnackbar(getText(R.string.recipefromwishlist) as String)
        }
    }

    private fun isActivityAlive(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            return !context.isDestroyed && !context.isFinishing
        }
        return true
    }

    /**
     * If every ingredient is checked, all are unchecked; otherwise all are checked. Each
     * ingredient row (position i + 1) and the add-all row (position checked.size + 1) are rebound;
     * with 5 ingredients, rows 1 to 5 and row 6.
     */
    private fun toggleAllIngredients() {
        // Check if allChecked
        if (allIngredientsChecked()) {
            // Uncheck all and remove from shopping list
            for (i in 0 until checked.size) {
                checked[i] = false
                adapter.notifyItemChanged(i + 1)
            }
            // Save ingredients to shopping list
            saveShoppingList()
            adapter.notifyItemChanged(checked.size + 1)
            showSnackbar(getString(R.string.dellIngInshoppingCart))
        } else {
            // Check all and add to shopping list
            for (i in 0 until checked.size) {
                checked[i] = true
                adapter.notifyItemChanged(i + 1)
            }
            // Save ingredients to shopping list
            saveShoppingList()
            adapter.notifyItemChanged(checked.size + 1)
            showSnackbar(getString(R.string.addIngInshoppingCart))
        }
    }

    /**
     * Same six-character list handling as toggleWishlist, applied to the made list, which is
     * stored only in preferences.
     */
    private fun toggleMade(madeView: TextView) {
        // If in made list remove - else add
        val settingsMade = madePrefs.edit()
        if (!inMade) {
            // Make highlighted and add to made list
            madeView.setTextColor(ContextCompat.getColor(appContext, R.color.recipe_text_chooser))
            inMade = true
            madeList = madeList!! + numRecipe
            settingsMade.putString(madeKey, madeList)
            settingsMade.apply()

            // Log add to made
            val bundleCall = Bundle()
            bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "add_to_made")
            bundleCall.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics.logEvent("add_to_made", bundleCall)
            showSnackbar(getText(R.string.recipetomade) as String)
        } else {
            // Else remove from made list
            madeView.setTextColor(ContextCompat.getColor(appContext, R.color.white))
            inMade = false
            var newMadeList = ""
            for (i in 0 until madeList!!.length / 6) {
                val checkId = madeList!!.substring(i * 6, i * 6 + 6)
                if (checkId != numRecipe) {
                    newMadeList += checkId
                }
            }
            // Save to preferences
            if (newMadeList != madeList) {
                madeList = newMadeList
                settingsMade.putString(madeKey, newMadeList)
                settingsMade.apply()
            }

            // Note needs no synchronization with Firebase
            showSnackbar(getText(R.string.recipefrommade) as String)

            // Log remove from made
            val bundleCall = Bundle()
            bundleCall.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_made")
            bundleCall.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics.logEvent("dell_from_made", bundleCall)
        }
    }

    /**
     * Writes the checked ingredients as this recipe's entry in the shopping list, then saves the
     * whole list to shoplist.json and, for a signed-in user, to the database. Entries are
     * renumbered from 0: with "eggs", "salt", "pepper" and the first and third checked, the entry
     * is [{"0":"eggs"},{"1":"pepper"}], the form loadIngredientsData reads back.
     */
    fun saveShoppingList() {
        val text = ArrayList<String>()
        // Add chosen ingredients to text
        for (i in 0 until checked.size) {
            if (checked[i]!!) {
                text.add(ingredients[i])
            }
        }

        val recipeItems = JSONArray()
        for (j in 0 until text.size) {
            try {
                val productObj = JSONObject()
                productObj.put(j.toString(), text[j])
                recipeItems.put(productObj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Save to shopping list
        val recipeObj = JSONObject()
        try {
            recipeObj.put(numRecipe, recipeItems)
            // If the recipe already has a slot, it is overwritten, or removed when nothing is
            // checked. For example, with three entries and index 1, removing leaves two entries
            // and sets index to 2; a later save with items then puts at 2, which appends.
            if (index >= 0) {
                if (recipeItems.length() > 0) {
                    ingredientsArray.put(index, recipeObj)
                } else {
                    // Remove object
                    val remaining = JSONArray()
                    for (i in 0 until ingredientsArray.length()) {
                        if (i != index) {
                            remaining.put(ingredientsArray[i])
                        }
                    }
                    ingredientsArray = JSONArray()
                    for (i in 0 until remaining.length()) {
                        ingredientsArray.put(remaining[i])
                    }
                    index = ingredientsArray.length()
                }
            } else {
                // A recipe without a slot is appended, and index remembers where it went.
                index = ingredientsArray.length()
                ingredientsArray.put(recipeObj)
            }
            ingredientsObject = JSONObject()
            ingredientsObject.put("IngredientsNew", ingredientsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            val ingredientsFile = File("data/data/$packageName/shoplist.json")
            ingredientsFile.delete()
            val ingredientsStream = FileOutputStream(ingredientsFile)
            val outdStream = OutputStreamWriter(ingredientsStream)
            outdStream.write(ingredientsObject.toString())
            // Save to firebase
            if (ingredientsRef != null) {
                ingredientsRef!!.setValue(ingredientsObject.toString())
                // Raised so the database listener in loadShoppingList skips the change notice
                // caused by this write.
                ingredientsSynced = true
            }
            outdStream.close()
        } catch (ex: Throwable) {
            // Any failure while writing is shown to the user in a snackbar.
            showSnackbar("Exception: " + ex.toString())
        }
    }

    /**
     * On back, a ready MAX interstitial is shown, and a loaded AdMob interstitial as well, before
     * the screen closes.
     */
    override fun onBackPressed() {
        if (maxInterstitialAd != null) {
            if (maxInterstitialAd!!.isReady) {
                maxInterstitialAd!!.showAd()
            }
        }
        if (interstitialAd != null) {
            interstitialAd!!.show(this)
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Another RecipeActivity may have set the companion layout, so it is pointed back at this
        // screen's layout.
        rootLayout = findViewById(R.id.rootRuler)
        if (adView != null) {
            adView!!.resume()
        }
        // The MAX banner auto-refreshes only while this screen is in front.
        if (maxAdView != null) {
            maxAdView!!.startAutoRefresh()
        }

        // Reload recipes if Home recipes are missing
        if (HomeActivity.recipes == null || HomeActivity.recipes.isEmpty()) {
            HomeActivity.recipes = RecipeListReader(appContext).readRecipes()
        }
    }

    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        if (maxAdView != null) {
            maxAdView!!.stopAutoRefresh()
        }
        super.onPause()
    }

    /**
     * The reviews listener is removed first. The companion banners are destroyed before the
     * activity.
     */
    override fun onDestroy() {
        // Remove reviews listener
        recipeRef.removeEventListener(recipeListener)

        // Run gc
        System.gc()
        if (adView != null) {
            adView!!.destroy()
        }
        if (maxAdView != null) {
            maxAdView!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * After a grant, the request method runs again, finds the permission and opens the calendar. A
     * refusal or an empty result does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // permission was granted
        if (requestCode == calendarRequestCode && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A try to add event
            requestCalendarEventPermission()
        } else if (requestCode == calendarReminderRequestCode && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A try to add reminder
            requestCalendarReminderPermission()
        }
    }

    /**
     * Goes through the float's string form, so its printed decimal digits are what gets rounded.
     * 4.35f becomes "4.35" and rounds half up to 4.4 at one place, and 4.0f gives 4 at zero
     * places.
     */
    fun roundHalfUp(d: Float, i: Int): BigDecimal {
        var bd = BigDecimal("" + d)
        bd = bd.setScale(i, BigDecimal.ROUND_HALF_UP)
        return bd
    }

    /**
     * Adds up to five leading zeros until the id has six characters: "12" becomes "000012" and
     * "1234" becomes "001234". Ids of six or more characters are returned as they are.
     */
    fun padRecipeId(value: String): String {
        // Pad left with '0' if length is smaller 6
        var id = value
        if (id.length < 6) id = "0$id"
        if (id.length < 6) id = "0$id"
        if (id.length < 6) id = "0$id"
        if (id.length < 6) id = "0$id"
        return if (id.length < 6) "0$id" else id
    }
}
