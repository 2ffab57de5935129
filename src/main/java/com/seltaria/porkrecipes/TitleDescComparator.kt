/*
 * Orders recipe row maps by TITLE descending; the swapped arguments put a missing title last.
 */
package com.seltaria.porkrecipes

internal class TitleDescComparator : Comparator<HashMap<String, Any>> {
    override fun compare(first: HashMap<String, Any>, second: HashMap<String, Any>): Int {
        val s1 = first["TITLE"] as String?
        val s2 = second["TITLE"] as String?
        // ## Descending order
        return compareValues(s2, s1)
    }
}
