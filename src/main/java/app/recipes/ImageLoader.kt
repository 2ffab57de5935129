/*
 * Builds the URL of a recipe picture from a recipe number and hands it to Glide, which loads it
 * into an ImageView with a placeholder, center cropping, full disk caching and a fixed decode
 * size. Every loader pads the number with padNumber first, so the file name has the form
 * imgNNNNNN.webp after the prefix formed by the url_prefix and first_id_url string resources.
 * loadImage picks 512 or 256 pixels from the isTablet boolean resource, while loadLargeImage and
 * loadSmallImage fix the size at 512 and 256.
 */
package app.recipes

import android.content.Context
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class ImageLoader {

    // Left-pads the number with zeros to six characters
    fun padNumber(value: String): String {
        // Each of the five checks adds one zero only while the text is shorter than six, so "42"
        // becomes "000042" after four passes, and a value already six or more characters long,
        // such as "1234567", comes back unchanged.
        var number = value
        if(number.length < 6) {
            number = "0" + number
        }
        if(number.length < 6) {
            number = "0" + number
        }
        if(number.length < 6) {
            number = "0" + number
        }
        if(number.length < 6) {
            number = "0" + number
        }
        if(number.length < 6) {
            number = "0" + number
        }
        return number
    }

    fun loadImage(num: String, image: ImageView, context: Context) {
        val  number = padNumber(num)
        // Only the decode size depends on this resource: tablets get the same URL as phones but at
        // 512 by 512 instead of 256 by 256.
        val tablet = context.resources.getBoolean(R.bool.isTablet)
        if(tablet) {
            val imageUrl = context.getText(R.string.url_prefix).toString() + context.getText(R.string.first_id_url).toString() + "images/img" + number + ".webp"
            // The placeholder drawable shows until the download finishes, and
            // DiskCacheStrategy.ALL keeps both the downloaded file and the resized result, so
            // later calls with the same URL and size can skip the network.
            Glide.with(context)
                .load(imageUrl)
                .apply(
                    RequestOptions().placeholder(ContextCompat.getDrawable(context, R.drawable.porksign))
                        .centerCrop()
                        .diskCacheStrategy(
                        DiskCacheStrategy.ALL
                    )
                        .override(512, 512)
                )
                .into(image)
        } else {
            val imageUrl = context.getText(R.string.url_prefix).toString() + context.getText(R.string.first_id_url).toString() + "images/img" + number + ".webp"
            Glide.with(context)
                .load(imageUrl)
                .apply(
                    RequestOptions().placeholder(ContextCompat.getDrawable(context, R.drawable.porksign))
                        .centerCrop()
                        .diskCacheStrategy(
                        DiskCacheStrategy.ALL
                    )
                        .override(256, 256)
                )
                .into(image)
        }
    }

    fun loadLargeImage(num: String, image: ImageView, context: Context) {
        val  number = padNumber(num)
        val imageUrl = context.getText(R.string.url_prefix).toString() + context.getText(R.string.first_id_url).toString() + "images/img" + number + ".webp"
        Glide.with(context)
            .load(imageUrl)
            .apply(
                RequestOptions().placeholder(ContextCompat.getDrawable(context, R.drawable.porksign))
                    .centerCrop()
                    .diskCacheStrategy(
                    DiskCacheStrategy.ALL
                )
                    .override(512, 512)
            )
            .into(image)
    }

    fun loadSmallImage(num: String, image: ImageView, context: Context) {
        val  number = padNumber(num)
        val imageUrl = context.getText(R.string.url_prefix).toString() + context.getText(R.string.first_id_url).toString() + "images/img" + number + ".webp"
        Glide.with(context)
            .load(imageUrl)
            .apply(
                RequestOptions().placeholder(ContextCompat.getDrawable(context, R.drawable.porksign))
                    .centerCrop()
                    .diskCacheStrategy(
                    DiskCacheStrategy.ALL
                )
                    .override(256, 256)
            )
            .into(image)
    }
}
