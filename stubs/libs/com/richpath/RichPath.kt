// Stand-in (stubs/libs) for the RichPath library, which no registry here serves: one named path of
// a vector drawable, drawn by RichPathView in its fill colour.
package com.richpath

import android.graphics.Path

class RichPath(val name: String?, val path: Path) {
    var fillColor: Int = 0
}
