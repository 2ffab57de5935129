/*
 * Runs the account screen, where users register or sign in with email and password, Google or
 * Facebook, each behind a terms dialog that shows a web page in a WebView. Agreeing either builds
 * a bottom-sheet form or starts a provider flow. Google results come back through
 * onActivityResult, and Facebook results come through callbackManager, to which onActivityResult
 * forwards every other request code. Every path ends in a Firebase Auth call. Success is not
 * handled inline: the auth state listener, registered only between onStart and onStop, sees the
 * signed-in user and pops the host activity. createSignInDialog is shared by the form builders and
 * the validation and error helpers, so those helpers only work once a form has been built.
 */
package app.recipes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.seltaria.porkrecipes.HomeActivity
import com.seltaria.porkrecipes.RegistrationActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * Fragment that can be hosted by either RegistrationActivity or HomeActivity; the fromActivity
 * argument decides which host it casts to.
 */
class RegistrationFragment : Fragment() {

    private lateinit var rootView: View

    private lateinit var auth: FirebaseAuth
    private lateinit var authStateListener: FirebaseAuth.AuthStateListener
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Any activity result with this code is treated as a Google sign-in result, and every other
     * code is handed to callbackManager.
     */
    private var googleRequestCode: Int = 1

    private lateinit var callbackManager: CallbackManager
    private lateinit var loginButton: LoginButton
    private lateinit var facebookButton: CardView

    /**
     * Rebuilt on each press of a form-opening agree button, and the helpers act on whichever sheet
     * was built last. Reading it before the first build throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var createSignInDialog: Dialog
    private lateinit var context: Context
    /**
     * Set in the Facebook onSuccess callback before signInWithFacebook runs, which reads it once
     * the Firebase sign-in succeeds.
     */
    private lateinit var facebookImageUri: Uri
    private lateinit var activity: FragmentActivity
    /**
     * A value of "Recipe" means the host is RegistrationActivity. Any other value is cast to
     * HomeActivity in the listener and the menu handler.
     */
    private var sourceActivity: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = requireContext()
        // Missing arguments or a missing key both fall back to the default through the elvis
        // operator, so the field is never null.
        sourceActivity = arguments?.getString("fromActivity", "") ?: ""

        // Initialize Firebase Auth
        auth = Firebase.auth

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(context, gso)

    }

    /**
     * onAttach runs before onCreate, so the activity field is ready for every later callback and
     * async listener.
     */
    override fun onAttach(activityAttached: Context) {
        super.onAttach(activityAttached)

        activity = requireActivity()


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_registration, null)

        // Firebase calls this listener when it is added and on each later sign-in or sign-out. A
        // non-null user pops the host's back stack, so a user who is already signed in leaves this
        // screen as soon as it starts. Sign-out does nothing.
        authStateListener = FirebaseAuth.AuthStateListener { auth ->
            val user = auth.currentUser
            if (user != null) {
                if (sourceActivity == "Recipe") {
                    val recipeActivity = getActivity()

                    (recipeActivity as RegistrationActivity).onBackPressed()
                } else {
                    val activity =
                        getActivity()
                    (activity as HomeActivity).onBackPressed()
                }


            }

        }

        // Set up Sign Up option
        rootView.findViewById<CardView>(R.id.buttonGoogle).setOnClickListener {

            //Register/Sign in using Google (opens Google sign in page)

            showGoogleTermsDialog()
        }

        // Facebook button
        // Initialize Facebook Login button
        val context = requireContext()
        // The SDK is set up before the callback manager and the LoginButton are created and used.
        FacebookSdk.sdkInitialize(context)

        facebookButton = rootView.findViewById<CardView>(R.id.buttonFacebookCustom)


        // Receives the Facebook login results that onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create()

        // Requests the email and public profile permissions. The custom facebookButton card
        // triggers this button through performClick once the terms are agreed.
        loginButton = rootView.findViewById<LoginButton>(R.id.buttonFacebook)
        loginButton.setPermissions("email", "public_profile")
        // Callback registration
        loginButton.registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            // Cancelling or failing the Facebook login leaves the screen unchanged and shows no
            // message.
            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
            }

            // Builds the profile picture address from the Facebook user id and stores it for
            // signInWithFacebook, then exchanges the access token for a Firebase session.
            override fun onSuccess(loginResult: LoginResult) {
                val uri =
                    Uri.parse("https://graph.facebook.com/${loginResult.accessToken.userId}/picture?type=large")
                facebookImageUri = uri
                signInWithFacebook(loginResult.accessToken)
            }
        })

        facebookButton.setOnClickListener { showFacebookTermsDialog() }

        rootView.findViewById<TextView>(R.id.textRegister).setOnClickListener { showTermsDialog() }

        rootView.findViewById<ConstraintLayout>(R.id.layoutSignIn).setOnClickListener { showSignInTermsDialog() }

        // The drawer belongs to HomeActivity, so the cast only holds when this fragment is not
        // opened from a recipe.
        rootView.findViewById<ImageView>(R.id.imageMenu).setOnClickListener {
            (getActivity() as HomeActivity).showDrawer()
        }

        // When opened from a recipe, the drawer menu is hidden, since its click handler above
        // assumes a HomeActivity host.
        if (sourceActivity == "Recipe") {
            // The menu icon is hidden and the title changes when opened from a recipe, because
            // that host is not a HomeActivity.
            rootView.findViewById<ImageView>(R.id.imageMenu).visibility = View.INVISIBLE
            rootView.findViewById<TextView>(R.id.textTitle).text =
                getString(R.string.sign_in_top_label)
        }

        // Opens the privacy policy in whatever app handles ACTION_VIEW for web addresses.
        rootView.findViewById<TextView>(R.id.textPrivacyPolicy).setOnClickListener {

            val webpage =
                Uri.parse("https://recipes.example/fb-privacy-policy.html")
            val intent = Intent(Intent.ACTION_VIEW, webpage)

            startActivity(intent)
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // The listener is attached only while the fragment is started, so it never calls
        // onBackPressed on a stopped host.
        auth.addAuthStateListener(authStateListener)
    }

    override fun onStop() {

        // The listener is removed before the superclass stops, which pairs with the add in
        // onStart.
        auth.removeAuthStateListener(authStateListener)

        super.onStop()


    }

    /**
     * Routes results by request code: the Google code goes to the Google account task and
     * everything else goes to the Facebook callback manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == googleRequestCode) {
            // getResult throws ApiException when the Google sign-in failed or was cancelled. The
            // catch logs it and shows the user nothing.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)!!
                Log.d("", "firebaseAuthWithGoogle:" + account.id)
                // The ID token is present because the sign-in options requested it with the web
                // client id in onCreate.
                val id = account.idToken!!
                signInWithGoogle(id)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w("TAG", "Google sign in failed", e)
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Registration path. Agreeing builds a sheet with name, email and password fields, and both
     * the Done key and the submit button go through submitRegistrationForm.
     */
    private fun showTermsDialog() {

        lateinit var webView: WebView
        val termsDialog: Dialog = Dialog(context)
        //Hide upper bar in dialog
        termsDialog.window!!.setBackgroundDrawableResource(R.drawable.alert_box_32)
        // A window feature must be requested before content is set, so this call has to stay above
        // setContentView.
        termsDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        termsDialog.setContentView(R.layout.terms)

        termsDialog.setCancelable(true)

        webView = termsDialog.findViewById<WebView>(R.id.webViewTerms)

        val displayMetrics = resources.displayMetrics
        val height = displayMetrics.heightPixels

        val layoutParams: ViewGroup.LayoutParams = webView.layoutParams
        // Sizes the WebView to two thirds of the screen height. The multiplication runs before the
        // integer division, so a 2400 px screen gives 1600 px and a 1000 px screen gives 666 px.
        layoutParams.height = 2 * height / 3
        webView!!.layoutParams = layoutParams
        webView.settings.javaScriptEnabled = true
        // The client keeps link taps inside the same WebView instead of leaving for a browser.
        webView.webViewClient = TermsUrlClient()
        webView.loadUrl("https://recipes.example/terms.html")

        val closeButton =
            termsDialog.findViewById<TextView>(R.id.termsClose)
        closeButton.setOnClickListener {
            termsDialog?.cancel()
        }


        val agreeButton = termsDialog.findViewById<TextView>(R.id.termsAgree)
        agreeButton.setOnClickListener {
            termsDialog?.cancel()
            // Each agree builds a new sheet and replaces the field, so later validation reads the
            // fields of this sheet.
            createSignInDialog = BottomSheetDialog(
                context,
                R.style.FullscreenBottomSheetTheme
            )
            createSignInDialog.setContentView(R.layout.snackbarlayout)
            createSignInDialog.setCancelable(true)

            val submitButton =
                createSignInDialog.findViewById<Button>(R.id.buttonSubmit)!!

            val passwordEditText =
                createSignInDialog.findViewById<EditText>(R.id.editPassword)
            // Returns true only for the Done action, which consumes it. Other actions return false
            // and keep their default handling.
            passwordEditText.setOnEditorActionListener { textView, actionId, keyEvent ->
                var handled: Boolean = false

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitRegistrationForm()
                    handled = true
                }
                handled
            }

            submitButton.setOnClickListener {
                submitRegistrationForm()


            }

            // Hides the keyboard tied to the activity's focused view before the sheet opens.
            hideKeyboard()
            createSignInDialog.show()
        }

        termsDialog.show()


    }

    /**
     * Sign-in path. It reuses the registration layout, relabels the submit button and hides the
     * name field, so only email and password are checked.
     */
    private fun showSignInTermsDialog() {

        lateinit var webView: WebView
        val termsDialog: Dialog = Dialog(context)
        //Hide upper bar in dialog
        termsDialog.window!!.setBackgroundDrawableResource(R.drawable.alert_box_32)
        termsDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        termsDialog.setContentView(R.layout.terms)

        termsDialog.setCancelable(true)

        webView = termsDialog.findViewById<WebView>(R.id.webViewTerms)

        val displayMetrics = resources.displayMetrics
        val height = displayMetrics.heightPixels

        val layoutParams: ViewGroup.LayoutParams = webView.layoutParams
        layoutParams.height = 2 * height / 3
        webView!!.layoutParams = layoutParams
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = TermsUrlClient2()
        webView.loadUrl("https://recipes.example/terms.html")

        val closeButton =
            termsDialog.findViewById<TextView>(R.id.termsClose)
        closeButton.setOnClickListener {
            termsDialog?.cancel()
        }


        val agreeButton = termsDialog.findViewById<TextView>(R.id.termsAgree)
        agreeButton.setOnClickListener {
            termsDialog?.cancel()
            createSignInDialog = BottomSheetDialog(requireActivity(), R.style.FullscreenBottomSheetTheme)
            createSignInDialog.setContentView(R.layout.snackbarlayout)
            createSignInDialog.setCancelable(true)

            val submitButton =
                createSignInDialog.findViewById<Button>(R.id.buttonSubmit)!!
            submitButton.text = getString(R.string.submit_registration)
            val passwordEditText =
                createSignInDialog.findViewById<EditText>(R.id.editPassword)
            val emailEditText =
                createSignInDialog.findViewById<EditText>(R.id.editEmail)
            val nameEditText =
                createSignInDialog.findViewById<EditText>(R.id.editName)
            nameEditText.visibility = View.GONE

            passwordEditText.setOnEditorActionListener { textView, actionId, keyEvent ->
                var handled = false

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (emailEditText.length() > 0) {
                        if (passwordEditText.length() > 0) {
                            signInWithEmail(
                                passwordEditText.text.toString(),
                                emailEditText.text.toString().trim { it <= ' ' }
                            )
                        } else {
                            // A blank field dismisses the sheet along with showing the error, so
                            // the user must go through the terms dialog again.
                            val error = getText(
                                R.string.error_password_blank
                            ) as String
                            showErrorAndDismiss(error)

                        }
                    } else {
                        val error = getText(
                            R.string.error_email_blank
                        ) as String
                        showErrorAndDismiss(error)
                    }

                    handled = true
                }
                handled
            }

            // The same checks as the Done key, for users who tap the button instead.
            submitButton.setOnClickListener {
                if (emailEditText.length() > 0) {
                    if (passwordEditText.length() > 0) {
                        signInWithEmail(
                            passwordEditText.text.toString(),
                            emailEditText.text.toString().trim { it <= ' ' }
                        )
                    } else {
                        val error = getText(
                            R.string.error_password_blank
                        ) as String
                        showErrorAndDismiss(error)
                    }
                } else {
                    val error = getText(
                        R.string.error_email_blank
                    ) as String
                    showErrorAndDismiss(error)
                }

            }

            hideKeyboard()
            createSignInDialog.show()
        }

        termsDialog.show()


    }

    /**
     * Facebook path. Agreeing forwards a click to the SDK LoginButton, whose result reaches the
     * callback registered in onCreateView.
     */
    private fun showFacebookTermsDialog() {

        lateinit var webView: WebView
        val termsDialog: Dialog = Dialog(context)
        //Hide upper bar in dialog
        termsDialog.window!!.setBackgroundDrawableResource(R.drawable.alert_box_32)
        termsDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        termsDialog.setContentView(R.layout.terms)

        termsDialog.setCancelable(true)

        webView = termsDialog.findViewById<WebView>(R.id.webViewTerms)

        val displayMetrics = resources.displayMetrics
        val height = displayMetrics.heightPixels

        val layoutParams: ViewGroup.LayoutParams = webView.layoutParams
        layoutParams.height = 2 * height / 3
        webView!!.layoutParams = layoutParams
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = TermsUrlClient3()
        webView.loadUrl("https://recipes.example/terms.html")

        val closeButton =
            termsDialog.findViewById<TextView>(R.id.termsClose)
        closeButton.setOnClickListener {
            termsDialog?.cancel()
        }


        val agreeButton = termsDialog.findViewById<TextView>(R.id.termsAgree)
        agreeButton.setOnClickListener {
            termsDialog?.cancel()
            loginButton.performClick()
        }

        termsDialog.show()


    }

    /**
     * Google path. Agreeing launches the Google account picker, and its result comes back to
     * onActivityResult under googleRequestCode.
     */
    private fun showGoogleTermsDialog() {

        lateinit var webView: WebView
        val termsDialog: Dialog = Dialog(context)
        //Hide upper bar in dialog
        termsDialog.window!!.setBackgroundDrawableResource(R.drawable.alert_box_32)
        termsDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        termsDialog.setContentView(R.layout.terms)

        termsDialog.setCancelable(true)

        webView = termsDialog.findViewById<WebView>(R.id.webViewTerms)

        val displayMetrics = resources.displayMetrics
        val height = displayMetrics.heightPixels

        val layoutParams: ViewGroup.LayoutParams = webView.layoutParams
        layoutParams.height = 2 * height / 3
        webView!!.layoutParams = layoutParams
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = TermsUrlClient4()
        webView.loadUrl("https://recipes.example/terms.html")

        val closeButton =
            termsDialog.findViewById<TextView>(R.id.termsClose)
        closeButton.setOnClickListener {
            termsDialog?.cancel()
        }


        val agreeButton = termsDialog.findViewById<TextView>(R.id.termsAgree)
        agreeButton.setOnClickListener {
            termsDialog?.cancel()
            val signInIntent = googleSignInClient.signInIntent

            startActivityForResult(signInIntent, googleRequestCode)
        }

        termsDialog.show()


    }

    /**
     * Uses the token of the view focused in the activity window. With no focused view, nothing is
     * hidden.
     */
    private fun hideKeyboard() {

        val inputManager: InputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (activity
                .currentFocus?.windowToken != null
        ) {
            inputManager.hideSoftInputFromWindow(
                activity.currentFocus!!
                    .windowToken,
                0
            )
        }
    }

    /**
     * Needed because focus inside the bottom sheet lives in the dialog's own window, not in the
     * activity's currentFocus. It needs createSignInDialog to have been built.
     */
    private fun hideDialogKeyboard() {
        // check if no view has focus:
        val inputManager: InputMethodManager =
            createSignInDialog.window!!.decorView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val focusedView: View? = createSignInDialog.window!!.currentFocus
        // With no focused view there is no window token, so nothing is hidden.
        if (focusedView != null) inputManager.hideSoftInputFromWindow(focusedView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Takes the password first and the email second, the reverse of the Firebase call below. The
     * listener is scoped to the activity, so Firebase drops it when that activity stops.
     */
    private fun signInWithEmail(password: String, email: String) {

        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(activity) { task ->

                if (!task.isSuccessful) {
                    // there was an error
                    if (task.exception != null) {


                        // Shows the Firebase error message, such as a wrong password, and closes
                        // the form in the same step.
                        val errorString = task.exception!!.localizedMessage!!
                        showErrorAndDismiss(errorString.toString())
                    }


                } else {
                    //Dismissing the dialog
                    createSignInDialog.dismiss()
                    hideKeyboard()

                }


            }

    }

    /**
     * Reads the fields of the last sheet built and checks email, password and name in that order,
     * reporting only the first blank one. Unlike the sign-in form, the email is not trimmed here.
     */
    private fun submitRegistrationForm() {

        val passwordEditText =
            createSignInDialog.findViewById<EditText>(R.id.editPassword)
        val emailEditText =
            createSignInDialog.findViewById<EditText>(R.id.editEmail)
        val nameEditText =
            createSignInDialog.findViewById<EditText>(R.id.editName)

        if (emailEditText.length() > 0) {
            if (passwordEditText.length() > 0) {
                if (nameEditText.length() > 0) {
                    registerWithEmail(
                        nameEditText.text.toString(),
                        passwordEditText.text.toString(),
                        emailEditText.text.toString()
                    )


                } else {
                    val error = getText(
                        R.string.error_name_blank
                    ) as String
                    showErrorAndDismiss(error)
                }
            } else {
                val error = getText(
                    R.string.error_password_blank
                ) as String
                showErrorAndDismiss(error)
            }
        } else {
            val error = getText(
                R.string.error_email_blank
            ) as String
            showErrorAndDismiss(error)
        }

    }

    /**
     * A successful createUserWithEmailAndPassword also signs the user in, which triggers the auth
     * state listener. The display name update then runs without blocking the dialog's dismissal.
     */
    private fun registerWithEmail(name: String, password: String, email: String) {

        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(activity) { task ->

                if (task.isSuccessful) {

                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(name)
                        .build()

                    // After a successful creation, currentUser is the new account.
                    val user = auth?.currentUser
                    user!!.updateProfile(profileUpdates)
                        .addOnCompleteListener { task1: Task<Void?> ->
                            if (task1.isSuccessful) {
                                Log.d("", "User profile updated.")
                            }
                        }
                    //Hide the keyboard and dismiss the dialog
                    createSignInDialog.dismiss()
                    hideKeyboard()

                } else {
                    // there was an error

                    if (task.exception != null) {


                        // Shows the Firebase message, for example for an email already in use or a
                        // weak password, and closes the form.
                        val errorString = task.exception!!.localizedMessage!!
                        showErrorAndDismiss(errorString.toString())
                    }
                }
            }

    }

    /**
     * Hides the keyboard while the dialog window still holds focus, then dismisses the sheet. The
     * snackbar is attached to the activity content view because the dialog is gone by then.
     */
    private fun showErrorAndDismiss(errorString: String) {

        hideDialogKeyboard()
        createSignInDialog.dismiss()
        val snackBar = Snackbar.make(activity.findViewById(android.R.id.content), errorString, Snackbar.LENGTH_SHORT)
        snackBar.show()


    }

    /**
     * Builds a credential from the ID token alone, with a null access token. A failed Firebase
     * sign-in shows nothing.
     */
    private fun signInWithGoogle(idToken: String) {
        val credential =
            GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // Sign in success, remember the ID token
                    val googleSignIn =
                        activity.getSharedPreferences("googlesign", Context.MODE_PRIVATE)
                    // After success, the ID token is saved under "id" in the private "googlesign"
                    // preferences.
                    googleSignIn.edit().putString("id", idToken).apply()

                }
            }
    }

    /**
     * The Facebook flow builds no form, so errors go to showErrorSnackbar instead of the helper
     * that dismisses createSignInDialog.
     */
    private fun signInWithFacebook(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (!task.isSuccessful) {
                    val errorString = task.exception!!.localizedMessage!!
                    showErrorSnackbar(errorString.toString())

                } else {
                    // On success, the stored picture address becomes the Firebase profile photo.
                    // Its completion result is not checked.
                    val user = auth.currentUser
                    val profileBuilder = UserProfileChangeRequest.Builder()
                    val uri = facebookImageUri
                    val profileUpdates = profileBuilder.setPhotoUri(uri).build()
                    user?.updateProfile(profileUpdates)?.addOnCompleteListener {


                    }
                }
            }


    }

    /**
     * Same snackbar as showErrorAndDismiss but without touching createSignInDialog, so it works on
     * paths where no form was ever built.
     */
    private fun showErrorSnackbar(errorString: String) {

        val snackBar = Snackbar.make(activity.findViewById(android.R.id.content), errorString, Snackbar.LENGTH_SHORT)
        snackBar.show()


    }

    /**
     * Loads each tapped link in the same WebView and returns true so the system does not open it
     * elsewhere. The registration terms dialog uses this client.
     */
    class TermsUrlClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (view != null) {
                view.loadUrl(url!!)
            }
            return true
        }
    }

    /**
     * Same behaviour as TermsUrlClient, used by the sign-in terms dialog.
     */
    class TermsUrlClient2 : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (view != null) {
                view.loadUrl(url!!)
            }
            return true
        }
    }

    /**
     * Same behaviour as TermsUrlClient, used by the Facebook terms dialog.
     */
    class TermsUrlClient3 : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (view != null) {
                view.loadUrl(url!!)
            }
            return true
        }
    }

    /**
     * Same behaviour as TermsUrlClient, used by the Google terms dialog.
     */
    class TermsUrlClient4 : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (view != null) {
                view.loadUrl(url!!)
            }
            return true
        }
    }
}
