/*
 * Asks whether to photograph one car detail, picked from the given detail indexes. Each index
 * appears as its 1-based number and its name from the car_details string array. One index gives a
 * plain item; several give a single-choice list. Taps on the list update selectedIndex, and the
 * positive button hands it to onPositiveClick.
 */
package com.ru.autoins.car_details

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ru.autoins.R

internal class TakeDetailPhotoFragment : DialogFragment(), DialogInterface.OnClickListener {
    private lateinit var indexes: List<Int>
    /**
     * Holds a detail index, not a list position.
     */
    private var selectedIndex = 0
    internal lateinit var onPositiveClick: (Int) -> Unit

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog that the system made anew (the phone turned) takes its details and choice back.
        if (savedInstanceState != null) {
            // Restores the indexes and choice saved by onSaveInstanceState; the callback is not
            // restored.
            indexes = savedInstanceState.getIntegerArrayList("indexes")!!
            selectedIndex = savedInstanceState.getInt("selectedIndex")
        }

        val carDetails = resources.getStringArray(R.array.car_details).toList()
        // For indexes [30, 31] this gives "31 — " and "32 — " followed by the detail names.
        val items = indexes.map { "${it + 1} — ${carDetails[it]}" }.toTypedArray()

        val layout =
            if (indexes.size == 1) {
                android.R.layout.select_dialog_item

            } else {
                android.R.layout.select_dialog_singlechoice
            }

        // The first row starts checked, and the dialog's listener is null because row taps are
        // handled on the list view below.
        val dialog = AlertDialog.Builder(activity!!)
            .setPositiveButton("Сфотографировать", this)
            .setNegativeButton("Отмена", this)
            .setSingleChoiceItems(ArrayAdapter(activity!!, layout, items), 0, null)
            .create()

        // Turns a row position into a detail index, so row 1 of [30, 31] gives 31.
        dialog.listView.setOnItemClickListener { _, _, position, _ ->
            selectedIndex = indexes[position]
        }

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList("indexes", ArrayList(indexes))
        outState.putInt("selectedIndex", selectedIndex)
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Every button except Cancel runs the callback.
        if (which != DialogInterface.BUTTON_NEGATIVE) {
            onPositiveClick(selectedIndex)
        }
    }

    companion object {
        fun newInstance(
            indexes: List<Int>,
            onPositiveClickCallback: (Int) -> Unit
        ) = TakeDetailPhotoFragment().apply {
            arguments = Bundle()
            this.indexes = indexes
            this.onPositiveClick = onPositiveClickCallback
            // Matches the first row being checked; an empty list throws here.
            selectedIndex = indexes.first()
        }
    }
}
