package com.seltaria.porkrecipes

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the manifest's launcher activity as the system does: through the app's own Application. */
fun launchApp(configure: (Intent) -> Unit = {}): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    // getLaunchIntentForPackage returns null when the manifest has no launcher activity, so the
    // test fails here with a NullPointerException.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // configure runs before the class name is read, so it may add an action or extras. A changed
    // component would change which activity is built.
    configure(intent)
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() takes the activity through create, start, postCreate and resume, and makes it
    // visible. idleMain then runs whatever those steps posted.
    val controller = Robolectric.buildActivity(activityClass, intent).setup()
    idleMain()
    return controller
}

/**
 * The stand-ins and the app's files outlive a test (statics, the working directory): clear them. Then create
 * the manifest's content providers, as the system does before the app starts (Robolectric does not).
 */
fun resetServices() {
    FirebaseAuth.getInstance().signOut()
    FirebaseDatabase.getInstance().reference.removeValue()
    MobileAds.setTestFill(false)
    // The path is relative, so it resolves against the working directory. listFiles gives null
    // when the folder is absent. delete() fails on a folder that still holds files.
    File("data/data/com.seltaria.porkrecipes").listFiles()?.forEach { it.delete() }
    // Material's snackbar queue still holds the last test's snackbar, whose timeout was dropped: a new one would wait.
    val snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
    snackbars.isAccessible = true
    // Clearing the static singleton field makes the next snackbar go to a fresh manager instead of
    // the stale queue.
    snackbars.set(null, null)
    // FileProvider caches its roots, an earlier test's folders, in a static.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    val app = RuntimeEnvironment.getApplication()
    // FileProvider starts on first use.
    val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
    providers?.filter { it.name != FileProvider::class.java.name }?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>)
    }
}

/**
 * idle() runs every main-looper task that is due now. Delayed tasks wait until the clock is moved
 * on.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** How many value listeners the database stand-in holds at [path] ("a/b/c"). */
fun listenersAt(path: String): Int {
    val all = FirebaseDatabase::class.java.getDeclaredField("registrations").apply { isAccessible = true }
        .get(FirebaseDatabase.getInstance()) as List<*>
    // Paths are compared as lists of segments: "a/b/c" becomes ["a", "b", "c"]. A leading or
    // trailing slash adds an empty segment and then matches nothing. Duplicate registrations are
    // each counted.
    return all.count { it!!.javaClass.getDeclaredField("path").apply { isAccessible = true }.get(it) == path.split("/") }
}

/** The texts of every TextView that is shown and lies at least partly inside the window. */
fun visibleTexts(view: View): List<String> {
    // A hidden or wholly clipped view also hides its whole subtree, so the walk stops here.
    if (!view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect())) return emptyList()
    // Blank texts are left out.
    val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
    return own + if (view is ViewGroup) (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) } else emptyList()
}
