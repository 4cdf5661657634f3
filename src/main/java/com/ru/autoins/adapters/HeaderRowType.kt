/*
 * Header row of the list: binding casts the holder to HeaderViewHolder and shows the stored text,
 * which may be null.
 */
package com.ru.autoins.adapters

import androidx.recyclerview.widget.RecyclerView

data class HeaderRowType(val text: String? = null) : RowType {

    override fun getItemViewType() = RowType.HEADER_ROW_TYPE

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val headerViewHolder = viewHolder as HeaderViewHolder
        headerViewHolder.header.text = text
    }
}
