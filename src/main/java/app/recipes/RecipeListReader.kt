/*
 * Builds the full recipe list from the bundled raw JSON resource plus an optional update file in
 * the app's data directory, both shaped as an object with a Recipes array. The resource text is
 * buffered first, then the update file is read and parsed if it exists, then the buffered resource
 * text is parsed and the update recipes are appended after it. Finally numArray on every recipe is
 * rewritten to its position in the returned list.
 */
package app.recipes

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RecipeListReader(private val mContext: Context) {

    fun readRecipes(): ArrayList<Recipe> {
        //чтение resource файла
        val filename = mContext.getString(R.string.main_file_name)
        val updFileName = mContext.getString(R.string.update_name)
        // The resource name comes from the main_file_name string and is resolved with
        // getIdentifier, so renaming the raw file means changing that string as well.
        val inputStream = mContext.resources.openRawResource(
            mContext.resources.getIdentifier(filename, "raw", mContext.packageName))
        val writer = StringWriter()
        try {
            val `in` = BufferedReader(
                InputStreamReader(
                    inputStream, "UTF-8"
                )
            )
            var line = `in`.readLine()
            while (line != null) {
                writer.write(line)
                line = `in`.readLine()
            }
        } catch (ex: Exception) {
            Log.e("1", "Unhandled exception while using JSONResourceReader", ex)
        } finally {
            try {
                inputStream.close()
            } catch (ex: Exception) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", ex)
            }
        }

        val packageName: String = mContext.packageName
        // The update file is found by a fixed path built from the package name and the update_name
        // string, not through the Context file methods.
        val fUpdate = File("data/data/$packageName/$updFileName")
        var recipesArrayUpdate = ArrayList<Recipe>()
        if (fUpdate.exists()) {
            // If the update file cannot be opened, the already closed resource stream is read instead
            var inputStreamUpdate: InputStream = inputStream
            try {
                inputStreamUpdate = FileInputStream(fUpdate)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            val writerUpdate = StringWriter()
            try {
                val `in` = BufferedReader(
                    InputStreamReader(
                        inputStreamUpdate, "UTF-8"
                    )
                )
                var line = `in`.readLine()
                while (line != null) {
                    writerUpdate.write(line)
                    line = `in`.readLine()
                }
            } catch (ex: Exception) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", ex)
            } finally {
                try {
                    inputStreamUpdate.close()
                } catch (ex: Exception) {
                    Log.e("1", "Unhandled exception while using JSONResourceReader", ex)
                }
            }
            val resultStringUpdate = writerUpdate.toString()

            var jsonRecipeArrayUpdate = JSONArray()
            var jsonObjUpdate = JSONObject()
            // Malformed update text only prints stack traces and leaves an empty array, so the
            // result then holds just the bundled recipes.
            try {
                jsonObjUpdate = JSONObject(resultStringUpdate)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            try {
                jsonRecipeArrayUpdate = jsonObjUpdate.getJSONArray("Recipes")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            recipesArrayUpdate = (Recipe.RecipeParser.parseRecipes(jsonRecipeArrayUpdate))
        }

        val resultString = writer.toString()
        var jsonRecipeArray = JSONArray()
        var jsonObj = JSONObject()
        try {
            jsonObj = JSONObject(resultString)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            jsonRecipeArray = jsonObj.getJSONArray("Recipes")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Update entries are appended as they are, with no matching against bundled ones by uid or
        // number, so a recipe present in both files appears twice.
        var recipesArrayResource: ArrayList<Recipe> = ArrayList<Recipe>()
        recipesArrayResource.addAll(Recipe.RecipeParser.parseRecipes(jsonRecipeArray))
        // Both branches renumber the same way: with three bundled and two update recipes, numArray
        // becomes 0, 1, 2 for the bundled ones and 3, 4 for the update ones, overwriting whatever
        // numArray the JSON held.
        if (recipesArrayUpdate.size > 0) {
            recipesArrayResource.addAll(recipesArrayUpdate)
            recipesArrayUpdate.clear()
            for(i in recipesArrayResource.indices) {
                recipesArrayResource[i].numArray = i
            }
        } else {
            for(i in recipesArrayResource.indices) {
                recipesArrayResource[i].numArray = i
            }
        }
        return recipesArrayResource
    }
}
