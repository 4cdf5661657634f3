// Stand-in (stubs/libs) for the PhotoView library, which no registry here serves: an image view
// showing the whole picture fitted to it (the library's pinch and double-tap zoom are left out).
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
