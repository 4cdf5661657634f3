/*
 * Holds the header TextView, found by id once at creation, so each bind only sets text.
 */
package com.ru.autoins.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val header: TextView = itemView.findViewById(R.id.policesHeader)
}
