/*
 * Shows a shopping list grouped by recipe in an expandable list, lets the user check off and
 * delete ingredients, and stores the list as JSON in shoplist.json and, for a signed-in user,
 * under IngredientsNew/<uid> in Firebase Realtime Database. loadIngredients parses the document
 * into three parallel lists (group numbers, ingredient texts, check flags) that ShopListAdapter
 * draws from. Deletions edit those lists in place, rebuild the JSON from them, write the file and
 * upload it. The database listener either replaces the local list with the stored one or uploads
 * the local one, and isSynced makes it skip the echo of this fragment's own upload.
 */
package com.seltaria.porkrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import app.recipes.DrawableRes
import app.recipes.IdRes
import app.recipes.ImageLoader
import app.recipes.LayoutRes
import app.recipes.RecipeListReader
import app.recipes.ShopListReader
import app.recipes.StringRes
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShoppingListFragment : Fragment() {

    private lateinit var adapter: ShopListAdapter
    private lateinit var shopList: ExpandableListView
    private lateinit var emptyLayout: ConstraintLayout
    private lateinit var deleteButton: Button
    private var viewMain: View? = null

    private lateinit var appContext: Context
    /**
     * Whole document read from or written to shoplist.json, shaped
     * {"IngredientsNew":[{"<number>":[{"0":"text"},{"1":"text"}]}]}; its string form is also what
     * gets uploaded to the database.
     */
    private var ingredientsObject = JSONObject()
    /**
     * The IngredientsNew array of ingredientsObject, rebuilt whenever a deletion regenerates the
     * document.
     */
    private var ingredientsArray = JSONArray()
    /**
     * One map per group holding its recipe number under "number"; the adapter keeps this list's
     * reference, so deletions edit it in place and a new adapter is made each time loadIngredients
     * replaces it.
     */
    private var groupRecipesList = ArrayList<Map<String, String>>()
    /**
     * Parallel to groupRecipesList: ingredientsList[g][i]["ingredient"] is the text of row i in
     * group g.
     */
    private var ingredientsList = ArrayList<ArrayList<Map<String, String>>>()
    /**
     * Parallel to ingredientsList, one "check" flag per row; the three lists are always removed
     * from at the same index so group and row indices stay aligned.
     */
    var checkList = ArrayList<ArrayList<Map<String, Boolean>>>()
        private set
    private var language = ""
    /**
     * Number of true flags in checkList; the delete button is shown while it is above zero.
     */
    var checkedCount = 0

    private lateinit var auth: FirebaseAuth
    private lateinit var database: DatabaseReference
    private lateinit var ingredientsRef: DatabaseReference
    /** Added to ingredientsRef in onResume, removed in onPause. */
    private var ingredientsListener: ValueEventListener? = null
    private var currentUser: FirebaseUser? = null
    /**
     * Set just before each setValue, so the next onDataChange, the echo of that upload, is skipped
     * and clears it again.
     */
    var isSynced = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = requireContext()
        language = Locale.getDefault().language
        auth = FirebaseAuth.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewMain = inflater.inflate(LayoutRes.fragmentShoppingList, null)
        // A freshly created view starts with no checked rows.
        checkedCount = 0
        emptyLayout = viewMain!!.findViewById<View>(IdRes.noLayout) as ConstraintLayout
        shopList = viewMain!!.findViewById<View>(IdRes.shoppingList) as ExpandableListView
        val emptySpace = View.inflate(appContext, LayoutRes.listFooter, null)
        // The footer sits after the last group and is not one of the adapter's rows.
        shopList.addFooterView(emptySpace)
        deleteButton = viewMain!!.findViewById<View>(IdRes.butDel) as Button
        deleteButton.setOnClickListener { removeCheckedItems() }
        return viewMain
    }

    override fun onResume() {
        super.onResume()
        loadIngredients()
        // loadIngredients has just replaced groupRecipesList, so the adapter must be built
        // afterwards to see the new list.
        adapter = ShopListAdapter(appContext, groupRecipesList)
        shopList.setAdapter(adapter)
        // Only a signed-in user gets the database listener; without one the list stays local only.
        currentUser = auth.currentUser
        if (currentUser != null) {
            loadFromDatabase()
        }
        val groupSize = groupRecipesList.size
        // Every group starts expanded, so all ingredients are visible without tapping.
        for (i in 0 until groupSize) {
            shopList.expandGroup(i)
        }
        if (checkedCount > 0) {
            deleteButton.visibility = View.VISIBLE
        } else {
            deleteButton.visibility = View.INVISIBLE
        }
        deleteButton.visibility = View.INVISIBLE
    }

    override fun onPause() {
        ingredientsListener?.let { ingredientsRef.removeEventListener(it) }
        ingredientsListener = null
        // The echo of an upload that has not come back yet goes with the listener.
        isSynced = false
        super.onPause()
    }

    //Sync shopping list with database
    private fun loadFromDatabase() {
        currentUser = auth.currentUser
        database = FirebaseDatabase.getInstance().reference
        if (currentUser != null) {
            // keepSynced keeps this user's path cached on the device as well as listened to.
            ingredientsRef = database.child("IngredientsNew").child(currentUser!!.getUid())
            ingredientsRef!!.keepSynced(true)
            //Check if ingredients list is present in database and load it to the app
            ingredientsListener = ingredientsRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // When isSynced is set, this change is the echo of this fragment's own upload
                    // and only clears the flag in the else branch.
                    if (!isSynced) {
                        // Nothing stored for this user yet, so the local document is uploaded
                        // instead.
                        if (dataSnapshot.value != null) {
                            // The stored value is the string written by setValue, so its text is
                            // the JSON document; only text beginning with the IngredientsNew key
                            // is taken as a list, anything else is overwritten by the local
                            // document.
                            val loadedList =
                                dataSnapshot.value!!.toString()
                            //Check for the name of the data
                            if (loadedList.startsWith("{\"IngredientsNew\"")) {
                                //Save database ingredients list to local shoplist.json
                                try {
                                    // The downloaded text replaces the local file; a failed write
                                    // is swallowed and the lists are then rebuilt from whatever
                                    // ShopListReader returns.
                                    val file = File("data/data/" + appContext.packageName + "/shoplist.json")
                                    file.delete()
                                    val out = FileOutputStream(file)
                                    val outputStreamWriter = OutputStreamWriter(out)
                                    outputStreamWriter.write(loadedList)
                                    outputStreamWriter.close()
                                } catch (_: Throwable) {
                                }
                                //Load local ingredients list
                                loadIngredients()
                                // A new adapter is needed because loadIngredients swapped
                                // groupRecipesList for a new list.
                                adapter = ShopListAdapter(appContext, groupRecipesList)
                                shopList.setAdapter(adapter)
                                val groupSize = groupRecipesList.size
                                for (i in 0 until groupSize) {
                                    shopList.expandGroup(i)
                                }
                            } else {
                                //upload IngredientsNew to database
                                isSynced = true
                                // The flag is set before the upload so that its echo in this same
                                // listener is ignored.
                                ingredientsRef!!.setValue(ingredientsObject.toString())
                            }
                        } else {
                            //upload IngredientsNew to database
                            isSynced = true
                            ingredientsRef!!.setValue(ingredientsObject.toString())
                        }
                    } else {
                        isSynced = false
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
    }

    //Load shopping list from local shoplist.json
    fun loadIngredients() {
        // Must run after onCreateView, since it sets the visibility of views bound there; the
        // three lists are replaced rather than cleared, so any adapter built earlier keeps the old
        // ones.
        ingredientsObject = JSONObject()
        ingredientsArray = JSONArray()
        ingredientsObject = ShopListReader(appContext).readShopList()
        groupRecipesList = ArrayList()
        ingredientsList = ArrayList()
        checkList = ArrayList()
        // Every check is cleared, so the count and the delete button go with them.
        checkedCount = 0
        deleteButton.visibility = View.INVISIBLE
        try {
            // A missing IngredientsNew key throws JSONException here, which is logged and leaves
            // the lists empty, showing the empty layout.
            ingredientsArray = ingredientsObject.getJSONArray("IngredientsNew")
            for (i in 0 until ingredientsArray.length()) {
                val groupRecipesObject = ingredientsArray.getJSONObject(i)
                // Each group object has a single key, the recipe number, e.g. {"000042":[...]};
                // only its first name is read.
                val key = groupRecipesObject.names()!!.get(0).toString()
                val groupRecipesMap = HashMap<String, String>()
                groupRecipesMap["number"] = key
                groupRecipesList.add(groupRecipesMap)
                val ingArray = groupRecipesObject.getJSONArray(key)
                val listData = ArrayList<Map<String, String>>()
                val checkArray = ArrayList<Map<String, Boolean>>()
                for (j in 0 until ingArray.length()) {
                    val histMap = HashMap<String, String>()
                    // Row j is read from key j, e.g. {"0":"salt"} at index 0, so stored keys must
                    // run 0, 1, 2 in order; the rebuild in both delete methods keeps that
                    // numbering.
                    val jsonObj = ingArray.getJSONObject(j).getString(j.toString())
                    histMap["ingredient"] = jsonObj
                    listData.add(histMap)
                    val checkMap = HashMap<String, Boolean>()
                    checkMap["check"] = false
                    checkArray.add(checkMap)
                }
                ingredientsList.add(listData)
                checkList.add(checkArray)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // An empty list shows the placeholder layout in place of the list.
        if (!groupRecipesList.isEmpty()) {
            emptyLayout.visibility = View.INVISIBLE
            shopList.visibility = View.VISIBLE
        } else {
            emptyLayout.visibility = View.VISIBLE
            shopList.visibility = View.INVISIBLE
        }
    }

    /**
     * Reads groups from the list passed at construction, but rows and checks from the fragment's
     * current ingredientsList and checkList.
     */
    inner class ShopListAdapter     //constructor
        (
        private val context: Context,
        private val groupList: ArrayList<Map<String, String>>
    ) : BaseExpandableListAdapter() {
        override fun getChild(group: Int, position: Int): Any {
            return ingredientsList[group][position]
        }

        override fun getChildId(group: Int, position: Int): Long {
            // Ids are positions and hasStableIds is false, so ids shift whenever rows are removed.
            return position.toLong()
        }

        override fun getChildView(
            group: Int,
            pos: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var convertView = convertView
            // Recycled row views are reused; the check image, click listener and text are set
            // again below for the current group and position each time.
            if (convertView == null) {
                convertView = View.inflate(context, LayoutRes.shopListItem, null)
            }
            val ingredientText: TextView = convertView!!.findViewById<View>(IdRes.ingredientText) as TextView
            val checkImage: ImageView = convertView.findViewById<View>(IdRes.checkImage) as ImageView
            val isChecked = checkList[group][pos].getValue("check")
            if (isChecked) {
                checkImage.setImageResource(DrawableRes.checkboxChecked)
            } else {
                checkImage.setImageResource(DrawableRes.checkboxUnchecked)
            }
            //Check the ingredient in shopping list
            val checkView: RelativeLayout = convertView.findViewById<View>(IdRes.checkLayout) as RelativeLayout
            // Toggles the flag by storing a new map, adjusts checkedCount, shows the delete button
            // on the first check and hides it when the count returns to zero; e.g. checking two
            // rows gives 2, unchecking one gives 1 and the button stays.
            checkView.setOnClickListener {
                val checkMap = HashMap<String, Boolean>()
                val check_single = checkList!![group][pos].getValue("check")
                if (check_single) {
                    checkImage.setImageResource(DrawableRes.checkboxUnchecked)
                    checkMap["check"] = false
                    checkList!![group][pos] = checkMap
                    checkedCount = checkedCount - 1
                    if (checkedCount == 0) {
                        deleteButton.visibility = View.INVISIBLE
                    }
                } else {
                    checkImage.setImageResource(DrawableRes.checkboxChecked)
                    checkMap["check"] = true
                    checkList!![group][pos] = checkMap
                    checkedCount = checkedCount + 1
                    if (deleteButton.visibility != View.VISIBLE) {
                        deleteButton.visibility = View.VISIBLE
                    }
                }
            }
            ingredientText.text = ingredientsList!![group][pos]["ingredient"].toString()
            return convertView
        }

        override fun getChildrenCount(position: Int): Int {
            return ingredientsList[position].size
        }

        override fun getGroup(position: Int): Any {
            return groupList[position]
        }

        override fun getGroupCount(): Int {
            return groupList.size
        }

        override fun getGroupId(position: Int): Long {
            return position.toLong()
        }

        override fun getGroupView(
            position: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var convertView = convertView
            // A new group view is inflated on every call; convertView is never reused.
            convertView = View.inflate(context, LayoutRes.shopListGroup, null)
            // Starts with an empty click handler, which is replaced below only when a matching
            // recipe is found.
            convertView!!.setOnClickListener {}
            //Remove top divider for the first element in list
            if (position == 0) {
                val divider = convertView!!.findViewById<View>(IdRes.divider)
                divider.visibility = View.GONE
            }
            //Set recipe title and recipe image to list group
            val groupText: TextView = convertView!!.findViewById<View>(IdRes.recipeTitle) as TextView
            val recipeImage: SelectableRoundedImageView =
                convertView.findViewById<View>(IdRes.recipeImage) as SelectableRoundedImageView
            // The recipe list is read once into HomeActivity's shared field and reused for later
            // rows.
            if (HomeActivity.recipes == null) {
                HomeActivity.recipes = RecipeListReader(context).readRecipes()
            }
            // Linear search: each recipe number is padded before comparing with the group key,
            // e.g. 42 becomes "000042"; the first match sets image, title and the open-recipe
            // click, and with no match the row keeps the layout's own title and image but can
            // still be deleted.
            val all = HomeActivity.recipes.size
            for (i in 0 until all) {
                //Skip recipes whose padded number differs from the group number
                if (padToSixDigits(HomeActivity.recipes[i].number.toString()) != groupList[position]["number"].toString()) {
                    continue
                }
                val imageLoader = ImageLoader()
                val recipeNumber = HomeActivity.recipes[i].number.toString()
                imageLoader.loadImage(recipeNumber, recipeImage, context)
                val title = HomeActivity.recipes[i].title
                // filterId captures this index so the click opens the recipe that matched.
                val filterId = i
                convertView.setOnClickListener {
                    (activity as HomeActivity).openRecipe(HomeActivity.recipes[filterId].numArray)
                }
                groupText.text = title
                break
            }
            val deleteView: ImageView = convertView.findViewById<View>(IdRes.deleteGroup) as ImageView
            // Deletes the group at the position this view was drawn for.
            deleteView.setOnClickListener { removeGroupAndSave(position) }
            return convertView
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(group: Int, position: Int): Boolean {
            return true
        }

        override fun areAllItemsEnabled(): Boolean {
            return false
        }
    }

    //Remove checked items and empty groups, refresh list and save local shoplist.json
    private fun removeCheckedItems() {
        // All removal and saving is skipped for an empty list; either way the checks are reset and
        // the button hidden at the end.
        val groupSize = checkList!!.size
        if (groupSize > 0) {
            var hasChecked = false
            // Both loops run backwards so removeAt never shifts an index still to be visited. A
            // group empties only when its last row, at j = 0, is removed, so the inner loop ends
            // right after the group is dropped.
            for (i in checkList!!.indices.reversed()) {
                for (j in checkList!![i].indices.reversed()) {
                    // Every map built by loadIngredients and the adapter holds "check", so the
                    // error branch is not reached for those lists.
                    val check_single = checkList!![i][j]["check"] ?: error("")
                    if (check_single) {
                        checkList!![i].removeAt(j)
                        ingredientsList[i].removeAt(j)
                        if (checkList!![i].size == 0) {
                            groupRecipesList.removeAt(i)
                            ingredientsList.removeAt(i)
                            checkList!!.removeAt(i)
                        }
                        hasChecked = true
                    }
                }
            }
            if (hasChecked) {
                //Rebuild ingredients list to json from current ingredients list
                var listArr = JSONArray()
                ingredientsArray = JSONArray()
                val recipesSize = ingredientsList.size
                for (i in 0 until recipesSize) {
                    val ingredientsSize = ingredientsList!![i].size
                    for (j in 0 until ingredientsSize) {
                        try {
                            val ingredients = JSONObject()
                            ingredients.put(j.toString(), ingredientsList!![i][j]["ingredient"])
                            listArr.put(ingredients)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    val recipes = JSONObject()
                    try {
                        val groupRecipesMap: Map<String, String> = groupRecipesList!![i]
                        recipes.put(groupRecipesMap.getValue("number"), listArr)
                        // A fresh array is started so the next group does not inherit this group's
                        // rows.
                        listArr = JSONArray()
                        ingredientsArray.put(recipes)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                try {
                    ingredientsObject = JSONObject()
                    ingredientsObject.put("IngredientsNew", ingredientsArray)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            //Refresh adapter
            adapter.notifyDataSetChanged()
            // Even when nothing was checked, the unchanged document is written and uploaded again.
            try {
                val file = File("data/data/" + appContext.packageName + "/shoplist.json")
                file.delete()
                val out = FileOutputStream(file)
                val outputStreamWriter = OutputStreamWriter(out)
                outputStreamWriter.write(ingredientsObject.toString())
                //Save to database
                if (currentUser != null) {
                    //upload IngredientsNew to database
                    isSynced = true
                    ingredientsRef!!.setValue(ingredientsObject.toString())
                }
                // The upload happens before the writer is closed; a failure in the write or the
                // upload is shown in the snackbar instead of the saved message.
                outputStreamWriter.close()
                showMessage(getText(StringRes.listSaved) as String)
            } catch (t: Throwable) {
                showMessage("Exception: $t")
            }
        }
        // After a delete no rows remain checked, so the count and button are reset.
        checkedCount = 0
        deleteButton.visibility = View.INVISIBLE
        if (!groupRecipesList.isEmpty()) {
            emptyLayout.visibility = View.INVISIBLE
            shopList.visibility = View.VISIBLE
        } else {
            emptyLayout.visibility = View.VISIBLE
            shopList.visibility = View.INVISIBLE
        }
    }

    //Remove group on delete click, update ingredients list without deleted recipe and save local shoplist.json
    private fun removeGroupAndSave(key: Int) {
        //Remove selected group from lists
        groupRecipesList.removeAt(key)
        // The same index is removed from all three lists to keep them aligned.
        ingredientsList!!.removeAt(key)
        // checkedCount drops by this group's checked rows, e.g. 5 checked with 2 in the removed
        // group leaves 3.
        checkedCount -= checkList!!.removeAt(key).count { it.getValue("check") }

        //Rebuild ingredients list to json from current ingredients list
        var listArr = JSONArray()
        // Same rebuild as in removeCheckedItems, renumbering rows from 0 within each remaining
        // group.
        ingredientsArray = JSONArray()
        val recipesSize = ingredientsList!!.size
        for (i in 0 until recipesSize) {
            val ingredientsSize = ingredientsList!![i].size
            for (j in 0 until ingredientsSize) {
                try {
                    val ingredients = JSONObject()
                    ingredients.put(j.toString(), ingredientsList!![i][j]["ingredient"])
                    listArr.put(ingredients)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            val recipes = JSONObject()
            try {
                val groupRecipesMap: Map<String, String> = groupRecipesList[i]
                recipes.put(groupRecipesMap.getValue("number"), listArr)
                listArr = JSONArray()
                ingredientsArray.put(recipes)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        try {
            ingredientsObject = JSONObject()
            ingredientsObject.put("IngredientsNew", ingredientsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        //Refresh adapter
        adapter.notifyDataSetChanged()
        // The file is rewritten and, for a signed-in user, the document uploaded with isSynced set
        // so its echo is skipped.
        try {
            val file = File("data/data/" + appContext.packageName + "/shoplist.json")
            file.delete()
            val out = FileOutputStream(file)
            val outputStreamWriter = OutputStreamWriter(out)
            outputStreamWriter.write(ingredientsObject.toString())
            //Save to database
            if (currentUser != null) {
                //upload IngredientsNew to database
                isSynced = true
                ingredientsRef!!.setValue(ingredientsObject.toString())
            }
            outputStreamWriter.close()
            showMessage(getText(StringRes.listSaved) as String)
        } catch (t: Throwable) {
            showMessage("Exception: $t")
        }

        //Show "Empty list text" when group is removed
        if (!groupRecipesList.isEmpty()) {
            emptyLayout.visibility = View.INVISIBLE
            shopList.visibility = View.VISIBLE
        } else {
            emptyLayout.visibility = View.VISIBLE
            shopList.visibility = View.INVISIBLE
        }
        // The checks of the other groups are kept, and so is the button while any remain.
        if (checkedCount == 0) deleteButton.visibility = View.INVISIBLE
    }

    //Show message in snackbar
    private fun showMessage(text: String) {
        // requireView throws if this is called while the fragment has no view.
        val rootLayout = requireView()
            .findViewById<ConstraintLayout>(IdRes.rootLayout)
        val snackBar = Snackbar
            .make(rootLayout, text, Snackbar.LENGTH_SHORT)
        snackBar.show()
    }

    /**
     * Prepends zeros until the length reaches 6, at most five of them, e.g. "42" becomes "000042";
     * values of six or more characters come back unchanged.
     */
    fun padToSixDigits(value: String): String {
        var result = value
        if (result.length < 6) {
            result = "0$result"
        }
        if (result.length < 6) {
            result = "0$result"
        }
        if (result.length < 6) {
            result = "0$result"
        }
        if (result.length < 6) {
            result = "0$result"
        }
        if (result.length < 6) {
            result = "0$result"
        }
        return result
    }
}
