package com.seltaria.porkrecipes

import android.content.SharedPreferences
import android.util.DisplayMetrics
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class HomeActivity {
    /**
     * When the MAX banner loads, its dp height is converted to pixels and applied as the tab
     * layout's bottom margin, keeping the tabs above the ad.
     */
    class HomeMaxAdListener(private val activity: HomeActivity) : MaxAdViewAdListener {
        override fun onAdExpanded(p0: MaxAd) {
        }
        override fun onAdCollapsed(p0: MaxAd) {
        }
        override fun onAdLoaded(p0: MaxAd) {
            activity.adLoaded = true
            val adSize: AppLovinSdkUtils.Size = p0.getSize()

            val display = activity.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // For example, a 50 dp banner at density 3.0 gives a 150 px margin.
            activity.adHeight = (adSize.getHeight() * density).toInt()
            activity.maxAdView!!.visibility = View.VISIBLE
            (Companion.tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                    ).apply {
                this.setMargins(0, 0, 0, activity.adHeight!!)
                // Reassigning layoutParams makes the margin change take effect on the next layout.
                Companion.tabLayout!!.layoutParams = this
            }
            if (activity.maxAdView!!.visibility == View.INVISIBLE)
                if (activity.tabRequested) {
                    activity.tabRequested = false
                    activity.refreshAdLayoutFor()
                }
        }
        override fun onAdDisplayed(p0: MaxAd) {
        }
        override fun onAdHidden(p0: MaxAd) {
        }
        override fun onAdClicked(p0: MaxAd) {
        }
        override fun onAdLoadFailed(p0: String, p1: MaxError) {
        }
        override fun onAdDisplayFailed(p0: MaxAd, p1: MaxError) {
        }
    }
    /**
     * Receives the update check result and may start a flexible in-app update.
     */
    class UpdateResultListener : Function1<AppUpdateInfo, Unit> {
        private val appUpdateManager: AppUpdateManager
        private val activity: HomeActivity
        private val UPDATE_request_code: Int
        constructor(appUpdateManager: AppUpdateManager, activity: HomeActivity, UPDATE_request_code: Int) {
            this.appUpdateManager = appUpdateManager
            this.activity = activity
            this.UPDATE_request_code = UPDATE_request_code
        }
        override operator fun invoke(result: AppUpdateInfo) {
            // Verifica si hay una actualización disponible
            if (result.updateAvailability() == 2 && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // Inicia la actualización flexible
                val resultStatus = result.clientVersionStalenessDays()
                // The flow starts only when staleness is reported as exactly 3 days; a null
                // staleness skips it.
                if (resultStatus != null && resultStatus == 3)
                    appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE,
                        activity,
                        UPDATE_request_code
                    )
            }
        }
    }
    /**
     * Syncs one preferences key with one database node. A non-empty remote value wins. Otherwise
     * an existing local value is written back to the node.
     */
    class PreferenceSyncListener(
        private val preferences: SharedPreferences,
        private val key: String,
        private val databaseReference: DatabaseReference
    ) : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // 1) Lee valor online
            val firebaseValue = dataSnapshot.getValue()

            // 2) Si el campo existe y no está vacío, sobreescribe local
            if (firebaseValue != null && firebaseValue.toString().isNotEmpty()) {
                // Non-string values are stored in their toString form.
                val data = firebaseValue.toString()
                preferences.edit().apply {
                    putString(key, data)
                    apply()
                }
            }
            // 3) Si falta el campo o está vacío pero hay valor local, lo volvemos a subir
            else if (preferences.contains(key)) {
                val storedString = preferences.getString(key, "")
                databaseReference.setValue(storedString)
            }
            // 4) Si tampoco hay valor local, no escribimos nada
        }

        /**
         * On a cancelled read, local preferences are left unchanged.
         */
        override fun onCancelled(error: DatabaseError) {
        }
    }
}
