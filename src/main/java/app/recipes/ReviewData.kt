/*
 * Holds one user review and flattens it with toMap into a map keyed by field name. stars starts
 * empty and nothing here fills it, so it is stored as an empty map; starCount and photoUser are
 * copied from the constructor in the init block.
 */
package app.recipes

class ReviewData(
    private val uid: String, private val author: String?, body: String,
    starCount: Int, photoUser: String, private val date: Long
) {
    private val body: String =body
    private var starCount = 0
    private val stars: MutableMap<Any, Any> = HashMap()

    private val photoUser: String //avatar
    fun toMap(): Map<String?, Any> {
        val result: MutableMap<String?, Any> = HashMap()
        result["uid"] = uid
        // A user without a display name is stored with an empty author.
        result["author"] = author ?: ""
        result["body"] = body
        result["starCount"] = starCount
        result["stars"] = stars
        result["photoUser"] = photoUser
        result["date"] = date
        return result
    }

    init {
        this.starCount = starCount
        this.photoUser = photoUser
    }
}
