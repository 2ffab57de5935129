/*
 * Reads the shopping list stored as shoplist.json in the app's data directory and returns it as a
 * JSONObject, creating an empty file first when none exists.
 */
package app.recipes

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import org.json.JSONException
import org.json.JSONObject

class ShopListReader(private val mContext: Context) {

    fun readShopList(): JSONObject {
        //чтение файла со списком покупок
        var fileS: FileInputStream? = null
        var jsonObj = JSONObject()

        val shopFile = File("data/data/" + mContext.applicationContext.packageName + "/shoplist.json" )
        // Creating the file up front means a first run reads an empty string, which JSONObject
        // rejects, so the caller gets an empty object instead of an error.
        if(!shopFile.exists()) {
            try {
                shopFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        try {
            fileS = FileInputStream(shopFile)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        val writer = StringWriter()
        try {
            val `in` = BufferedReader(
                InputStreamReader(
                    fileS, "UTF-8"
                )
            )
            // Lines are concatenated without separators, which only drops whitespace between the
            // tokens of valid JSON.
            var line = `in`.readLine()
            while (line != null) {
                writer.write(line)
                line = `in`.readLine()
            }
        } catch (ex: Exception) {
            Log.e("1", "Unhandled exception while using JSONResourceReader", ex)
        } finally {
            try {
                fileS!!.close()
            } catch (ex: Exception) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", ex)
            }
        }
        val resultString = writer.toString()
        // Преобразование в JSON
        try {
            jsonObj = JSONObject(resultString)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObj
    }
}
