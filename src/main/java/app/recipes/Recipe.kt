/*
 * Holds one recipe as a serializable value and turns JSON arrays of recipe objects into lists of
 * them. parseRecipes walks the array and hands each object to parseRecipe, which reads every field
 * with a default, so incomplete objects still produce a Recipe. mark, feeds and numArray are
 * mutable so callers can change them after parsing, as the list reader does with numArray.
 */
package app.recipes

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Recipe(
        val title: String,
        val category: Int,
        val ingredients: String,
        val direction: String,
        val number: Int,
        val meal: Int,
        val `new`: Int,
        val author: String,
        val kcal: String,
        var mark: String,
        var feeds: Int,
        val uid: String,
        var numArray: Int
) : Serializable {

    companion object RecipeParser {
        fun parseRecipes(array: JSONArray): ArrayList<Recipe> {
            val recipes = ArrayList<Recipe>()

            // An element that is not a JSON object makes getJSONObject throw, and only that
            // element is skipped; the rest keep their order, so an array of five with one bad
            // entry yields four recipes.
            for (i in 0 until array.length()) {
                try {
                    val obj = array.getJSONObject(i)
                    val recipe = parseRecipe(obj)
                    recipes.add(recipe)
                } catch (e: JSONException) {
                    continue
                }
            }

            return recipes
        }

        private fun parseRecipe(obj: JSONObject): Recipe {
            // Missing keys fall back to empty strings or zero instead of failing, so an object
            // holding only a title becomes a recipe with category 0, empty ingredients and
            // numArray 0.
            val title = obj.optString("title", "")
            val category = obj.optInt("category", 0)
            val ingredients = obj.optString("ingredients", "")
            val direction = obj.optString("direction", "")
            val number = obj.optInt("number", 0)
            val meal = obj.optInt("meal", 0)
            val newInt = obj.optInt("new", 0)
            val author = obj.optString("author", "")
            val kcal = obj.optString("kcal", "")
            val mark = obj.optString("mark", "")
            val feeds = obj.optInt("feeds", 0)
            val uid = obj.optString("uid", "")
            val numArray = obj.optInt("numArray", 0)

            return Recipe(
                    title = title,
                    category = category,
                    ingredients = ingredients,
                    direction = direction,
                    number = number,
                    meal = meal,
                    `new` = newInt,
                    author = author,
                    kcal = kcal,
                    mark = mark,
                    feeds = feeds,
                    uid = uid,
                    numArray = numArray
            )
        }
    }
}
