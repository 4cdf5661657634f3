/*
 * Contract for list rows: each row reports one of three view-type codes and binds its own holder.
 */
package com.ru.autoins.adapters

import androidx.recyclerview.widget.RecyclerView

interface RowType {

    companion object {
        val BUTTON_ROW_TYPE = 0
        val ITEM_ROW_TYPE = 1
        val HEADER_ROW_TYPE = 2
    }

    fun getItemViewType(): Int

    fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder)
}
