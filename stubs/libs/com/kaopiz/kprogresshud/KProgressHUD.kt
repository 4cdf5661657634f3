// Stand-in (stubs/libs) for the KProgressHUD library, which no registry here serves: a small
// dialog with a spinning indeterminate progress bar on a dark rounded box, shown until dismissed.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Window
import android.widget.FrameLayout
import android.widget.ProgressBar

class KProgressHUD private constructor(private val context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    private var cancellable = true
    private var dialog: Dialog? = null

    /** Only the spinner exists here. */
    fun setStyle(style: Style): KProgressHUD = this

    /**
     * Read only when show builds the dialog, so a change while the HUD is showing waits for the
     * next show; the library applies setCancellable to its dialog at once.
     */
    fun setCancellable(cancellable: Boolean): KProgressHUD = apply { this.cancellable = cancellable }

    fun show(): KProgressHUD = apply {
        if (dialog?.isShowing == true) return@apply
        val density = context.resources.displayMetrics.density
        val padding = (24 * density).toInt()
        val box = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(0xB0, 0, 0, 0))
                cornerRadius = 10 * density
            }
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context).apply { isIndeterminate = true })
        }
        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(box)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(cancellable)
            show()
        }
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }

    companion object {
        @JvmStatic
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }
}
