/*
 * Lets the signed-in Firebase user change their display name, password and profile photo, sign
 * out, or delete the account. onCreate reads the current user once and fills the form. If a Google
 * or Facebook provider is linked, it hides the password fields and marks the login as social,
 * which later picks the reauthentication path. A new photo comes from the camera (request 0) or
 * the gallery (request 1). onActivityResult previews it and records it in selectedImage,
 * hasNewImage and pendingChanges. The first menu item calls saveProfile, which uploads any photo
 * before updating name and password, and Firebase task failures appear in a snackbar.
 */
package com.seltaria.porkrecipes

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.storage.FirebaseStorage
import com.joooonho.SelectableRoundedImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import app.recipes.ImageUtils
import app.recipes.R

class AccountActivity : AppCompatActivity() {

    /**
     * Set to this at construction and again in onCreate; used wherever a Context is needed for
     * dialogs, colours and drawables.
     */
    private var context: Context = this
    private lateinit var profileImage: SelectableRoundedImageView
    /**
     * Set by openCamera to the capture file before the camera starts, then replaced in
     * onActivityResult by the picked or re-encoded image. saveProfile reads it only when
     * hasNewImage is true, so it is never read before one of these assignments.
     */
    private lateinit var selectedImage: Uri
    private lateinit var toolbar: Toolbar
    /**
     * Holds the picker dialog so its two click listeners can cancel it after launching the camera
     * or the gallery.
     */
    private lateinit var alert: Dialog
    private lateinit var  mGoogleApiClient : GoogleApiClient

    /**
     * Kept as a field so the nested Firebase callbacks in updatePassword can still use the new
     * password after the form has changed.
     */
    private var newPassword=""
    private var hasNewImage: Boolean = false
    private lateinit var passwordEdit: EditText
    private lateinit var passwordOld: EditText
    private lateinit var name: EditText
    private lateinit var loadingPanel: RelativeLayout
    /**
     * True once any linked provider is google.com or facebook.com. It decides whether deletion
     * asks for a password and whether updatePassword does anything.
     */
    private var isSocialLogin: Boolean? = false
    /**
     * Set true by typing in the name or new-password field and by a returned photo. saveProfile
     * does nothing while it is false.
     */
    private var pendingChanges: Boolean? = false
    private var user: FirebaseUser? = null
    /**
     * Only meaningful when isSocialLogin is true; it chooses the Facebook branch over the Google
     * branch in showDeleteDialog.
     */
    private var isFacebookUser: Boolean? = false

    /**
     * A new Dialog is built on each call. Each option launches its activity and then cancels the
     * dialog, so the picker is gone when the result comes back.
     */
    private fun showImagePickerDialog() {
        alert = Dialog(context)
        alert.window!!.setBackgroundDrawableResource(R.drawable.v)
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        alert.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        alert.setContentView(R.layout.q)
        alert.setCancelable(true)
        val capture = alert.findViewById<TextView>(R.id.h)
        val gallery = alert.findViewById<TextView>(R.id.p)
        capture.setOnClickListener {
            openCamera()
            alert.cancel()
        }
        gallery.setOnClickListener {
            openGallery()
            alert.cancel()
        }
        alert.show()
    }

    /**
     * Without a focused view there is no window token to pass, so nothing is hidden.
     */
    private fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Firebase refuses to delete an account without a recent sign-in, so every branch first
     * reauthenticates with a credential of the user's login type. Only after that does it call
     * delete. On success it signs out of all providers and leaves the screen.
     */
    private fun showDeleteDialog() {
        val mBottomSheet = BottomSheetDialog(this, R.style.a)
        mBottomSheet.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBottomSheet.setContentView(R.layout.t)
        mBottomSheet.setCancelable(true)
        val title = mBottomSheet.findViewById<TextView>(R.id.v1)
        val logoutButton = mBottomSheet.findViewById<RelativeLayout>(R.id.s)
        val text = mBottomSheet.findViewById<TextView>(R.id.U0)
        val logoutIcon = mBottomSheet.findViewById<ImageView>(R.id.R)
        text!!.setText(R.string.u)
        logoutIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f))
        text.setTextColor(ContextCompat.getColor(context, R.color.a))
        logoutIcon.setColorFilter(ContextCompat.getColor(context, R.color.a))
        title!!.setText(R.string.s1)
        logoutButton!!.setOnClickListener {
            // Email/password users get a second dialog asking for their current password; the
            // bottom sheet is dismissed first so the two dialogs do not overlap.
            if (!isSocialLogin!!) {

                mBottomSheet.dismiss()
                val passwordDialog = Dialog(this)
                passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                passwordDialog.window!!.setBackgroundDrawableResource(R.drawable.v)
                passwordDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
                passwordDialog.setContentView(R.layout.p)
                passwordDialog.setCancelable(true)
                val confirmButton = passwordDialog.findViewById<Button>(R.id.K0)
                val cancelButton = passwordDialog.findViewById<Button>(R.id.i)

                cancelButton.setOnClickListener {
                        passwordDialog.dismiss()
                }


                confirmButton.setOnClickListener {
                    // The password is read when confirm is tapped, not when the dialog is built,
                    // so it holds what the user typed.
                    val realPass= passwordDialog.findViewById<EditText>(R.id.q1)

                    val credential = EmailAuthProvider
                        .getCredential(user!!.email!!, realPass.text.toString())

                    user!!.reauthenticate(credential)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // Runs only after reauthentication succeeds; a failed delete keeps
                                // the user signed in and closes the password dialog.
                                user!!.delete().addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        val message = getText(R.string.a)
                                        showMessage(message as String)
                                        passwordDialog.dismiss()
                                        signOutUser()
                                        onBackPressed()
                                    } else {
                                        val error = task.exception!!.localizedMessage
                                        showMessage(error!!)
                                        passwordDialog.dismiss()
                                    }
                                }
                            } else {
                                // A failed reauthentication (for example a wrong password) leaves
                                // the password dialog open so the user can try again.
                                val error = task.exception!!.localizedMessage
                                showMessage(error!!)
                            }
                        }

                }
                passwordDialog.show()
            } else {
                if (isFacebookUser!!) {
                    // Facebook users are reauthenticated with the token of the current Facebook
                    // SDK session instead of a password.
                    val accessToken = AccessToken.getCurrentAccessToken()
                    val credential = FacebookAuthProvider.getCredential(accessToken!!.token)
                    user!!.reauthenticate(credential)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {

                                user!!.delete()
                                    .addOnCompleteListener { task ->
                                        if (task.isSuccessful) {
                                            val message = getText(R.string.a)
                                            showMessage(message as String)
                                            mBottomSheet.dismiss()
                                            signOutUser()
                                            onBackPressed()

                                        } else {
                                            val error = task.exception!!.localizedMessage
                                            showMessage(error!!)
                                            mBottomSheet.dismiss()
                                        }

                                    }
                            } else {
                                val error = task.exception!!.localizedMessage
                                showMessage(error!!)
                            }

                        }
                } else {
                    // Google users are reauthenticated with the id token stored under "id" in the
                    // googlesign preferences; if that key is absent, idToken keeps its initial
                    // value.
                    val quickLoginRef = getSharedPreferences("googlesign",
                        Context.MODE_PRIVATE)

                    var idToken =""
                    if(quickLoginRef!!.contains("id")){
                          idToken=quickLoginRef.getString("id", "")!!

                    }

                    // The access token argument is null, so the credential rests only on the
                    // stored id token.
                    val credential = GoogleAuthProvider.getCredential(idToken,null)
                    user!!.reauthenticate(credential)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {

                                user!!.delete()
                                    .addOnCompleteListener { task ->
                                        if (task.isSuccessful) {
                                            val message = getText(R.string.a)
                                            showMessage(message as String)
                                            mBottomSheet.dismiss()
                                            signOutUser()
                                            onBackPressed()

                                        } else {
                                            val error = task.exception!!.localizedMessage
                                            showMessage(error!!)
                                            mBottomSheet.dismiss()
                                        }

                                    }
                            } else {
                                val error = task.exception!!.localizedMessage
                                showMessage(error!!)
                            }
                        }
                }
            }
        }

        mBottomSheet.show()
    }

    /**
     * Rounds a scale factor down to a power of two, never below 1, because BitmapFactory uses
     * powers of two for inSampleSize. Example: 5.0 floors to 5 and highestOneBit gives 4; 0.5
     * floors to 0, and the zero case returns 1.
     */
    private fun calculateSampleSize(sampleSize: Double): Int {
        val powerOfTwoLower = Integer.highestOneBit(Math.floor(sampleSize).toInt())
        return if (powerOfTwoLower == 0) 1 else powerOfTwoLower
    }

    /**
     * The camera writes its photo into a new file in the app cache. The file is shared through
     * FileProvider under the authority packageName + ".provider", while selectedImage keeps its
     * file Uri so onActivityResult can read the path directly.
     */
    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            val photo = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
            // Without an activity that handles image capture nothing is launched, and the temp
            // file stays unused in the cache.
            if (takePictureIntent.resolveActivity(this.packageManager) != null) {
                val photoUri = FileProvider.getUriForFile(this, context.packageName + ".provider", photo)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                selectedImage = Uri.fromFile(photo)
                startActivityForResult(takePictureIntent, 0)
            }
        } catch (exception: IOException) {
            exception.printStackTrace()
        }

    }

    /**
     * Result arrives in onActivityResult with request code 1, where data carries the picked
     * image's content Uri.
     */
    private fun openGallery() {
        val pickPhoto = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(pickPhoto, 1)
    }

    /**
     * Decodes the captured file at full size and rotates it upright according to its EXIF
     * orientation. The first bounds-only decode fills options.outWidth and outHeight without
     * allocating pixels. Those sizes then bound the createBitmap call.
     */
    private fun decodeOrientedBitmap(path: String?): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())
        var exif: ExifInterface? = null
        try {
            // An ExifInterface that cannot be opened leaves exif null, which the orientation line
            // below turns into 0.
            exif = ExifInterface(path!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The orientation tag is read as a number; only 3, 6 and 8 map to a rotation (180, 90, 270
        // degrees), every other value, a missing tag or unreadable EXIF data leaves the image
        // unrotated.
        val orientation: Int = exif?.getAttribute(ExifInterface.TAG_ORIENTATION)?.toInt() ?: 0
        val rotateValue = if (orientation == 8) {
            270
        } else if (orientation == 3) {
            180
        } else if (orientation == 6) {
            90
        } else {
            0
        }
        val matrix = Matrix()
        // The rotation pivots on the bitmap centre, and createBitmap applies the matrix. For a 90
        // or 270 degree turn the returned bitmap has width and height swapped relative to the crop
        // size.
        matrix.setRotate(rotateValue.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
        return Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight,matrix, true)
    }

    /**
     * Delegates to ImageUtils on the file resolved from the Uri. saveProfile rotates the upload by
     * the returned degrees only when the value is positive.
     */
    private fun getExifRotation(imageUri: Uri): Int {
        return ImageUtils.getExifRotation(ImageUtils.getFileFromUri(this, contentResolver, imageUri))
    }

    /**
     * The keyboard is hidden first so the short snackbar is not drawn behind it.
     */
    private fun showMessage(text: String) {
        hideKeyboard()
        val snackBar = Snackbar.make(findViewById<RelativeLayout>(R.id.j0), text, Snackbar.LENGTH_SHORT)
        snackBar.show()
    }

    /**
     * Ends the Firebase, Facebook and Google sessions together, so none of the three providers
     * stays signed in. The Google sign-out goes through mGoogleApiClient, which onStart connects.
     */
    private fun signOutUser() {
        FirebaseAuth.getInstance().signOut()
        LoginManager.getInstance().logOut()

        val sr = Auth.GoogleSignInApi.signOut(mGoogleApiClient)
        // the sign-out result is not used
        sr.setResultCallback { }
    }

    /**
     * A single action signs out, shows the confirmation text, closes the sheet and leaves the
     * screen, in that order.
     */
    private fun showSignOutDialog(){
        val mBottomSheet = BottomSheetDialog(this, R.style.a)
        mBottomSheet.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBottomSheet.setContentView(R.layout.t)
        mBottomSheet.setCancelable(true)
        val title = mBottomSheet.findViewById<TextView>(R.id.v1)
        val logoutButton = mBottomSheet.findViewById<RelativeLayout>(R.id.s)
        logoutButton!!.setOnClickListener {
            signOutUser()
            val message = getText(R.string.k0)
            showMessage(message as String)
            mBottomSheet.dismiss()
            onBackPressed()
        }
        title!!.setText(R.string.n1)

        mBottomSheet.show()
    }

    /**
     * An empty name field is skipped, so a display name can never be cleared here. pendingChanges
     * is reset before the update finishes; a failure is only shown, not retried.
     */
    private fun updateDisplayName(){
        val name = this.name.text.toString()
        if(name.isNotEmpty()) {
            pendingChanges=false
            val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .build()

            user!!.updateProfile(profileUpdates)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {

                        val error = task.exception!!.localizedMessage
                        showMessage(error!!)

                    }
                }
        }
    }

    /**
     * Only email/password users are handled; social logins have no password here, so the call does
     * nothing for them. Changing the password takes three chained steps: reauthenticate with the
     * old password, set the new one, then reauthenticate with the new one. Each step runs only
     * after the previous one succeeds.
     */
    private fun updatePassword(){

        if (!isSocialLogin!!) {

            newPassword=""

            pendingChanges=false

            // An empty new-password field ends the method here, with pendingChanges already
            // cleared and no Firebase call made.
            newPassword = this.passwordEdit.text.toString()
            val passwordOld = this.passwordOld.text.toString()

            if (newPassword.isNotEmpty()) {
                val credential = EmailAuthProvider
                    .getCredential(user!!.email!!, passwordOld)


                user!!.reauthenticate(credential)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            user!!.updatePassword(newPassword)
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        // After the change, the user is reauthenticated with the
                                        // new password; only a failure of this step is shown.
                                        val newCredential = EmailAuthProvider
                                            .getCredential(
                                                user!!.email!!,
                                                newPassword
                                            )

                                        user!!.reauthenticate(newCredential)
                                            .addOnCompleteListener { task ->
                                                if (!task.isSuccessful) {
                                                    val error =
                                                        task.exception!!.localizedMessage

                                                    showMessage(error!!)

                                                }
                                            }
                                    } else {
                                        val error = task.exception!!.localizedMessage
                                        showMessage(error!!)

                                    }
                                }
                        } else {
                            val error = task.exception!!.localizedMessage
                            showMessage(error!!)

                        }
                    }

            }
           }

    }


    /**
     * Opens the Uri twice, because the first decodeStream pass consumes the stream while only
     * measuring the image. The second pass decodes a downsampled bitmap whose longer side is near
     * 256 pixels. If the first pass cannot read a size, outWidth and outHeight stay -1 and the
     * method returns null.
     */
    @Throws(IOException::class)
    fun readBitmap(imageUri: Uri?): Bitmap? {
        var image: Bitmap?
        val input = contentResolver.openInputStream(imageUri!!)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        BitmapFactory.decodeStream(input, null, options)
        input!!.close()
        if (options.outWidth != -1 && options.outHeight != -1) {
            val originalSize =
                if (options.outHeight > options.outWidth) options.outHeight else options.outWidth
            // Integer division happens before the conversion. Example: a 1000 px long side gives
            // 1000 / 256 = 3 and calculateSampleSize(3.0) = 2, so about 500 px; 300 px gives 1,
            // and 200 px skips the division.
            val sampleSize = if (originalSize > 256) (originalSize / 256).toDouble() else 1.0
            val optionsNew = BitmapFactory.Options()
            optionsNew.inSampleSize = calculateSampleSize(sampleSize)
            optionsNew.inPreferredConfig = Bitmap.Config.ARGB_8888
            val inputNew = contentResolver.openInputStream(imageUri)
            image = BitmapFactory.decodeStream(inputNew, null, optionsNew)
            inputNew!!.close()
            return image
        }
        return null
    }

    /**
     * Request 1 is the gallery pick and request 0 the camera capture; any other result, or a
     * cancelled one, changes nothing. Both paths mark a new image as pending and preview it
     * circle-cropped in profileImage. Memory caching is skipped so an earlier load of the same Uri
     * is not reused.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            hasNewImage=true
            // The picked content Uri replaces selectedImage directly; it is read again only when
            // saveProfile uploads it.
            selectedImage = data!!.data!!
           pendingChanges=true

            val requestOptions = RequestOptions()
                .circleCrop()
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)

            Glide.with(this)
                .load(selectedImage)
                .apply(requestOptions)
                .into(profileImage)
        }
        // The captured file is decoded, rotated upright, re-encoded as JPEG at quality 20 into a
        // fresh cache file, and selectedImage is pointed at that file. Bitmap.compress writes no
        // EXIF data, so the new file carries no orientation tag.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            try {
                // Both flags are set before decoding, so they stay true even if the catch below is
                // reached.
                hasNewImage=true
                pendingChanges=true
                val oldBitmap = decodeOrientedBitmap(selectedImage.path)
                val stream = ByteArrayOutputStream()
                oldBitmap!!.compress(Bitmap.CompressFormat.JPEG, 20, stream)
                val photo = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
                photo.createNewFile()
                val fos = FileOutputStream(photo)
                fos.write(stream.toByteArray())
                fos.close()
                selectedImage = Uri.fromFile(photo)

                val requestOptions = RequestOptions()
                    .circleCrop()
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)

                Glide.with(this)
                    .load(selectedImage)
                    .apply(requestOptions)
                    .into(profileImage)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    /**
     * Builds the toolbar, form and listeners. It relies on a signed-in Firebase user, because user
     * is dereferenced with !! throughout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a)
        context = this
            toolbar = findViewById(R.id.z1)
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.h))
        toolbar.setTitleTextAppearance(this, R.style.c)
        toolbar.setTitle(R.string.r1)
        val arrow: Drawable
        // The back arrow is wrapped before tinting so the tint applies to this copy only.
        arrow = ResourcesCompat.getDrawable(resources, R.drawable.c, null)!!
        val wrapped = DrawableCompat.wrap(arrow)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, R.color.h))
        toolbar.navigationIcon = wrapped
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener { onBackPressed() }
        loadingPanel = findViewById(R.id.h0)
        // Hidden until saveProfile starts a photo upload, and hidden again when that upload ends.
        loadingPanel.setVisibility(View.INVISIBLE);

        // Read once here; later calls, including the delete and password flows, all act on this
        // same FirebaseUser object.
        user = FirebaseAuth.getInstance().currentUser



        // The Google client is built here but connected only in onStart; signOutUser needs it
        // connected.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.s))
            .requestEmail()
            .build()

        mGoogleApiClient=  GoogleApiClient.Builder(this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()

        name = findViewById(R.id.n0)
        name.setText(user!!.displayName)
        // The watcher is attached after the current name is set, so filling in the field does not
        // itself mark pending changes.
        name.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                pendingChanges=true
            }

            override fun afterTextChanged(s: Editable) {
            }
        })


        passwordEdit = findViewById(R.id.u0)
        passwordOld = findViewById(R.id.v0)
        passwordEdit.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                pendingChanges=true

            }

            override fun afterTextChanged(s: Editable) {

            }
        })


        val newPass = findViewById<TextView>(R.id.q1)
        val oldPass = findViewById<TextView>(R.id.p1)
        // Every linked provider is checked; one google.com or facebook.com entry is enough to hide
        // both password fields and their labels.
        for (profile in user!!.providerData) {
            println(profile.providerId)
                if(profile.providerId=="google.com"
                    || profile.providerId=="facebook.com"){
                passwordEdit.setVisibility(View.GONE)
                newPass.setVisibility(View.GONE)

                passwordOld.setVisibility(View.GONE)
                oldPass.setVisibility(View.GONE)
                    this.isSocialLogin=true

                    if(profile.providerId=="facebook.com"){

                    this.isFacebookUser=true

                }}
        }

        val email = findViewById<TextView>(R.id.b1)
        email.text=user!!.email

        val imageEditButton = findViewById<TextView>(R.id.Y0)
        profileImage = findViewById<SelectableRoundedImageView>((R.id.V))


        // The stored photo URL is loaded into the round image, with the placeholder shown while it
        // loads; neither memory nor disk caching is used.
        val imageUri=user!!.photoUrl.toString()

            val requestOptionsProfile = RequestOptions()
                .placeholder(ContextCompat.getDrawable(context, R.drawable.a))
                .dontAnimate()
                .circleCrop()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)

            Glide.with(this)
                .load(imageUri)
                .apply(requestOptionsProfile)
                .into(profileImage)


        // Reading external storage needs a runtime grant on Android 6.0 and later. The picker
        // opens after the grant (request code 1 here, 2 for the image tap).
        imageEditButton.setOnClickListener { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
                return@setOnClickListener
            }
            showImagePickerDialog()
        } else {
            showImagePickerDialog()
        }
        }
        // Same flow as the edit button, but its permission request uses code 2;
        // onRequestPermissionsResult handles both codes the same way.
        profileImage.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)
                    return@setOnClickListener
                }
                showImagePickerDialog()
            } else {
                showImagePickerDialog()
            }
        }

        // Sign-out and deletion each open a bottom sheet to confirm before acting.
        val logout = findViewById<TextView>(R.id.t1)
        logout.setOnClickListener {

            showSignOutDialog()
        }

        val del = findViewById<TextView>(R.id.Z0)
        del.setOnClickListener { showDeleteDialog() }
    }

    /**
     * The first item of the inflated menu triggers saveProfile. Returning false from its listener
     * leaves the click open to normal menu handling. The item's title gets a TextAppearanceSpan
     * over its full length to apply the style.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.b, menu)
        menu.getItem(0).setOnMenuItemClickListener {
            try {
                saveProfile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            false
        }
        val saveItem = menu.getItem(0)
        val saveTitle = SpannableString(getString(R.string.g1))
        saveTitle.setSpan(TextAppearanceSpan(context, R.style.b), 0, saveTitle.length, 0)
        saveItem.title = saveTitle

        return true
    }

     /**
      * Hides the keyboard before the activity leaves the foreground so it does not stay open over
      * the next screen.
      */
     override fun onPause() {
        hideKeyboard()
        super.onPause()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                                    grantResults: IntArray) {


        // Both the edit button's request (1) and the image tap's (2) open the picker; an empty
        // result array means the request was cancelled.
        if (requestCode == 1 || requestCode == 2) {
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImagePickerDialog()
            }
        }
    }

    /**
     * Paired with the disconnect in onStop, so the Google client is connected only while the
     * activity is visible.
     */
    override fun onStart() {
        super.onStart()
        mGoogleApiClient.connect()
    }

    override fun onStop() {
        super.onStop()
        mGoogleApiClient.disconnect()

    }

    /**
     * Does nothing unless something was edited. Without a new photo it starts the name and
     * password updates and shows the success text at once, before their Firebase tasks finish.
     * With a photo, the image is read downsampled, rotated by its EXIF value, and compressed to
     * JPEG at quality 20. It is uploaded to Users/<uid>/photo/<uid>.jpg, overwriting the previous
     * upload for that user, and its download URL becomes the profile photo.
     */
    fun saveProfile(){
        if(pendingChanges!!){
            if(hasNewImage){
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference

                val imageRef=storageRef.child("Users/"+user!!.uid+"/photo/"+user!!.uid+".jpg")

                var bitmap = try {
                    readBitmap(selectedImage)
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }

               bitmap?.let {
                    val orientation = getExifRotation(selectedImage)
                    if (orientation > 0) {
                        val matrix = Matrix()
                        matrix.setRotate(orientation.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.width, bitmap!!.height, matrix, true)
                    }

                    val stream = ByteArrayOutputStream()
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 20, stream)
                    val data = stream.toByteArray()
                    val uploadTask = imageRef.putBytes(data)
                    //show loading panel here
                    loadingPanel.setVisibility(View.VISIBLE);

                    // continueWithTask chains the download-URL request onto the upload. Throwing
                    // inside the continuation fails the combined task with the upload's exception,
                    // so the single listener below handles both failure cases.
                    uploadTask.continueWithTask { task ->
                        if (!task.isSuccessful) {
                            throw task.exception!!
                        }
                        imageRef.downloadUrl
                    }.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val downloadUri = task.result
                            val profileUpdates = UserProfileChangeRequest.Builder()
                                .setPhotoUri(downloadUri)
                                .build()

                            user!!.updateProfile(profileUpdates)
                                .addOnCompleteListener { task ->
                                    if (!task.isSuccessful) {
                                        val error = task.exception!!.localizedMessage
                                        showMessage(error!!)
                                    } else {

                                        pendingChanges=false
                                    }
                                }

                            // Name and password are saved only once the upload has succeeded, and
                            // the success text appears before these updates and the photo update
                            // complete.
                            updateDisplayName()
                            updatePassword()
                            val message = getText(R.string.g)
                            showMessage(message as String)



                        } else {
                            // Handle failures
                            val error = task.exception!!.localizedMessage
                            showMessage(error!!)
                        }

                        //hide loading panel here
                        loadingPanel.setVisibility(View.INVISIBLE);
                    }
                } ?: run {
                    // The photo could not be read: name and password are still saved.
                    updateDisplayName()
                    updatePassword()
                    // This message differs from the success text used on the other paths, because
                    // the photo was not uploaded.
                    showMessage(getText(R.string.upload_failed) as String)
                }


            }else{
                updateDisplayName()
                updatePassword()
                val message = getText(R.string.g)
                showMessage(message as String)
            }
        }
    }

    }
