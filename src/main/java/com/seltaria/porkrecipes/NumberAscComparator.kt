/*
 * Orders recipe row maps by their NUMBER string parsed as an integer, smallest first, so "9" comes
 * before "12".
 */
package com.seltaria.porkrecipes

internal class NumberAscComparator : Comparator<HashMap<String, Any>> {
    override fun compare(first: HashMap<String, Any>, second: HashMap<String, Any>): Int {
        val d1 = first["NUMBER"].toString().toInt()
        val d2 = second["NUMBER"].toString().toInt()
        return compareValues(d1, d2)
    }
}
