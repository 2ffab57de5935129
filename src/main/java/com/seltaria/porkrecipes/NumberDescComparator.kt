/*
 * Orders recipe row maps by their NUMBER string parsed as an integer, largest first, so "12" comes
 * before "9".
 */
package com.seltaria.porkrecipes

internal class NumberDescComparator : Comparator<HashMap<String, Any>> {
    override fun compare(first: HashMap<String, Any>, second: HashMap<String, Any>): Int {
        val d1 = first["NUMBER"].toString().toInt()
        val d2 = second["NUMBER"].toString().toInt()
        return compareValues(d2, d1)
    }
}
