// Stand-in (stubs/libs) for the RichPath library, which no registry here serves: one named path of
// a vector drawable, drawn by RichPathView in its fill colour; setting the colour redraws the view.
package com.richpath

import android.graphics.Path
import android.view.View

/**
 * Holds a Path, whereas the library's RichPath is itself a Path.
 */
class RichPath(val name: String?, val path: Path) {

    /** The view that draws this path; set by RichPathView. */
    internal var view: View? = null

    var fillColor: Int = 0
        set(value) {
            field = value
            view?.invalidate()
        }

    interface OnPathClickListener {
        fun onClick(richPath: RichPath)
    }
}
