package com.ru.autoins.profile

import android.view.View
import androidx.core.view.isVisible
import com.ru.autoins.utility.inverseGoneVisibility

class SectionClickAction(
    private val fragment: AccidentDetailsFragment,
    private val arrow: View,
    private val grid: View
) : (View) -> Unit {
    override fun invoke(view: View) = run {
        with(fragment) { arrow.animateRotate() }
        grid.inverseGoneVisibility()
        // Checked after the toggle, so the refresh runs only when the section has just been
        // expanded.
        if (grid.isVisible) {
            fragment.refresh()
        }
    }

}
