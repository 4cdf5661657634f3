/*
 * Loads a picture file into an ImageView through Picasso, cropped to the view's size and shaped
 * with rounded corners or a circle. Each call cancels the view's pending request. The load then
 * starts after 100 ms on a Handler bound to the calling thread's looper.
 */
package com.ru.autoins.utility

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.widget.ImageView
import com.ru.autoins.helpers.CircleTransform
import com.ru.autoins.helpers.RoundCornersTransform
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

fun ImageView.setRoundedImage(context: Context, uri: Uri?, cornerRadius: Float = 0f) {
    // A view with no measured size is left as it is, since resize needs real dimensions.
    if (this.width == 0 && this.height == 0)
        return
    // cornerRadius is in dp; with density 2.0, 8f becomes 16 px.
    val density = this.resources.displayMetrics.density
    Picasso.get().cancelRequest(this)
    Handler().postDelayed({
        try {
            Picasso.get().load(FileUtils.getFile(context, uri))
                .transform(RoundCornersTransform(cornerRadius * density))
                .resize(this.width, this.height)
                .centerCrop()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }, 100)
}

/**
 * As above, a load failure (or a view still unmeasured, which resize refuses) is only logged.
 */
fun ImageView.setCircularImage(context: Context, uri: Uri?) {
    if (uri == null)
        return

    Picasso.get().cancelRequest(this)
    Handler().postDelayed({
        try {
            Picasso.get().load(FileUtils.getFile(context, uri))
                .transform(CircleTransform())
                .resize(this.width, this.height)
                .centerCrop()
                .into(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }, 100)
}
