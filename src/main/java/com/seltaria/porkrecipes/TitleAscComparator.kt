/*
 * Orders recipe row maps by TITLE ascending; compareValues puts a missing title first.
 */
package com.seltaria.porkrecipes

internal class TitleAscComparator : Comparator<HashMap<String, Any>> {
    override fun compare(first: HashMap<String, Any>, second: HashMap<String, Any>): Int {
        val s1 = first["TITLE"] as String?
        val s2 = second["TITLE"] as String?
        // ## Ascending order
        return compareValues(s1, s2)
    }
}
