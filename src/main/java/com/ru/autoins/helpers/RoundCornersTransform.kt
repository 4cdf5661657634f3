/*
 * A Picasso transformation that returns a copy of the image with rounded corners of the given
 * radius in pixels. The source is painted through a clamped BitmapShader into a same-size
 * ARGB_8888 bitmap, so pixels outside the rounded rectangle stay transparent.
 */
package com.ru.autoins.helpers

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundCornersTransform(private val radius: Float) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        canvas.drawRoundRect(RectF(0.0f, 0.0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)

        // Picasso expects the source to be recycled whenever a different bitmap is returned.
        if (source != output) {
            source.recycle()
        }
        return output
    }

    /**
     * The radius is part of the cache key, so different radii don't share a cached result.
     */
    override fun key(): String {
        return "rounded-$radius"
    }
}
