package com.ru.autoins.utility

import android.view.View

/**
 * Shows a gone view and hides a shown one.
 */
fun View.inverseGoneVisibility() {
    // INVISIBLE counts as shown and becomes GONE.
    visibility = if (visibility == View.GONE) View.VISIBLE else View.GONE
}
