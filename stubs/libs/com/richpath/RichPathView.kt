// Stand-in (stubs/libs) for the RichPath library, which no registry here serves: a View that draws
// the named paths of the vector drawable given by app:vector, scaled to fit with its aspect ratio
// kept, finds them by name and tells a listener which path a tap landed on.
package com.richpath

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.util.AttributeSet
import android.util.Xml
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.PathParser
import org.xmlpull.v1.XmlPullParser

class RichPathView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paths = mutableListOf<RichPath>()
    private var viewportWidth = 0f
    private var viewportHeight = 0f
    /**
     * Only fills are drawn: stroke colour and width in the vector are ignored here, while the
     * library draws strokes too.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val toView = Matrix()
    private var listener: RichPath.OnPathClickListener? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RichPathView)
        val vector = a.getResourceId(R.styleable.RichPathView_vector, 0)
        a.recycle()
        if (vector != 0) load(vector)
    }

    fun findRichPathByName(name: String): RichPath? = paths.firstOrNull { it.name == name }

    fun setOnPathClickListener(listener: RichPath.OnPathClickListener) {
        this.listener = listener
    }

    /** Reads the compiled vector XML: its viewport and each `path` (groups' transforms ignored). */
    private fun load(id: Int) {
        val parser = resources.getXml(id)
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "vector" -> {
                        // obtainAttributes wants its attribute ids in ascending order
                        val ids = intArrayOf(android.R.attr.viewportWidth, android.R.attr.viewportHeight).sortedArray()
                        val a = resources.obtainAttributes(Xml.asAttributeSet(parser), ids)
                        viewportWidth = a.getFloat(ids.indexOf(android.R.attr.viewportWidth), 0f)
                        viewportHeight = a.getFloat(ids.indexOf(android.R.attr.viewportHeight), 0f)
                        a.recycle()
                    }
                    "path" -> {
                        val ids = intArrayOf(android.R.attr.name, android.R.attr.fillColor, android.R.attr.pathData).sortedArray()
                        val a = resources.obtainAttributes(Xml.asAttributeSet(parser), ids)
                        val data = a.getString(ids.indexOf(android.R.attr.pathData))
                        if (data != null) {
                            val path = RichPath(a.getString(ids.indexOf(android.R.attr.name)), PathParser.createPathFromPathData(data))
                            path.fillColor = a.getColor(ids.indexOf(android.R.attr.fillColor), 0)
                            path.view = this
                            paths += path
                        }
                        a.recycle()
                    }
                }
            }
        } finally {
            parser.close()
        }
        invalidate()
    }

    /** Viewport to view coordinates: scaled to fit inside the padding, aspect ratio kept, centred. */
    private fun updateMatrix() {
        toView.reset()
        if (viewportWidth <= 0f || viewportHeight <= 0f) return
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val scale = minOf(w / viewportWidth, h / viewportHeight)
        toView.setScale(scale, scale)
        toView.postTranslate(paddingLeft + (w - viewportWidth * scale) / 2, paddingTop + (h - viewportHeight * scale) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        updateMatrix()
        canvas.save()
        canvas.concat(toView)
        for (path in paths) {
            paint.color = path.fillColor
            canvas.drawPath(path.path, paint)
        }
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                performClick()
                pathAt(event.x, event.y)?.let { listener?.onClick(it) }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /** The topmost path under the point; `text_*` paths only when no other path is there. */
    private fun pathAt(x: Float, y: Float): RichPath? {
        updateMatrix()
        val hits = paths.reversed().filter { contains(it, x.toInt(), y.toInt()) }
        return hits.firstOrNull { it.name?.startsWith("text_") != true } ?: hits.firstOrNull()
    }

    private fun contains(richPath: RichPath, x: Int, y: Int): Boolean {
        val path = Path()
        richPath.path.transform(toView, path)
        val region = Region()
        region.setPath(path, Region(0, 0, width, height))
        return region.contains(x, y)
    }
}
