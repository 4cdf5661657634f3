/*
 * Spinner adapter whose rows are the prompt at position 0, then the given objects, then lastTitle
 * at the end when it is non-null. Position 0 uses its own layout and is disabled, so it cannot be
 * chosen. clear and addAll work only between the prompt and the trailing entry, so both stay in
 * place.
 */
package com.ru.autoins.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.ru.autoins.R

class BaseSpinnerAdapter(context: Context,
                         private val prompt: String,
                         objects: List<String>,
                         private val lastTitle: String? = null,
                         private val titleResource: Int = R.layout.base_spinner_dropdown_title_item,
                         private val listResource: Int = R.layout.base_spinner_dropdown_item)
    : ArrayAdapter<String>(context, listResource,
    listOf(prompt) + objects + if(lastTitle != null) listOf(lastTitle)
    else emptyList<String>()) {

    /**
     * Every layout used here must contain a TextView with id title, because the text is set
     * through that id.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            (convertView ?: LayoutInflater.from(context)
                    .inflate(if(position == 0) titleResource else listResource,
                            parent, false)).apply {
                (findViewById<View>(R.id.title) as TextView)
                        .text = getItem(position)
            }

    /**
     * Items are collected first and then removed by value, because removing by index would shift
     * the positions still to be visited. For [prompt, A, B, last], count is 4, so the range is 1
     * until 3 and removes A and B.
     */
    override fun clear() {
        (1 until (if (lastTitle != null) count - 1 else count))
                .map { getItem(it) }
                .forEach (::remove)
    }

    /**
     * New items are inserted before lastTitle when it exists. For [prompt, A, last], count is 3,
     * so the insert goes at 2.
     */
    override fun addAll(collection: MutableCollection<out String>) {
        collection.forEach {
            super.insert(it, if (lastTitle != null) count - 1 else count) }
    }

    override fun addAll(vararg items: String?) {
        items.forEach {
            super.insert(it, if (lastTitle != null) count - 1 else count) }
    }

    /**
     * The prompt row cannot be selected, but every other row can.
     */
    override fun isEnabled(position: Int): Boolean = position != 0
}
