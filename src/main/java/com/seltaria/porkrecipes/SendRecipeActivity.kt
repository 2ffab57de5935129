/*
 * Collects a recipe (a title, growing lists of ingredient and direction rows, and a photo from the
 * camera or gallery) and uploads it to Firebase Storage as an image followed by a CRLF-separated
 * text file. onCreate sets up the toolbar and calls initViews, which adds one ingredient row and
 * one direction row; each row copies its text into its own list slot when it loses focus. Tapping
 * the photo checks storage permission and then opens a dialog that launches the camera (request 0)
 * or the gallery (request 1); onActivityResult then sets photoUri and hasPhoto. The menu's send
 * item calls uploadRecipe, which uploads the image first and starts the text upload only after the
 * image succeeds.
 */
package com.seltaria.porkrecipes

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import com.joooonho.SelectableRoundedImageView

import app.recipes.ColorRes
import app.recipes.DrawableRes
import app.recipes.IdRes
import app.recipes.LayoutRes
import app.recipes.ResMenus
import app.recipes.StringRes
import app.recipes.StyleRes

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter

class SendRecipeActivity : AppCompatActivity() {

    private var context: Context = this
    /**
     * One slot per ingredient row ever added, indexed by that row's pos; a removed row leaves an
     * empty string so later rows keep their indices, and buildRecipeText skips empty slots.
     */
    private var ingredients = ArrayList<String>()
    private var directions = ArrayList<String>()
    /**
     * Index handed to the next new row; it only grows, so a slot freed by a removed row is never
     * reused.
     */
    private var ingredientRowCount: Int = 0
    private var directionRowCount: Int = 0
    /**
     * Set together with photoUri in onActivityResult; uploadRecipe refuses to send without it.
     */
    private var hasPhoto = false
    private var photoUri: Uri? = null
    /**
     * File the camera writes to; onActivityResult reads the capture back from its path.
     */
    private var cameraUri: Uri? = null
    /**
     * True from the start of the image upload until that upload fails or the text upload ends;
     * onBackPressed ignores back presses while it is set.
     */
    private var uploading = false
    private lateinit var photoView: SelectableRoundedImageView
    private lateinit var ingredientsContainer: LinearLayout
    private lateinit var directionsContainer: LinearLayout
    private lateinit var titleEditText: TextInputEditText
    private lateinit var progressLayout: RelativeLayout
    private lateinit var toolbar: Toolbar
    private lateinit var photoPlaceholder: ConstraintLayout
    private lateinit var auth: FirebaseAuth
    /**
     * Replaced by a new Dialog each time showPhotoDialog runs.
     */
    private lateinit var dialog: Dialog

    /**
     * On API 23 and up, the permission is requested with code 1 and the dialog opens later from
     * onRequestPermissionsResult if it is granted; older versions grant it at install, so the
     * dialog opens at once.
     */
    private fun requestStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
            }
            else {
              showPhotoDialog()
            }
        }
        else {
            showPhotoDialog()
        }
    }

    private fun showPhotoDialog(){
        dialog = Dialog(context)
        dialog.window!!.setBackgroundDrawableResource(DrawableRes.dialog_background)
        // Window features must be requested before setContentView adds content, or the window
        // throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(LayoutRes.dialog_photo_source)
        dialog.setCancelable(true)
        val camera = dialog.findViewById(IdRes.camera_button) as TextView
        val gallery = dialog.findViewById(IdRes.gallery_button) as TextView
        // Each button starts its photo source and then dismisses the dialog.
        camera.setOnClickListener { openCamera() ; dialog.cancel() }
        gallery.setOnClickListener { openGallery() ; dialog.cancel() }
        dialog.show()
    }

    /**
     * Example: after three rows (pos 0, 1, 2) are added, removing row 1 sets directions[1] to ""
     * and leaves the size at 3, so rows 0 and 2 still write to slots 0 and 2.
     */
    private fun addDirectionField() {
        val row = inflateDirectionView()
        // Captured so both closures below keep pointing at this row's slot.
        val pos = directionRowCount
        val rowRemove = row.findViewById(IdRes.input_layout) as TextInputLayout
        directions.add("")
        // The end icon acts as a remove button; the row is removed only when another row remains.
        rowRemove.setEndIconOnClickListener {
            if (directionsContainer.childCount > 1) {
                directionsContainer.removeView(row)
                directions.set(pos, "")
            }
            // Once a single row is left, its remove icon is hidden so the list can't become empty.
            if (directionsContainer.childCount == 1) {
                val lastRow = directionsContainer.getChildAt(0)
                val lastRowRemove = lastRow.findViewById(IdRes.input_layout) as TextInputLayout
                lastRowRemove.isEndIconVisible = false
            }
        }
        val editText = row.findViewById(IdRes.input_text) as TextInputEditText
        editText.requestFocus()
        // Text reaches the list only on focus loss; View.findViewById matches the view itself
        // first, so ed is this same field.
        editText.setOnFocusChangeListener { view, focused ->
            if (!focused) {
                val ed = view.findViewById(IdRes.input_text) as TextInputEditText
                directions.set(pos, ed.text.toString())
            }
        }
        directionsContainer.addView(row)
        // For the first row the container has 1 child, so its icon stays hidden; when the second
        // row is added, the count is 2 and the first row's icon is shown.
        val firstRow = directionsContainer.getChildAt(0)
        val firstRowRemove = firstRow.findViewById(IdRes.input_layout) as TextInputLayout
        firstRowRemove.isEndIconVisible = directionsContainer.childCount != 1
        // Incremented last, so this row used the old value and the next row gets the next slot.
        directionRowCount++
    }

    private fun inflateDirectionView(): View {
        return View.inflate(context, LayoutRes.item_dir_for_send, null)
    }

    /**
     * Mirrors addDirectionField, using the ingredient container, list and counter.
     */
    private fun addIngredientField() {
        val row = inflateIngredientView()
        val pos = ingredientRowCount
        val rowRemove = row.findViewById(IdRes.input_layout) as TextInputLayout
        ingredients.add("")
        rowRemove.setEndIconOnClickListener {
            if (ingredientsContainer.childCount > 1) {
                ingredientsContainer.removeView(row)
                ingredients.set(pos, "")
            }
            if (ingredientsContainer.childCount == 1) {
                val lastRow = ingredientsContainer.getChildAt(0)
                val lastRowRemove = lastRow.findViewById(IdRes.input_layout) as TextInputLayout
                lastRowRemove.isEndIconVisible = false
            }
        }
        val editText = row.findViewById(IdRes.input_text) as TextInputEditText
        editText.requestFocus()
        editText.setOnFocusChangeListener { view, focused ->
            if (!focused) {
                val ed = view.findViewById(IdRes.input_text) as TextInputEditText
                ingredients.set(pos, ed.text.toString())
            }
        }
        ingredientsContainer.addView(row)
        val firstRow = ingredientsContainer.getChildAt(0)
        val firstRowRemove = firstRow.findViewById(IdRes.input_layout) as TextInputLayout
        firstRowRemove.isEndIconVisible = ingredientsContainer.childCount != 1
        ingredientRowCount++
    }

    private fun inflateIngredientView(): View {
        return View.inflate(context, LayoutRes.item_ing_for_send, null)
    }

    /**
     * The containers must be found before the first rows are added, since the add methods use
     * them; the title requests focus last, so it ends up focused rather than the new rows.
     */
    private fun initViews() {
        progressLayout = findViewById(IdRes.progress_layout)
        progressLayout.visibility = View.INVISIBLE
        ingredients.clear()
        directions.clear()
        photoPlaceholder = findViewById(IdRes.photo_placeholder)
        photoView = findViewById(IdRes.photo_view)
        photoView.setOnClickListener { requestStoragePermission() }
        ingredientsContainer = findViewById(IdRes.ingredients_container)
        directionsContainer = findViewById(IdRes.directions_container)
        addIngredientField()
        addDirectionField()
        titleEditText = findViewById(IdRes.recipe_title)
        titleEditText.requestFocus()
    }

    /**
     * Example: title "Ribs", ingredients ["salt", "", "pork"], directions ["", "Bake"] gives Ribs,
     * the ingredients header, a blank line, salt, pork, a blank line, the directions header, a
     * blank line, "1. Bake", a blank line, then the user's display name and uid, each line ending
     * in \r\n.
     */
    private fun buildRecipeText(): String {
        var recipeText = titleEditText.text.toString() + "\r\n" + getText(StringRes.ingredients_header) + "\r\n" + "\r\n"
        for (i in 0 until ingredients.size) {
            if(ingredients.get(i).length > 0){
                recipeText += ingredients.get(i) + "\r\n"
            }
        }
        recipeText += "\r\n" + getText(StringRes.directions_header) + "\r\n" + "\r\n"
        // Numbering counts only non-empty directions, so gaps from removed rows don't skip
        // numbers.
        var count = 1
        for (i in 0 until directions.size) {
            if(directions.get(i).length > 0){
                recipeText += count.toString()+". "+ directions.get(i) + "\r\n"
                count++
            }
        }
        // A signed-in user is required here; user!! throws otherwise.
        val user = FirebaseAuth.getInstance().currentUser
        recipeText+= "\r\n"+user!!.displayName + "\r\n" + user.uid+"\r\n"
        return recipeText
    }

    /**
     * When no provider answers the query (the resolver returns null, as for a file URI), the URI's
     * own path is used.
     */
    private fun getPathFromUri(uri: Uri): String? {
        val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
        val filePath: String?
        if (cursor == null) {
            filePath = uri.path
        } else {
            cursor.moveToFirst()
            val idx: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            filePath = if (idx != -1) cursor.getString(idx) else null
            // Only the first row of the cursor is read, and only its DATA column, which holds a
            // file path for media-store images; a provider without it gives no path.
            cursor.close()
        }
        return filePath
    }

    /**
     * Checks run in order: a non-empty title, an active connection, a chosen photo, then an opened
     * stream. The first check that fails shows its snackbar and nothing is uploaded.
     */
    private fun uploadRecipe(){
        // Moving the focus lets the row being edited store its text before the recipe is built
        titleEditText.requestFocus()
        titleEditText.clearFocus()
        titleEditText.requestFocus()
        if(titleEditText.text!!.length > 0){
            // The text is built before any upload starts, so edits made during the upload are not
            // sent.
            val recipeText = buildRecipeText()
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                // The bucket comes from the database_name string resource; images go under
                // NewRecipes/Image/<uid>/<title>.jpg.
                val imageFolder = FirebaseStorage.getInstance().getReferenceFromUrl(getText(StringRes.database_name).toString()).child("NewRecipes/Image")
                // Object names come from the sender's uid and the title ("/" made "_"), so recipes
                // of two users with the same title never share a path.
                val imageFile = imageFolder.child(auth.currentUser!!.uid).child(titleEditText.text.toString().replace("/", "_") + ".jpg")
                // A uri without a file path is read through the content resolver.
                var stream: InputStream? = null
                if(hasPhoto) {
                    // On API 23 and up the stream is opened only with permission; without it the
                    // stream stays null and the photo_required message appears.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            val path = getPathFromUri(photoUri!!)
                            try {
                                // A FileNotFoundException is an IOException, so a missing file
                                // leaves the stream null as well.
                                stream = if (path != null) FileInputStream(File(path)) else contentResolver.openInputStream(photoUri!!)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    else {
                        val path = getPathFromUri(photoUri!!)
                        try {
                            stream = if (path != null) FileInputStream(File(path)) else contentResolver.openInputStream(photoUri!!)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    if(stream != null) {
                        // The progress overlay and the uploading flag are set before the upload
                        // starts, which blocks back navigation right away.
                        progressLayout.visibility = View.VISIBLE
                        uploading = true
                        val uploadTask = imageFile.putStream(stream)
                        // This metadata is used only for the text upload further down.
                        val metadata = StorageMetadata.Builder().apply { setContentType("application/octet-stream") }.build()
                        uploadTask.addOnFailureListener {
                            showSnackbar(getText(StringRes.upload_failed) as String)
                            progressLayout.visibility = View.INVISIBLE
                            uploading = false
                        }.addOnSuccessListener { _: UploadTask.TaskSnapshot? ->
                            val textFolder = FirebaseStorage.getInstance().getReferenceFromUrl(getText(StringRes.database_name).toString()).child("NewRecipes/Text").child(auth.currentUser!!.uid)
                            // The text object mirrors the image path, at
                            // NewRecipes/Text/<uid>/<title>.txt.
                            val filename = titleEditText.text.toString().replace("/", "_") + ".txt"
                            val textFile = textFolder.child(filename)
                            try {
                                // The text is written to an app-private file of the same name and
                                // read back as a stream for upload; the file is deleted only after
                                // the text upload succeeds.
                                val outputStreamWriter = OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE))
                                outputStreamWriter.write(recipeText)
                                outputStreamWriter.close()
                            } catch (e: Throwable) {
                                showSnackbar("Exception: $e")
                            }
                            var inputStream: FileInputStream? = null
                            try {
                                inputStream = openFileInput(filename)
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            }
                            val textUploadTask = textFile.putStream(inputStream!!, metadata)
                            textUploadTask.addOnFailureListener {
                                showSnackbar(getText(StringRes.upload_failed) as String)
                                progressLayout.visibility = View.INVISIBLE
                                uploading = false
                            }.addOnSuccessListener {
                                showSnackbar(getText(StringRes.recipe_sent) as String)
                                progressLayout.visibility = View.INVISIBLE
                                uploading = false
                                deleteFile(filename)
                            }
                            // Runs right after the text upload is started, without waiting for it,
                            // and stores the user's profile photo URL, or an empty string, under
                            // Users/<uid>/photoUrl in the Realtime Database.
                            val user = FirebaseAuth.getInstance().currentUser
                            val photoUrlRef = FirebaseDatabase.getInstance().reference.child("Users").child(user!!.uid).child("photoUrl")
                            photoUrlRef.setValue(user.photoUrl?.toString() ?: "")
                        }
                    }else
                        showSnackbar(getText(StringRes.photo_required) as String)
                }else
                    showSnackbar(getText(StringRes.photo_required) as String)
            }else
                showSnackbar(getText(StringRes.no_connection) as String)
        }else
            showSnackbar(getText(StringRes.title_required) as String)
    }

    /**
     * The first decode reads only the dimensions into bounds; the second decodes the full image,
     * which is then rotated about its centre. Example: a 4000x3000 photo tagged
     * ORIENTATION_ROTATE_90 comes out 3000x4000, because createBitmap sizes the result to the
     * rotated rectangle.
     */
    private fun decodeRotatedBitmap(filePath: String?): Bitmap {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, bounds)
        val opts = BitmapFactory.Options()
        var bm = BitmapFactory.decodeFile(filePath, opts)
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(filePath!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Unreadable EXIF data or a missing orientation tag counts as no rotation.
        val orientString: String = exif?.getAttribute(ExifInterface.TAG_ORIENTATION) ?: "0"
        val orientation = orientString.toInt()

        var rotationAngle = 0
        // Any other orientation value, flips included, leaves the angle at 0.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270

        val matrix = Matrix()
        matrix.setRotate(rotationAngle.toFloat(), bm.width.toFloat() / 2, bm.height.toFloat() / 2)
        bm = Bitmap.createBitmap(bm, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true)
        return bm
    }

    /**
     * Short snackbar anchored to root_layout; used for every success and error message on this
     * screen.
     */
    private fun showSnackbar(message: String){
        val snackbar = Snackbar.make(findViewById(IdRes.root_layout),message, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    /**
     * The camera writes through a FileProvider content URI whose authority (package name plus
     * ".provider") must match a provider declared for the app. If no camera app can handle the
     * intent, nothing starts and cameraUri keeps its earlier value.
     */
    private fun openCamera() {
        val photoTake = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            val file = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
            if (photoTake.resolveActivity(packageManager) != null) {
                photoTake.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, "${context.packageName}.provider", file)
                )
                // The camera result is read back from this file, not from the returned intent, so
                // the URI has to be kept before launching; the chosen photo stays until it succeeds.
                cameraUri = Uri.fromFile(file)
                startActivityForResult(photoTake, 0)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    private fun openGallery() {
        val pickPhoto = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        // Request code 1 selects the gallery branch of onActivityResult; permission requests also
        // use 1, but they return through a separate callback.
        startActivityForResult(pickPhoto, 1)
    }

    /**
     * A cancelled result changes nothing, so any earlier photo is kept.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                hasPhoto = true
                // A gallery pick is used as returned; the path or stream is resolved later in
                // uploadRecipe.
                photoUri = imageReturnedIntent!!.data
                photoPlaceholder.visibility = View.INVISIBLE
                Glide.with(this).load(photoUri).apply(RequestOptions().dontAnimate().skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)).into(photoView)
            }
        }
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                try {
                    // The capture is decoded with its EXIF rotation applied and written as a
                    // quality-100 JPEG to a new cache file, whose file URI becomes photoUri.
                    val bitmap = decodeRotatedBitmap(cameraUri!!.path)
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    val buffer = baos.toByteArray()
                    val outputLoc = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
                    outputLoc.createNewFile()
                    val fos = FileOutputStream(outputLoc)
                    fos.write(buffer)
                    fos.close()
                    photoPlaceholder.visibility = View.INVISIBLE
                    hasPhoto = true
                    photoUri = Uri.fromFile(outputLoc)
                    Glide.with(this).load(photoUri).apply(RequestOptions().dontAnimate().centerCrop().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)).into(photoView)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }


    /**
     * Back presses, including the toolbar's up arrow, are ignored while an upload is running.
     */
    override fun onBackPressed() {
        if(!uploading)
            super.onBackPressed()
    }

    /**
     * Public and taking one View, which is the form an android:onClick handler in a layout needs.
     */
    fun onClickAddDir(view: View) {
        addDirectionField()
    }

    fun onClickAddIng(view: View) {
        addIngredientField()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keyboard stays hidden on entry, even though initViews gives the title focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The layout must be set before any findViewById below, including those in initViews.
        setContentView(LayoutRes.activity_send_recipe)

        context = this
        toolbar = findViewById(IdRes.toolbar)
        toolbar.setTitleTextColor(ContextCompat.getColor(context, ColorRes.toolbar_text) )
        toolbar.setTitleTextAppearance(this, StyleRes.toolbar_title)
        toolbar.setTitle(StringRes.send_recipe_title)
        var upArrow = ResourcesCompat.getDrawable(resources, DrawableRes.up_arrow, null)
        upArrow = DrawableCompat.wrap(upArrow!!)
        DrawableCompat.setTint(upArrow, ContextCompat.getColor(context, ColorRes.toolbar_text))
        toolbar.navigationIcon = upArrow
        setSupportActionBar(toolbar)
        // The up arrow goes through onBackPressed, so it is blocked during an upload too.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        auth = FirebaseAuth.getInstance()

        initViews()
    }

    /**
     * The first menu item gets a styled title and starts uploadRecipe when tapped. The listener
     * returns false, so normal menu handling still runs afterwards.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(ResMenus.send_recipe, menu)
        val item = menu.getItem(0)
        val s = SpannableString(this.getString(StringRes.send_menu_title))
        s.setSpan(TextAppearanceSpan(this, StyleRes.menu_item_text), 0, s.length, 0)
        item.title = s
        item.setOnMenuItemClickListener { uploadRecipe(); false
        }
        return true
    }

    /**
     * Code 1 matches requestStoragePermission; on a grant the photo dialog opens, and a denial
     * does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == 1){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPhotoDialog()
            }
        }
    }
}
