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

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class RecipeActivity : AppCompatActivity() {
    companion object{
        private var maxBanner:MaxAdView? = null
        private var constraintLayout: ConstraintLayout?=null
        private var position:Int = 0
        private var adapter: RecyclerView.Adapter<*>? = null
        private lateinit var cTask: Task<DataSnapshot>
        private lateinit var cSearch: KeepRecipeItem
        private lateinit var cResources: Resources
        private var strTitle:String = ""
        private var pName:String = ""
        private var selected:Int = -1
        val NKN = "main"
        val NN = "ingredients"
        val NSN = "steps"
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

    private val cl:Context
        get() = this
    private lateinit var crossPromotion:CrossPromotion
    private lateinit var c:Context
    private var interstitialRecipeAd: MaxInterstitialAd? = null

    fun getAppContext():Context{
        return cl
    }

    fun getInterstitial():MaxInterstitialAd?{
        return interstitialRecipeAd
    }

    private fun isRewardActive():Boolean {

        val cur = System.currentTimeMillis()
        val sharedPref = getSharedPreferences("reward", MODE_PRIVATE)
        val tmpReward = if (sharedPref.contains("numbers")) sharedPref.getString("numbers", "") else ""
        val reward = tmpReward?: ""
        // The stored value is a millisecond timestamp; the reward lasts 24 hours (86,400,000 ms)
        // after it.
        val calReward = reward.length > 1 && (cur - reward.toLong()) < (1000 * 60 * 60 * 24)
        return calReward
    }

    private fun setRecipeMaxBannerClickListener(maxBannerListener:BannerAdListener){
        maxBanner?.setListener(maxBannerListener)
    }

    private fun setMaxInterstitialAdListener(interstitialAdListener:InterstitialAdListener){
        interstitialRecipeAd?.setListener(interstitialAdListener)
    }

    private fun isPremium():Boolean {
        val premiumPrefsName = "premium"
        val premiumKey = "numbers"
        val prefs = getSharedPreferences(premiumPrefsName, MODE_PRIVATE)
        val reward = if (prefs.contains(premiumKey)) prefs.getString(premiumKey, "")?:"" else ""
        return if(reward == "" && isRewardActive()) "1".length > 0 else reward.length > 0
    }

    private fun initializeMaxInterstitialAd(retryCount: Ref.DoubleRef) {
        var interstitialAdListener = InterstitialAdListener(retryCount, this)
        interstitialRecipeAd = MaxInterstitialAd(getString(R.string.interstitialAdUnit), this)
        setMaxInterstitialAdListener(interstitialAdListener)

        // An interstitial loads only for non-premium users who gave consent and after at least 14
        // counted opens.
        if (!isPremium() && adMobConsent() && loadInterstitialCounter("openstointerstitial") >= 14)
            getInterstitial()?.loadAd()
    }

    private fun setupRecipeMaxBannerAdListener(){
        val maxBannerListener = BannerAdListener()
        setRecipeMaxBannerClickListener(maxBannerListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title: String

        setContentView(R.layout.activity_recipe)
        c = this
        crossPromotion = CrossPromotion.singleton
        crossPromotion.setupCrossPromotionAdOnCreate(this)
        theme.applyStyle(R.style.ToolbarText, true)

        MobileAds.initialize(this) { }
        constraintLayout = findViewById(R.id.recipeLayout)
        maxBanner = findViewById(R.id.maxBannerView)
        setupRecipeMaxBannerAdListener()

        cResources = resources
        val intent = this.intent
        position = intent.getIntExtra("position", position)
        selected = intent.getIntExtra("selected", selected)
        this.title = intent.getStringExtra("title")?: ""
        val returnArrow = ResourcesCompat.getDrawable(cResources, R.drawable.ic_back, null)
        val wrapped = DrawableCompat.wrap(returnArrow!!)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.toolbarContent))
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbarContent))
        toolbar.navigationIcon = wrapped
        toolbar.title = this.title
        setSupportActionBar(toolbar)
        pName = this.packageName
        strTitle = this.title.toString()
        // Spaces, '&' and the characters from space to '+' in the regex range are stripped from
        // the title to build the database key.
        title = "Recipes_${strTitle.replace("[& -+]".toRegex(), "")}"
        val releaseVersionDb = "ReleaseVersion/value"
        val dbReference = FirebaseDatabase.getInstance().reference
        val versionDbReference = dbReference.child(releaseVersionDb)
        cTask = versionDbReference.get()
        val task1 = dbReference.child(NKN).child(pName.replace("[.]".toRegex(), "_"))
            .child(title.replace("[&., -+]".toRegex(), "_"))
            .child(NN)
            .get()
        val task2 = dbReference.child(NKN).child(pName.replace("[.]".toRegex(), "_"))
            .child(title.replace("[&., -+]".toRegex(), "_"))
            .child(NSN)
            .get()

        // The version snapshot must complete before KeepRecipeItem.getByName reads it, so the
        // recipe lookup waits on cTask.
        Tasks.whenAllComplete(cTask).addOnCompleteListener {
            cSearch = KeepRecipeItem.getByName(pName, title, cTask)
            // The list is built only once both ingredients and steps have finished loading.
            val tasks = Tasks.whenAllComplete(task1,task2)
            tasks.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    findViewById<View>(R.id.PB).visibility = View.GONE
                    findViewById<View>(R.id.recipeList).visibility = View.VISIBLE
                    val rAdapter = RecipeAdapter(task1, task2, this)
                    val rList : RecyclerView = findViewById(R.id.recipeList)
                    rList.setHasFixedSize(true)
                    // Up to 50 off-screen rows are kept so each header bind does not add a new
                    // database listener while scrolling.
                    rList.setItemViewCacheSize(50)
                    rList.layoutManager = LinearLayoutManager(this)
                    // The adapter is also stored in the companion object so it can be reached
                    // through getAdapter.
                    adapter = rAdapter
                    rList.adapter = adapter
                } else {
                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle(title)
                    dialog.setMessage("Try again")
                    dialog.setPositiveButton(android.R.string.ok) { _, _ -> }
                    dialog.show()
                }
            }
        }
        val retryCount = Ref.DoubleRef()
        initializeMaxInterstitialAd(retryCount)
        OttoBus.getInstance()?.register(this)
    }

    override fun onStart() {
        val sharedPref = getSharedPreferences("openstointerstitial", MODE_PRIVATE)
        // The stored open count is passed to the cross promotion, then increased by one for this
        // start.
        var numbers = loadInterstitialCounter("openstointerstitial")
            val colorArray = intArrayOf(
            android.graphics.Color.parseColor("#88CC0033")
        )
        val colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), colorArray)
        var tString: String = resources.getString(R.string.adsSource)
        if (tString == "")
            tString =  resources.getString(R.string.adsSourceFallback)
        val dAds = Dilads(this, FirebaseAuth.getInstance(), tString)
        val cPromo = CrossPromotion(resources, this, colorStateList, dAds, sharedPref, numbers)
        cPromo.setupCrossPromotionAdOnStart()
        cPromo.showInterstitialAd()
        // The count is reset to 0 in InterstitialAdListener.onAdLoaded, so it measures opens since
        // the last loaded interstitial.
        sharedPref!!.edit().putInt("numbers", ++numbers).apply()

        try {
            // Russian locale reads a separate storage path; any other locale, including "ru_RU",
            // uses the default path.
            val path = if (Locale.getDefault().toString() == "ru")
                "ReleasePath/ruValue"
            else
                "ReleasePath/value"
            val mFirebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
            val vReference = mFirebaseDatabase.reference
            val pathReference = vReference.child(path)
            pathReference.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(dbError: DatabaseError) {

                }
                override fun onDataChange(tasksSnapshot: DataSnapshot) {
                    // The path is posted on the bus and handled by answerAvailable, which builds
                    // the image reference from it.
                    OttoBus.getInstance()?.getBus()?.post((EntitiesEvent(tasksSnapshot.value as String, this@RecipeActivity)))
                }
            })
        }catch (e: Exception){
            Report.sendReport(cl, "[RecipeActivity].[onStart assignment vReference]", e.toString())
        }

        @Suppress("MemberVisibilityCanBePrivate")
        super.onStart()
    }

    public override fun onDestroy() {
        OttoBus.getInstance()?.unregister(this)
        RandomAdsEvent.getInstance()!!.getBus().unregister(this)
        super.onDestroy()
    }

    fun setConstrainCircularBorder(width:Int, color:Int) {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.OVAL
        gradientDrawable.setStroke(width, color)
        findViewById<View>(R.id.recipeImage).background = gradientDrawable
    }

    @Subscribe
    fun answerAvailable(myEvent: EntitiesEvent){
        try {
            // cSearch is set only after the version task completes; if it is not yet set, the
            // exception is reported here.
            val tRecipeSearch = cSearch
            val path = myEvent.evResult
            val storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(path)
            val tStorage = storageRef.child(pName.replace("[.]".toRegex(), "_"))
                .child("images")
                .child(tRecipeSearch.iName + ".${tRecipeSearch.iExt}")
            val tTask = tStorage.metadata
            Tasks.whenAll(tTask).addOnCompleteListener {
                // Glide is given this activity only while it is still alive, because the metadata
                // task may finish after it is destroyed.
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
                tTask.addOnFailureListener { e -> Report.sendReport(cl, "[RecipeActivity].[answerAvailable get Photo]", "$e") }
            }
        }catch (e: Exception){
            Report.sendReport(cl, "[RecipeActivity].[answerAvailable OttoBus]", e.toString())
        }
    }

    class RecipeAdapter(
        private val rIngredients: Task<DataSnapshot>,
        private val rSteps: Task<DataSnapshot>,
        private val activity: RecipeActivity
    ) :RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        private var recipeIngredient: MutableList<RecipeIngredientItem> = ArrayList()
        private var recipeStep: MutableList<RecipeStepItem> = ArrayList()

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecipeViewHolder {
            return when (i) {
                0 -> RecipeViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.recipe_header, viewGroup, false))
                1 -> RecipeViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.recipe_ingredient, viewGroup, false))
                else -> RecipeViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.recipe_step, viewGroup, false))
            }

        }

        override fun onBindViewHolder(holder: RecipeViewHolder, i: Int) {
            when(i){
                0 -> {
                    (holder as RecipeViewHolder).setConstrainCircularBorder(10,android.graphics.Color.argb(200, 21, 150, 193))
                    val path = if (Locale.getDefault().toString() == "ru")
                        "ReleasePath/ruValue"
                    else
                        "ReleasePath/value"

                    val pathReference = FirebaseDatabase.getInstance().reference.child(path)
                    pathReference.addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(dbError: DatabaseError) {}
                        override fun onDataChange(tasksSnapshot: DataSnapshot) {
                            if (activity.isContextAlive(activity.getAppContext())) {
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
                    holder.setConstrainColors("i")
                    // Ingredient rows occupy positions 1..ingredient count, so index i-1 maps
                    // position 1 to the first ingredient.
                    holder.ingredient=recipeIngredient[i-1]
                }
                else -> {
                    holder.setConstrainColors("j")
                    // Steps follow the header and ingredients; with 3 ingredients, position 4 maps
                    // to step index 4-3-1 = 0.
                    holder.step=recipeStep[i-recipeIngredient.size-2]
                }
            }
        }

        override fun getItemCount(): Int {
            // One header row, then all ingredients, then all steps.
            return recipeIngredient.size + recipeStep.size + 1
        }

        /**
         * Must match the index mapping used in onBindViewHolder.
         */
        override fun getItemViewType(position: Int):Int{
            return when(position){
                0 -> 0
                in 1..recipeIngredient.size -> 1
                else -> 2
            }

        }

        inner class RecipeViewHolder: RecyclerView.ViewHolder{
            private lateinit var rIMG:ImageView
            private lateinit var rTitle:TextView
            private lateinit var rExt: TextView
            var ingredient: RecipeIngredientItem? =null
                get() = field
                set(item:RecipeIngredientItem?){
                    val iTitle: TextView = itemView.findViewById(R.id.itemTitle)
                    val iIngredients: TextView = itemView.findViewById(R.id.itemText)
                    field = item
                    iTitle.text = item!!.iTitle
                    iIngredients.text = item.iIngredients
                }
            var step: RecipeStepItem? =null
                get() = field
                set(item:RecipeStepItem?){
                    val iTitle: TextView = itemView.findViewById(R.id.itemTitle)
                    val iIngredients: TextView = itemView.findViewById(R.id.itemText)
                    field = item
                    iTitle.text = item!!.sTitle
                    iIngredients.text = SpannableString(item.sStep)
                }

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

            fun setConstrainCircularBorder(width:Int, color:Int) {
                val gradientDrawable = GradientDrawable()
                gradientDrawable.shape = GradientDrawable.OVAL
                gradientDrawable.setStroke(width, color)
                // rIMG is set only for header holders, so the border is applied only to view type
                // 0.
                if (getItemViewType() == 0) {
                    rIMG.background = gradientDrawable
                }
            }

            fun setConstrainColors(layout:String){
                // The background drawable is looked up by name ("i" or "j") in this package.
                this.itemView.background = ResourcesCompat.getDrawable(cResources,cResources.getIdentifier(layout,"drawable",pName),null)}
        }
    }

    class BannerAdListener: MaxAdViewAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            val cs = ConstraintSet()
            val fixedCl = getConstraintLayout()
            cs.clone(fixedCl)
            val fixedMax = getAdView()
            // When the banner loads, the content bottom is pinned above it so the ad does not
            // cover it.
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

    class InterstitialAdListener(private val retryCount: Ref.DoubleRef, private val context: RecipeActivity): MaxAdListener{
         override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
            val fixedMax = context.interstitialRecipeAd
            fixedMax!!.loadAd()
        }

        override fun onAdClicked(maxAd: MaxAd) {
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
        }

        override fun onAdHidden(maxAd: MaxAd) {
            val fixedMax = context.interstitialRecipeAd
            fixedMax!!.loadAd()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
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
            // A successful load resets the backoff and the open counter used to gate the next
            // load.
            retryCount.element = 0.0
            val sharedPref = context.getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
            sharedPref!!.edit().putInt("numbers", 0).apply()
        }
        private fun reloadInterstitial() {
            val fixedMax = context.interstitialRecipeAd
            fixedMax!!.loadAd()
        }
    }
}
