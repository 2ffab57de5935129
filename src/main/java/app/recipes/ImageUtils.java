/*
 * Reads an image file's EXIF orientation tag as a rotation angle, and turns a file or content Uri
 * into a File. For a file Uri, getFileFromUri uses the path directly. For a content Uri, it
 * queries the ContentResolver, and when the query is rejected it falls back to copyUriToTempFile.
 * That method streams the content into a new cache file created by createTempImagePath and closes
 * every handle through closeQuietly. Both public methods report failures as 0 or null, not as
 * exceptions.
 */
package app.recipes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helps to obtain image orientation from file
 */
public abstract class ImageUtils {

  /**
   * Helps to obtain rotation of a phote performed via phone
   *
   * @return Amount of rotation of photo (in degrees)
   */
  public static int getExifRotation(File file) {
    if (file == null) {
      return 0;
    }

    try {
      ExifInterface exif = new ExifInterface(file.getAbsolutePath());

      // A missing tag yields ORIENTATION_UNDEFINED and so 0. Flip and transpose values also reach
      // the default branch, so only the three plain rotations give a nonzero angle.
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_UNDEFINED);

      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * Resolves the file behind a uri. When the provider rejects the query, the content
   * is copied into a temporary file; when access is denied, null is returned.
   *
   * @param context         App's context
   * @param contentResolver Supplied ContentResolver
   * @param uri             Uri of file whose object we have to obtain
   * @return File object
   */
  public static File getFileFromUri(Context context, ContentResolver contentResolver, Uri uri) {

    File file = null;

    if (uri == null) {
      return null;
    }

    // The File is built from the path without checking that it exists. Any scheme other than file
    // or content leaves file null.
    if ("file".equals(uri.getScheme())) {
      file = new File(uri.getPath());
    } else if ("content".equals(uri.getScheme())) {
      String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};

      Cursor cursor = null;
      try {
        // A provider that rejects the requested columns may throw IllegalArgumentException here,
        // which routes control to the copy fallback.
        cursor = contentResolver.query(uri, filePathColumn, null, null, null);

        // A null or empty cursor leaves file null, because the copy fallback runs only on the
        // exception path.
        if (cursor != null && cursor.moveToFirst()) {
          int columnIndex;

          // For this prefix the display-name column is used, so the File holds that bare name with
          // no directory part.
          if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
            columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
          } else {
            columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
          }

          // getColumnIndex returns -1 for a column the cursor lacks. A null or empty value also
          // leaves file null.
          if (columnIndex != -1) {
            String picturePath = cursor.getString(columnIndex);
            if (!TextUtils.isEmpty(picturePath)) {
              file = new File(picturePath);
            }
          }
        }
      } catch (IllegalArgumentException cause) {
        file = copyUriToTempFile(context, contentResolver, uri);
      } catch (SecurityException cause) {
        // The finally block still closes the cursor on this early return.
        return null;
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return file;
  }

  private static File copyUriToTempFile(Context context, ContentResolver contentResolver, Uri uri) {
    ParcelFileDescriptor parcelFileDescriptor = null;
    InputStream input = null;
    OutputStream output = null;
    File result = null;

    if (uri == null) {
      return null;
    }

    try {
      parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

      input = new FileInputStream(fileDescriptor);

      String tempFilePath = createTempImagePath(context);
      output = new FileOutputStream(tempFilePath);

      // The buffer is 4 KiB, and each pass writes only the number of bytes read, so a short final
      // read copies no stale bytes.
      byte[] buffer = new byte[4 * 1024];
      int read;

      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }

      // result is set only after the loop finishes, so an IOException while opening the
      // descriptor, creating the temp file or copying returns null.
      result = new File(tempFilePath);
    } catch (IOException ignore) {
    } finally {
      // Each close is attempted even if an earlier one fails, because closeQuietly swallows any
      // Throwable.
      closeQuietly(input);
      closeQuietly(output);
      closeQuietly(parcelFileDescriptor);
    }

    return result;
  }

  private static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }

    try {
      closeable.close();
    } catch (Throwable ignored) {
    }
  }

  private static String createTempImagePath(Context context) throws IOException {
    // The suffix has no leading dot, so names begin with image and end in tmp. Each call creates a
    // new empty file, and an IOException here propagates to the caller's catch.
    File imageFile = File.createTempFile("image", "tmp", context.getCacheDir());
    return imageFile.getAbsolutePath();
  }
}
