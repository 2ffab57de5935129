/*
 * Holds one kcal-table entry as five strings, each read through its own accessor. parse turns a
 * JSON array of objects into a list of entries in array order.
 */
package com.seltaria.porkrecipes

import org.json.JSONArray

/**
 * One row of the kcal table (res/raw/kcaltaben, kcaltabru): the five string keys of each entry.
 */
class KcalItem(
    private val title: String,
    private val subtitle: String,
    private val unit: String,
    private val value: String,
    private val note: String
) {

    fun title(): String = title

    fun subtitle(): String = subtitle

    fun unit(): String = unit

    fun value(): String = value

    fun note(): String = note

    companion object {
        /**
         * getString throws JSONException when a key is missing, so one incomplete object fails the
         * whole parse and no partial list is returned. An empty array gives an empty list.
         */
        fun parse(array: JSONArray): ArrayList<KcalItem> {
            val items = ArrayList<KcalItem>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                items.add(
                    KcalItem(
                        obj.getString("title"),
                        obj.getString("subtitle"),
                        obj.getString("unit"),
                        obj.getString("value"),
                        obj.getString("note")
                    )
                )
            }
            return items
        }
    }
}
