package com.seltaria.porkrecipes

import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot

/**
 * The storage image of a recipe: file name iName and extension iExt under <package>/images/.
 * The name is the recipe's database key; a release version read from the database is appended.
 */
class KeepRecipeItem(val iName: String, val iExt: String) {
    companion object {
        fun getByName(pkg: String, title: String, versionTask: Task<DataSnapshot>): KeepRecipeItem {
            // A failed or unfinished task, or a null value, gives no version suffix.
            val version = if (versionTask.isSuccessful) versionTask.result?.value?.toString() ?: "" else ""
            // Example: "Ribs, 1.5 kg" becomes "Ribs__1_5_kg".
            val name = title.replace("[&., -+]".toRegex(), "_")
            // Example: with version "3" the name is "Ribs__1_5_kg_3".
            return KeepRecipeItem(if (version.isEmpty()) name else name + "_" + version, "jpg")
        }
    }
}
