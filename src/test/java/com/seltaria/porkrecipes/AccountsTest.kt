/*
 * Robolectric tests that drive the sign-in, profile-tab, account and send-recipe screens through
 * their views, dialogs and menu items. start and open record each activity controller, and
 * stopActivities tears them down in reverse order after every test. agreeTerms, then sheet, then
 * submit walk the e-mail sign-in path. pickPhoto and installCamera feed pictures to the photo
 * pickers. Assertions check visible texts, started intents, FirebaseAuth state, and the files that
 * storage() reads back.
 */
package com.seltaria.porkrecipes

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.recipes.R
import com.facebook.AccessToken
import com.facebook.login.LoginClient
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.FirebaseDatabase
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Accounts: sign-in screen, profile tab, account settings and sending a recipe. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * A getter, so FirebaseAuth.getInstance() is evaluated on each access and no instance is held
     * in a field across tests.
     */
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun reset() {
        // Runs before each test, because of @Before.
        resetServices()
    }

    /**
     * Holds the controllers in start order, so started[0] is the first activity a test launched.
     */
    private val started = mutableListOf<ActivityController<out Activity>>()

    private fun <T : Activity> start(controller: ActivityController<T>): T {
        started += controller
        return controller.get()
    }

    /**
     * setup() drives the activity through create, start and resume until it is visible, so its
     * views can be clicked.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent) =
        start(Robolectric.buildActivity(type, intent).setup())

    /** Stops what a test started, so its auth listeners do not act in later tests. */
    @After
    fun stopActivities() = started.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * Leaves the new user signed in with the fixed password pw1234, which later sign-ins type.
     * Tests that need a signed-out start call signOut afterwards.
     */
    private fun account(email: String, name: String = "Bea", photo: Uri? = null) {
        auth.createUserWithEmailAndPassword(email, "pw1234")
        auth.currentUser!!.updateProfile(
            UserProfileChangeRequest.Builder().setDisplayName(name).setPhotoUri(photo).build())
    }

    /**
     * Position 4 is the tab that ProfileFragment reselects when nobody is signed in. Position 0 is
     * the one selected after a successful sign-in.
     */
    private fun tabs(home: Activity) = home.findViewById<TabLayout>(R.id.tabs)

    /**
     * The cast requires launchApp's activity to be a HomeActivity. idleMain lets the tab switch
     * finish before views are looked up.
     */
    private fun profileTab(): HomeActivity {
        val home = start(launchApp()) as HomeActivity
        tabs(home).getTabAt(4)!!.select()
        idleMain()
        return home
    }

    private fun texts(activity: Activity) = visibleTexts(activity.window.decorView)

    /**
     * A depth-first search that tests each view before its children, in child order. It returns
     * the first match, or null. The unchecked cast assumes the predicate only accepts views of
     * type T.
     */
    private fun <T : View> find(root: View, test: (View) -> Boolean): T? {
        @Suppress("UNCHECKED_CAST")
        if (test(root)) return root as T
        val group = root as? ViewGroup ?: return null
        return (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), test) }
    }

    /** Taps [id], checks that the terms page loads, agrees; returns the closed terms dialog. */
    private fun agreeTerms(host: Activity, id: Int): Dialog {
        host.findViewById<View>(id).performClick()
        val terms = ShadowDialog.getLatestDialog()
        assertEquals("https://recipes.example/terms.html",
            shadowOf(terms.findViewById<WebView>(R.id.webViewTerms)).lastLoadedUrl)
        terms.findViewById<TextView>(R.id.termsAgree).performClick()
        // Agreeing must close the terms dialog. idleMain then lets the next dialog or activity
        // start.
        assertFalse(terms.isShowing)
        idleMain()
        return terms
    }

    /**
     * The sheet is the dialog that opens after agreeing. assertNotSame makes sure a new dialog
     * appeared, rather than the terms one still being the latest. The name defaults to "", as on
     * the sign-in sheet.
     */
    private fun sheet(host: Activity, id: Int, email: String, password: String, name: String = ""): Dialog {
        val terms = agreeTerms(host, id)
        val sheet = ShadowDialog.getLatestDialog()
        assertNotSame(terms, sheet)
        sheet.findViewById<EditText>(R.id.editName).setText(name)
        sheet.findViewById<EditText>(R.id.editEmail).setText(email)
        sheet.findViewById<EditText>(R.id.editPassword).setText(password)
        return sheet
    }

    private fun submit(sheet: Dialog) {
        sheet.findViewById<Button>(R.id.buttonSubmit).performClick()
        // Drains the main looper so the auth result and any toast that follows are in place before
        // the test asserts.
        idleMain()
    }

    /** Robolectric draws no frames by itself; the drawer slides open while frames are drawn. */
    private fun drawerOpen(home: Activity): Boolean {
        val decor = home.window.decorView
        // The bitmap is sized to the decor view, so the window must already be laid out with a
        // non-zero size.
        val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        // 20 steps of 50 ms each advance one second of animation time, and each step draws a
        // frame.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); decor.draw(canvas) }
        // Fails with a null error if the window has no DrawerLayout. The drawer is checked on the
        // END side.
        return find<DrawerLayout>(decor) { it is DrawerLayout }!!.isDrawerOpen(Gravity.END)
    }

    /** Where the Storage stand-in keeps uploads: the files folder of the app it was started with. */
    private fun storage(path: String) =
        File(FirebaseApp.getInstance().applicationContext.filesDir, "firebase-storage/$path")

    private fun picture(context: Context): Uri {
        val file = File(context.cacheDir, "picked.jpg")
        // A 600×300 JPEG at a fixed name in the cache dir, so each call overwrites the previous
        // file.
        ImageIO.write(BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return Uri.fromFile(file)
    }

    /** Glide decodes on its own threads, then sets the picture on the main thread, sized to fill the view. */
    private fun pictureShown(view: ImageView): Boolean {
        // Up to 100 tries of about 50 ms each, roughly five seconds in all. The loop only sleeps
        // while the drawable's width differs from the view's width.
        repeat(100) { if (view.drawable?.intrinsicWidth != view.width) { Thread.sleep(50); idleMain() } }
        // False if no drawable arrived or it never matched the view's width.
        return view.drawable?.intrinsicWidth == view.width
    }

    /** A camera app, so the picker's camera item hands it a file of ours to write. */
    private fun installCamera(activity: Activity) = shadowOf(activity.packageManager).addResolveInfoForIntent(
        Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam.example"; name = "Cam" } })

    /** Taps [view], grants the storage permission it asks for, picks a picture from the gallery. */
    private fun pickPhoto(activity: Activity, view: ImageView, requestCode: Int, gallery: Int, picked: Uri = picture(activity)) {
        // The first tap only asks for the permission. requestCode tells the screens apart: 2 on
        // the account screen, 1 on the send screen.
        view.performClick()
        assertEquals(requestCode, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // 0 is PackageManager.PERMISSION_GRANTED. Calling back by hand lets the screen continue to
        // its picker dialog.
        activity.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            intArrayOf(0))
        ShadowDialog.getLatestDialog().findViewById<TextView>(gallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picked uri comes back as the result's data, as a gallery app would return it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        idleMain()
        assertTrue(pictureShown(view))
    }

    @Test
    fun termsDialogComesBeforeEverySignInPathAndAgreeGoesOn() {
        // Checks each of the four entry points twice. Close must dismiss the dialog and start
        // nothing. Agree must lead on: Google and Facebook start an activity, while register and
        // sign-in show the form sheet, which is dismissed so the next round's latest dialog is
        // new.
        val home = profileTab()
        for (id in listOf(R.id.buttonGoogle, R.id.buttonFacebookCustom, R.id.textRegister, R.id.layoutSignIn)) {
            home.findViewById<View>(id).performClick()
            val terms = ShadowDialog.getLatestDialog()
            assertTrue(terms.isShowing)
            terms.findViewById<TextView>(R.id.termsClose).performClick()
            assertFalse(terms.isShowing)
            // Also empties the started-activity queue, so the later assertNotNull sees only what
            // agreeing started.
            assertNull(shadowOf(home).nextStartedActivity)

            agreeTerms(home, id)
            val next = ShadowDialog.getLatestDialog()
            val social = id == R.id.buttonGoogle || id == R.id.buttonFacebookCustom
            if (social) assertNotNull(shadowOf(home).nextStartedActivity)
            else assertTrue(next.isShowing).also { next.dismiss() }
        }
    }

    @Test
    fun emailRegistrationChecksEmailPasswordNameThenCreatesAccountAndReturnsHome() {
        val home = profileTab()
        // Each triple is (email, password, name) with one field blank, paired with the message
        // expected. Email is checked first, then password, then name.
        val blanks = listOf(Triple("", "pw1234", "Ann") to "Please enter your e-mail",
            Triple("ann@mail.example", "", "Ann") to "Please enter your password",
            Triple("ann@mail.example", "pw1234", "") to "Please enter your name")
        for ((form, error) in blanks) {
            val sheet = sheet(home, R.id.textRegister, form.first, form.second, form.third)
            submit(sheet)
            // The sheet closes even when input is refused. The message appears in the window and
            // nobody becomes signed in.
            assertFalse(sheet.isShowing)
            assertTrue(texts(home).contains(error))
            assertNull(auth.currentUser)
        }

        val sheet = sheet(home, R.id.textRegister, "ann@mail.example", "pw1234", "Ann")
        submit(sheet)
        assertFalse(sheet.isShowing)
        assertEquals("ann@mail.example", auth.currentUser!!.email)
        assertEquals("Ann", auth.currentUser!!.displayName)
        // After registering, the home screen switches back to the first tab.
        assertEquals(0, tabs(home).selectedTabPosition)
    }

    @Test
    fun emailSignInRefusesBlankFieldsWrongPasswordAndUnknownEmailThenSignsIn() {
        account("cat@mail.example")
        auth.signOut()
        val home = profileTab()
        // The refusals cover two blank fields, a wrong password for an existing account, and an
        // e-mail with no account.
        val refused = listOf(Pair("", "pw1234") to "Please enter your e-mail",
            Pair("cat@mail.example", "") to "Please enter your password",
            Pair("cat@mail.example", "wrong") to "The password is wrong.",
            Pair("nobody@mail.example", "pw1234") to "No account exists for this e-mail address.")
        for ((form, error) in refused) {
            val sheet = sheet(home, R.id.layoutSignIn, form.first, form.second)
            // On the sign-in sheet the name field is hidden and the button reads "Sign in".
            assertEquals(View.GONE, sheet.findViewById<EditText>(R.id.editName).visibility)
            assertEquals("Sign in", sheet.findViewById<Button>(R.id.buttonSubmit).text)
            submit(sheet)
            assertFalse(sheet.isShowing)
            assertTrue(texts(home).contains(error))
            assertNull(auth.currentUser)
        }

        val sheet = sheet(home, R.id.layoutSignIn, " cat@mail.example ", "pw1234")
        sheet.findViewById<EditText>(R.id.editPassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idleMain()
        assertFalse(sheet.isShowing)
        assertEquals("cat@mail.example", auth.currentUser!!.email)
        assertEquals(0, tabs(home).selectedTabPosition)
    }

    @Test
    fun signInFromARecipeReturnsToItAndWriteReviewThenOpensTheReviewScreen() {
        account("dan@mail.example")
        auth.signOut()
        val home = start(launchApp()) as HomeActivity
        // The recipe intent that HomeActivity starts is taken from its shadow and launched as a
        // real activity.
        home.openRecipe(50)
        val recipe = open(RecipeActivity::class.java, shadowOf(home).nextStartedActivity)
        idleMain()
        fun writeReview(): Intent {
            val list = recipe.findViewById<RecyclerView>(R.id.recycle)
            // The first row of the recipe list holds the write-review button. Its effect is read
            // from the next started intent.
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.addLayout).performClick()
            return shadowOf(recipe).nextStartedActivity
        }

        val toSignIn = writeReview()
        // While signed out, the button leads to RegistrationActivity and tags the request with
        // fromActivity = "Recipe".
        assertEquals(RegistrationActivity::class.java.name, toSignIn.component!!.className)
        assertEquals("Recipe", toSignIn.getStringExtra("fromActivity"))
        val signIn = open(RegistrationActivity::class.java, toSignIn)
        idleMain()
        assertEquals("Sign in", signIn.findViewById<TextView>(R.id.textTitle).text)
        // Opened from a recipe, the sign-in screen shows the title "Sign in" and hides the menu
        // icon.
        assertEquals(View.INVISIBLE, signIn.findViewById<View>(R.id.imageMenu).visibility)
        submit(sheet(signIn, R.id.layoutSignIn, "dan@mail.example", "pw1234"))
        // A successful sign-in finishes the screen, so the user lands back on the recipe.
        assertTrue(signIn.isFinishing)

        // The same tap, now signed in, opens WriteReviewActivity.
        assertEquals(WriteReviewActivity::class.java.name, writeReview().component!!.className)
    }

    /** Taps Google; the test plays the account service and hands back the chosen account. */
    private fun googleSignIn(home: Activity, idToken: String) {
        agreeTerms(home, R.id.buttonGoogle)
        val google = shadowOf(home).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.intent.action)
        // The result carries only "id" and "idToken" extras, which is what the app reads back from
        // the Google flow.
        shadowOf(home).receiveResult(google.intent, Activity.RESULT_OK,
            Intent().putExtra("id", "g-1").putExtra("idToken", idToken))
        idleMain()
    }

    @Test
    fun googleAndFacebookStartTheirLibraryFlowsAndTheirCredentialSignsIn() {
        val home = profileTab()
        googleSignIn(home, "google-id-token")
        // The Google credential signs the user in with the google.com provider. The id token is
        // saved under "id" in the googlesign preferences.
        assertEquals("google.com", auth.currentUser!!.providerData[0].providerId)
        assertEquals("google-id-token", home.getSharedPreferences("googlesign", 0).getString("id", null))
        assertEquals(0, tabs(home).selectedTabPosition)

        auth.signOut()
        // Signing out and selecting the profile tab again brings back the sign-in buttons for the
        // Facebook round.
        tabs(home).getTabAt(4)!!.select()
        idleMain()
        agreeTerms(home, R.id.buttonFacebookCustom)
        val facebook = shadowOf(home).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", facebook.intent.component!!.className)
        // What Facebook's login activity hands back for the request it was given (no account service here).
        val request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!
            .getParcelable<LoginClient.Request>("request")!!
        // The token is built for the request's own application id, with the Facebook user id 4242.
        val token = AccessToken("fb-token", request.applicationId, "4242", listOf("email", "public_profile"),
            null, null, null, null, null, null)
        shadowOf(home).receiveResult(facebook.intent, Activity.RESULT_OK, Intent()
            .putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)))
        idleMain()
        assertEquals("facebook.com", auth.currentUser!!.providerData[0].providerId)
        // The profile photo URL is built from the Facebook user id, 4242 here.
        assertEquals("https://graph.facebook.com/4242/picture?type=large", auth.currentUser!!.photoUrl.toString())
        assertEquals(0, tabs(home).selectedTabPosition)
    }

    @Test
    fun privacyPolicyOpensItsPage() {
        val home = profileTab()
        home.findViewById<View>(R.id.textPrivacyPolicy).performClick()
        val page = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // A tap starts a view intent for the policy page rather than showing it in a dialog.
        assertEquals("https://recipes.example/fb-privacy-policy.html", page.dataString)
    }

    @Test
    fun profileTabShowsTheUserAndOpensAccountSendRecipeAndDrawer() {
        // The account's photo is the local JPEG from picture(), so the profile image must load
        // without the network.
        account("eve@mail.example", "Eve", picture(RuntimeEnvironment.getApplication()))
        val home = profileTab()
        assertTrue(texts(home).containsAll(listOf("Eve", "Edit profile", "Send a recipe")))
        assertTrue(pictureShown(home.findViewById(R.id.imageProfile)))

        home.findViewById<View>(R.id.buttonAccount).performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.buttonSendRecipe).performClick()
        assertEquals(SendRecipeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.imageMenu).performClick()
        // The menu icon opens the drawer from the end side, checked after frames have been drawn.
        assertTrue(drawerOpen(home))
    }

    private fun accountScreen(): AccountActivity {
        val home = profileTab()
        home.findViewById<View>(R.id.buttonAccount).performClick()
        // The account screen is opened from the intent the profile tab started, as a real
        // activity.
        val activity = open(AccountActivity::class.java, shadowOf(home).nextStartedActivity)
        idleMain()
        return activity
    }

    private fun save(activity: Activity) {
        // Triggers the Save item on the toolbar's menu, as a tap on it would.
        activity.findViewById<Toolbar>(R.id.z1).menu.performIdentifierAction(R.id.accountSave, 0)
        idleMain()
    }

    @Test
    fun accountScreenShowsTheUserTakesAPhotoAndSavesPhotoNameAndPassword() {
        account("fay@mail.example", name = "Fay")
        val screen = accountScreen()
        assertTrue(texts(screen).containsAll(listOf("Account", "Save", "Fay", "fay@mail.example")))
        val photo = screen.findViewById<ImageView>(R.id.V)
        // First the gallery path, with request code 2 on this screen.
        pickPhoto(screen, photo, 2, R.id.p)
        installCamera(screen)
        photo.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.h).performClick()
        val capture = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture target is a content uri from the app's own FileProvider authority. The test
        // writes a 200×400 JPEG there, as a camera app would.
        assertEquals("com.seltaria.porkrecipes.provider", output.authority)
        // The camera's photo is shown in place of the gallery's.
        val shown = photo.drawable
        screen.contentResolver.openOutputStream(output)!!.use { ImageIO.write(BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null)
        // Waits up to about five seconds for the drawable to be replaced by the camera photo.
        repeat(100) { if (photo.drawable === shown) { Thread.sleep(50); idleMain() } }
        assertNotSame(shown, photo.drawable)
        assertTrue(pictureShown(photo))

        screen.findViewById<EditText>(R.id.n0).setText("Fay Two")
        screen.findViewById<EditText>(R.id.u0).setText("newpw99")
        screen.findViewById<EditText>(R.id.v0).setText("pw1234")
        // Save must end with the display name "Fay Two" and the password newpw99, which the final
        // sign-in proves.
        save(screen)
        val user = auth.currentUser!!
        // The uploaded photo lands at Users/<uid>/photo/<uid>.jpg, and the user's photoUrl points
        // at that stored file.
        val stored = storage("Users/${user.uid}/photo/${user.uid}.jpg")
        assertTrue(stored.length() > 0)
        assertEquals(Uri.fromFile(stored), user.photoUrl)
        assertEquals("Fay Two", user.displayName)
        assertTrue(texts(screen).contains("Profile saved"))
        auth.signOut()
        assertTrue(auth.signInWithEmailAndPassword("fay@mail.example", "newpw99").isSuccessful)
    }

    @Test
    fun passwordChangeAndDeleteNeedTheCurrentPassword() {
        account("gil@mail.example")
        val screen = accountScreen()
        screen.findViewById<EditText>(R.id.u0).setText("newpw99")
        screen.findViewById<EditText>(R.id.v0).setText("wrong")
        save(screen)
        // A wrong current password refuses the save, password change included.
        assertTrue(texts(screen).contains("The password is wrong."))

        screen.findViewById<View>(R.id.Z0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.s).performClick()
        val ask = ShadowDialog.getLatestDialog()
        ask.findViewById<EditText>(R.id.q1).setText("newpw99")
        ask.findViewById<Button>(R.id.K0).performClick()
        idleMain()
        // On a wrong password, the delete prompt stays open and the account is kept.
        assertTrue(ask.isShowing)
        auth.signOut()
        // The original password still works, so neither the save nor the delete changed anything.
        assertTrue(auth.signInWithEmailAndPassword("gil@mail.example", "pw1234").isSuccessful)
    }

    @Test
    fun accountSignOutAndDeleteAfterConfirming() {
        account("hal@mail.example")
        var screen = accountScreen()
        screen.findViewById<View>(R.id.t1).performClick()
        val signOut = ShadowDialog.getLatestDialog()
        assertEquals("Sign out of your account?", signOut.findViewById<TextView>(R.id.v1).text)
        signOut.findViewById<View>(R.id.s).performClick()
        idleMain()
        assertTrue(texts(screen).contains("You have signed out"))
        assertNull(auth.currentUser)
        assertTrue(screen.isFinishing)
        // started[0] is the first home screen. Pausing and resuming it runs
        // ProfileFragment.onResume, which reselects the profile tab when signed out, so the
        // sign-in buttons show again.
        val home = started[0].pause().resume().get()
        idleMain()
        assertTrue(texts(home).containsAll(listOf("Continue with Google", "Already registered? Sign in with e-mail")))

        // Signs back in directly. accountScreen then launches a fresh home screen, which is added
        // to started.
        auth.signInWithEmailAndPassword("hal@mail.example", "pw1234")
        screen = accountScreen()
        screen.findViewById<View>(R.id.Z0).performClick()
        val delete = ShadowDialog.getLatestDialog()
        assertEquals("Delete account", delete.findViewById<TextView>(R.id.U0).text)
        delete.findViewById<View>(R.id.s).performClick()
        val ask = ShadowDialog.getLatestDialog()
        ask.findViewById<EditText>(R.id.q1).setText("pw1234")
        ask.findViewById<Button>(R.id.K0).performClick()
        idleMain()
        assertTrue(texts(screen).contains("Account deleted"))
        assertNull(auth.currentUser)
        // Once deleted, the account can no longer sign in.
        assertFalse(auth.signInWithEmailAndPassword("hal@mail.example", "pw1234").isSuccessful)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aReviewByAGoogleAccountIsSignedWithTheNameInItsIdToken() {
        // Builds a token in three dot-separated parts. The middle part is the claims JSON,
        // base64url-encoded without padding, and its name claim is expected as the review's
        // author.
        val claims = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"name":"Gus Grill","email":"gus@mail.example"}""".toByteArray())
        googleSignIn(profileTab(), "eyJhbGciOiJSUzI1NiJ9.$claims.c2ln")
        val writer = open(WriteReviewActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WriteReviewActivity::class.java).putExtra("numRecipe", "000001"))
        writer.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.reviewSend, 0)
        idleMain()
        // The review is written under user-posts/<recipe>/<uid>, the same user-posts/<recipe>
        // shape that FeedbacksActivity lists.
        assertEquals("Gus Grill", FirebaseDatabase.getInstance().reference
            .child("posts/user-posts/000001/${auth.currentUser!!.uid}/author").get().result.value)
    }

    private fun sendScreen(email: String): SendRecipeActivity {
        // The account gets a remote photo URL, which a send must copy into the user's database
        // record.
        account(email, "Ida", Uri.parse("https://photos.example/ida.jpg"))
        val home = profileTab()
        home.findViewById<View>(R.id.buttonSendRecipe).performClick()
        val activity = open(SendRecipeActivity::class.java, shadowOf(home).nextStartedActivity)
        idleMain()
        return activity
    }

    private fun send(activity: Activity) {
        // Does not idle the looper, so callers can check the progress view before the upload runs.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionSend, 0)
    }

    @Test
    fun sendRecipeTakesRowsAndAPhotoThenUploadsPhotoAndText() {
        val screen = sendScreen("ida@mail.example")
        val ingredients = screen.findViewById<LinearLayout>(R.id.ingredients_container)
        val steps = screen.findViewById<LinearLayout>(R.id.directions_container)
        // Clicks the first view in the window whose text equals the given label exactly.
        fun click(text: String) =
            find<View>(screen.window.decorView) { it is TextView && it.text == text }!!.performClick()
        click("Add ingredient")
        click("Add ingredient")
        // Each container starts with one row, so two adds give three ingredient rows (indexes 0 to
        // 2) and one add gives two step rows.
        click("Add step")
        fun type(rows: LinearLayout, i: Int, text: String) =
            rows.getChildAt(i).findViewById<EditText>(R.id.input_text).run { requestFocus(); setText(text) }
        type(ingredients, 0, "500 g pork")
        type(ingredients, 1, "sugar")
        type(ingredients, 2, "salt")
        type(steps, 0, "Cut the pork")
        type(steps, 1, "Fry it")
        screen.findViewById<EditText>(R.id.recipe_title).requestFocus()
        val removeIcon = com.google.android.material.R.id.text_input_end_icon
        // The row's end icon removes it. Removing row 1 ("sugar") leaves two rows, so sugar is
        // missing from the stored text.
        ingredients.getChildAt(1).findViewById<View>(removeIcon).performClick()
        assertEquals(2, ingredients.childCount)
        // The gallery's content uri has no file-path column.
        val picked = File(picture(screen).path!!)
        pickPhoto(screen, screen.findViewById(R.id.photo_view), 1, R.id.gallery_button,
            FileProvider.getUriForFile(screen, "com.seltaria.porkrecipes.provider", picked))
        // Once a photo is shown, the placeholder is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.photo_placeholder).visibility)
        // A camera opened, then cancelled, leaves the gallery's photo.
        installCamera(screen)
        screen.findViewById<View>(R.id.photo_view).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.camera_button).performClick()
        // Cancelling the camera must keep the gallery photo that was already picked.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        screen.findViewById<EditText>(R.id.recipe_title).setText("Pork stew")
        send(screen)
        // The progress view shows right away on send and is hidden once the upload has finished.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.progress_layout).visibility)
        idleMain()
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.progress_layout).visibility)
        assertTrue(texts(screen).contains("Recipe sent, thank you!"))
        val user = auth.currentUser!!
        // The image is stored at NewRecipes/Image/<uid>/<title>.jpg, byte for byte equal to the
        // picked file.
        assertTrue(storage("NewRecipes/Image/${user.uid}/Pork stew.jpg").readBytes().contentEquals(picked.readBytes()))
        // Expected layout, with CRLF line ends: the title, "Ingredients:" and a blank line, one
        // ingredient per line, a blank line, "Directions:" and a blank line, steps numbered from
        // 1, a blank line, then the sender's name and uid.
        assertEquals("Pork stew\r\nIngredients:\r\n\r\n500 g pork\r\nsalt\r\n\r\nDirections:\r\n\r\n" +
            "1. Cut the pork\r\n2. Fry it\r\n\r\nIda\r\n${user.uid}\r\n",
            storage("NewRecipes/Text/${user.uid}/Pork stew.txt").readText())
        var photoUrl: Any? = null
        FirebaseDatabase.getInstance().reference.child("Users/${user.uid}/photoUrl").get()
            .addOnSuccessListener { photoUrl = it.value }
        idleMain()
        // Sending copies the account's photo URL into Users/<uid>/photoUrl.
        assertEquals("https://photos.example/ida.jpg", photoUrl)
    }

    @Test
    fun sendRecipeRefusesNoTitleThenNoNetworkThenNoPhoto() {
        val screen = sendScreen("jon@mail.example")
        val manager = screen.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        // A null active network makes the device look offline. The title check must still come
        // first.
        shadowOf(manager).setActiveNetworkInfo(null)
        send(screen)
        idleMain()
        assertTrue(texts(screen).contains("Please enter the recipe title"))
        screen.findViewById<EditText>(R.id.recipe_title).setText("Pork ribs")
        send(screen)
        idleMain()
        assertTrue(texts(screen).contains("No internet connection"))
        // Restores the saved network, so the next refusal can only be about the missing photo.
        shadowOf(manager).setActiveNetworkInfo(network)
        send(screen)
        idleMain()
        assertTrue(texts(screen).contains("Please add a photo of the dish"))
        // No image is uploaded while a check refuses the send.
        assertFalse(storage("NewRecipes/Image/${auth.currentUser!!.uid}/Pork ribs.jpg").exists())
    }

    @Test
    fun recipesOfTwoSendersWithTheSameTitleAreKeptApart() {
        // With the permission granted up front, tapping the photo goes straight to the picker
        // dialog, without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val uids = listOf("kim@mail.example", "lou@mail.example").map { email ->
            val screen = sendScreen(email)
            screen.findViewById<View>(R.id.photo_view).performClick()
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.gallery_button).performClick()
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(picture(screen)))
            // The slash in the title cannot appear in a file name, so the stored text is named
            // "Ribs 1_2 kg.txt".
            screen.findViewById<EditText>(R.id.recipe_title).setText("Ribs 1/2 kg")
            send(screen)
            idleMain()
            assertTrue(texts(screen).contains("Recipe sent, thank you!"))
            auth.currentUser!!.uid
        }
        // Each sender's text sits in its own uid folder and ends with that sender's uid, so equal
        // titles do not overwrite each other.
        uids.forEach { assertTrue(storage("NewRecipes/Text/$it/Ribs 1_2 kg.txt").readText().endsWith("$it\r\n")) }
    }
}
