/*
 * Loads the calorie table bundled as a raw JSON resource and returns the array stored under the
 * key KcalTab. It picks kcaltabru when the device language is uk, ru, kk, az or be, and kcaltaben
 * for any other language.
 */
package app.recipes

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringWriter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KcalTableReader(private val mContext: Context) {

    fun readKcalTable(): JSONArray {

        //чтение resource файла
        val language = Locale.getDefault().language
        val filename: String = if (language == "uk" || language == "ru" || language == "kk" || language == "az") {
            "kcaltabru"
        } else if(language == "be") {
            "kcaltabru"
        } else {
            "kcaltaben"
        }
        // getIdentifier resolves the file name at run time, so a raw resource with exactly that
        // name must exist for the chosen language.
        val inputStream = mContext.resources.openRawResource(
            mContext.resources.getIdentifier(filename, "raw", mContext.packageName))
        val  writer = StringWriter()
        try {
            val  `in` = BufferedReader(
                InputStreamReader(
                    inputStream, "UTF-8"
                )
            )
            // Lines are joined without separators, which keeps valid JSON intact because line
            // breaks there are only whitespace between tokens.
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
        val resultString = writer.toString()
        var jsonKcalTable = JSONArray()
        var jsonObj = JSONObject()
        // Read and parse failures are only logged: an unreadable or malformed file leaves an empty
        // JSONObject, getJSONArray then fails, and the method returns an empty JSONArray instead
        // of throwing.
        try {
            jsonObj = JSONObject(resultString)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            jsonKcalTable = jsonObj.getJSONArray("KcalTab")

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonKcalTable
    }
}
