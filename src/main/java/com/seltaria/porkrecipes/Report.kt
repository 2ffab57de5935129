package com.seltaria.porkrecipes

import android.content.Context
import android.util.Log

/**
 * Error reports: written to the log under the tag "Report", with where they happened.
 */
object Report {
    fun sendReport(context: Context, where: String, message: String) {
        // Example: where "Load" and message "timeout" log "<package> Load: timeout".
        Log.e("Report", context.packageName + " " + where + ": " + message)
    }
}
