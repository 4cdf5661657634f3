// Stand-in (stubs/libs) for the OmegaCenterIconButton library, which no registry here serves: an
// AppCompatButton whose start icon (android:drawableStart/Left) is drawn centred together with
// its text rather than at the button's edge.
package com.omega_r.libs

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton

class OmegaCenterIconButton : AppCompatButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        // With an icon the text starts right after it, and onDraw shifts both to the middle.
        if (compoundDrawables[0] != null) gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    override fun onDraw(canvas: Canvas) {
        val icon = compoundDrawables[0]
        val textLayout = layout
        if (icon == null || textLayout == null) return super.onDraw(canvas)
        val textWidth = (0 until textLayout.lineCount).maxOfOrNull { textLayout.getLineWidth(it) } ?: 0f
        val contentWidth = icon.bounds.width() + compoundDrawablePadding + textWidth
        val shift = maxOf(0f, (width - paddingLeft - paddingRight - contentWidth) / 2)
        canvas.save()
        canvas.translate(shift, 0f)
        super.onDraw(canvas)
        canvas.restore()
    }
}
