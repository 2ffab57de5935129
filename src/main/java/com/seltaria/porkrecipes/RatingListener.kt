/*
 * Keeps the rating summary of one row of RecipeListFragment current. Each listener is bound to a
 * list position and reads every rating child under one recipe's node. It writes their count and
 * average star value into that row's map, then asks the adapter to redraw the row. detachAll
 * removes a whole batch of such listeners at once.
 */
package com.seltaria.porkrecipes

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/** Removes each listener from the query it was added to, and forgets them all. */
fun MutableCollection<out Pair<Query, ValueEventListener>>.detachAll() {
    for ((query, listener) in this) query.removeEventListener(listener)
    clear()
}

class RatingListener(private val position: Int, fragment: RecipeListFragment)
    : ValueEventListener {

    private val fragment: RecipeListFragment

    init {
        this.fragment = fragment
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Average the star counts of all ratings stored for this recipe
        val childrenCount = dataSnapshot.childrenCount.toInt()
        if (childrenCount > 0) {
            // Children without starCount still count in the divisor; for example, stars 5 and 4
            // plus one child lacking starCount give 9 / 3 = 3.0.
            val values = (dataSnapshot.value as Map<String, Any>).values.toTypedArray()
            var sum = 0.0f
            for (i in 0 until childrenCount) if ((values[i] as HashMap<*, *>)["starCount"] != null)
                sum += (((values[i] as HashMap<*, *>)["starCount"])as Long).toFloat()
            // Writes only while the position exists in the adapter, so a row removed after
            // attachment is not indexed.
            if (position < fragment.adapter.itemCount) {
                fragment.recipes[position]["KOL"] = childrenCount
                fragment.recipes[position]["MARK"] = sum / childrenCount.toFloat()
            }
        }
        if (position < fragment.adapter.itemCount) fragment.adapter
                .notifyItemChanged(position)
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }
}
