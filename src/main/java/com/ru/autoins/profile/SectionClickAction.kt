/*
 * Handles a section header click: it rotates the arrow, changes the block's visibility and
 * refreshes the fragment when the block ends up shown.
 */
package com.ru.autoins.profile

import android.view.View
import androidx.core.view.isVisible
import com.ru.autoins.utility.inverseGoneVisibility

class SectionClickAction(
    private val fragment: AccidentDetailsFragment,
    private val arrow: View,
    private val block: View
) : (View) -> Unit {
    override fun invoke(view: View) = run {
        // animateRotate is resolved with the fragment in scope.
        with(fragment) { arrow.animateRotate() }
        block.inverseGoneVisibility()
        // The check comes after the visibility change, so a refresh happens only on showing the
        // block.
        if (block.isVisible) {
            fragment.refresh()
        }
    }

}
