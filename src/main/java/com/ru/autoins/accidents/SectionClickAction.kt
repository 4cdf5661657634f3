/*
 * Toggles a collapsible section on tap: the fragment rotates the arrow while the block switches
 * between gone and visible.
 */
package com.ru.autoins.accidents

import android.view.View
import com.ru.autoins.utility.inverseGoneVisibility

class SectionClickAction (
    private val fragment: PhotoFragment,
    private val arrow: View,
    private val block: View
) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.animateRotate(arrow)
        block.inverseGoneVisibility()
    }
}
