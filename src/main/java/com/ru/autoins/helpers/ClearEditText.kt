/*
 * Extension functions that tie an EditText's text to a clear control: either a clear icon drawn as
 * the right compound drawable, or a separate Button or ImageButton. A TextWatcher re-evaluates the
 * control after each edit. Tapping the control empties the field, runs the caller's callback and
 * gives focus back to the field.
 */
package com.ru.autoins.helpers

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

/**
 * compoundDrawables is ordered left, top, right, bottom, so index 2 is the right one.
 */
private const val COMPOUND_DRAWABLE_RIGHT_INDEX = 2

// Consumes touches on the right drawable area and reports a click on release
private fun EditText.onRightDrawableClicked(onClicked: (view: EditText) -> Unit) {
    this.setOnTouchListener { v, event ->
        var hasConsumed = false
        if (v is EditText) {
            // totalPaddingRight covers the right padding plus the drawable and its padding. For
            // example, a width of 500 and a totalPaddingRight of 80 make x ≥ 420 the hit area.
            if (event.x >= v.width - v.totalPaddingRight) {
                if (event.action == MotionEvent.ACTION_UP) {
                    onClicked(this)
                }
                // Consuming the down event as well is what lets the listener receive the matching
                // up event. Touches left of the strip return false and reach normal EditText
                // handling.
                hasConsumed = true
            }
        }
        hasConsumed
    }
}

fun EditText.makeClearableEditText(onIsNotEmpty: (() -> Unit)?, onClear: (() -> Unit)?, clearDrawable: Drawable) {
    fun EditText.updateRightDrawable() {
        val clearIcon =
            if (text.isNotEmpty()) clearDrawable else null
        // setCompoundDrawables uses the drawable's existing bounds, and it also removes any left,
        // top or bottom drawable.
        setCompoundDrawables(null, null, clearIcon, null)
    }

    updateRightDrawable()

    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val isNotEmpty = s?.isNotEmpty()
            isNotEmpty!!.apply {
                // Fires after every edit that leaves text in the field, not only when the text
                // goes from empty to non-empty.
                if (this) {
                    onIsNotEmpty?.invoke()
                }
            }
            updateRightDrawable()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

    onRightDrawableClicked {
        it.text.clear()
        it.setCompoundDrawables(null, null, null, null)
        onClear?.invoke()
        it.requestFocus()
    }
}

fun EditText.makeClearableEditText(onIsNotEmpty: (() -> Unit)?, onCleared:  (() -> Unit)?) {
    // Uses the right drawable already set on the view, such as one from the layout. With none set,
    // nothing is wired.
    val clearDrawable = compoundDrawables[COMPOUND_DRAWABLE_RIGHT_INDEX]
    if(clearDrawable != null) {
        makeClearableEditText(onIsNotEmpty, onCleared, clearDrawable)
    }
}

fun View.changeStateButton(editText: EditText, limit : Int? = null, onIsNotEmpty: (() -> Unit)?, onClear: (() -> Unit)?) {
    fun View.updateButton() {
        // ImageButton is not a Button subclass, so at most one branch matches. Other View types
        // only get the clear-on-click behavior.
        when(this){
            is Button -> {
                setUpEnabledButton(editText, limit)
            }
            is ImageButton -> {
                setUpVisibilityButton(editText)
            }
        }
    }

    updateButton()

    editText.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val isNotEmpty = s?.isNotEmpty()
            isNotEmpty!!.apply {
                if (this) {
                    onIsNotEmpty?.invoke()
                }
            }
            updateButton()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

    // Clearing the text fires the watcher above, so the button state is refreshed through
    // updateButton.
    setOnClickListener {
        editText.text.clear()
        onClear?.invoke()
        editText.requestFocus()
    }
}

fun Button.setUpEnabledButton(editText: EditText, limit : Int? = null) {
    // With limit null any text enables the button; e.g. limit 10 enables it only at exactly 10
    // characters.
    isEnabled = editText.text.isNotEmpty() && (limit == null || editText.text.length == limit)
}

fun ImageButton.setUpVisibilityButton(editText: EditText) {
    // INVISIBLE keeps the button's layout space, so the surrounding layout does not shift.
    visibility =
        if (editText.text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
}
