package com.seltaria.porkrecipes

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RatingListener(private val position: Int, fragment: RecipeListFragment)
    : ValueEventListener {

    private val fragment: RecipeListFragment

    init {
        this.fragment = fragment
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Average the star counts of all ratings stored for this recipe
        val k = dataSnapshot.childrenCount.toInt()
        if (k > 0) {
            val value = (dataSnapshot.value as Map<String, Any>).values
            val values = value.toTypedArray()
            var sum = 0.0f
            for (i in 0 until k) if ((values[i] as HashMap<*, *>)["starCount"] != null)
                sum += (((values[i] as HashMap<*, *>)["starCount"])as Long).toFloat()
            // Guards against callbacks arriving after the list shrank; the position may then refer
            // to a different recipe or none.
            if (position < fragment.adapter.itemCount) {
                fragment.recipes[position]["KOL"] = k
                fragment.recipes[position]["MARK"] = sum / k.toFloat()
            }
        }
        // Runs even when there are no ratings, so the row redraws with its initial zero count and
        // mark.
        if (position < fragment.adapter.itemCount) fragment.adapter
                .notifyItemChanged(position)
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }
}
