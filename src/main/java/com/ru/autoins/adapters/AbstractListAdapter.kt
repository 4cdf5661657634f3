/*
 * Base RecyclerView adapter that owns the backing list mData. Each single-item method changes the
 * list first and then sends the matching fine-grained notification, so RecyclerView can animate
 * just that change. setData swaps in a new list and refreshes everything. Subclasses supply holder
 * creation and binding.
 */
package com.ru.autoins.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class AbstractListAdapter<V, K: RecyclerView.ViewHolder>
    : RecyclerView.Adapter<K>() {

    /**
     * Protected so subclasses can index it when creating and binding holders.
     */
    protected var mData: ArrayList<V> = arrayListOf()

    override fun getItemCount(): Int = mData.size

    fun addEntity(location: Int, entity: V) {
        mData.add(location, entity)
        notifyItemInserted(location)
    }

    fun addEntity(entity: V) {
        mData.add(entity)
        // After the append, lastIndex is the new item's position, for example 3 for a list that
        // now holds 4 items.
        notifyItemInserted(mData.lastIndex)
    }

    fun deleteEntity(location: Int) {
        mData.removeAt(location)
        notifyItemRemoved(location)
    }

    /**
     * An out-of-range index throws inside the list operation before any notification is sent.
     */
    fun moveEntity(from: Int, to: Int) {
        move(mData, from, to)
        notifyItemMoved(from, to)
    }

    open fun replaceEntity(location: Int, entity: V) {
        mData[location] = entity
        notifyItemChanged(location)
    }

    abstract override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): K

    fun move(collection: ArrayList<V>, from: Int, to: Int) {
        // For [A,B,C] with from=0 and to=2, removeAt leaves [B,C] and add at 2 gives [B,C,A],
        // which matches notifyItemMoved(0, 2).
        collection.add(to, collection.removeAt(from))
    }

    fun setData(data: List<V>) {
        // The list is copied, so later changes to the caller's list do not reach the adapter
        // unless setData is called again.
        mData = ArrayList(data)
        notifyDataSetChanged()
    }

    fun setData(vararg elements: V) = setData(elements.toList())

    abstract override fun onBindViewHolder(viewHolder: K, position: Int)

    private fun getLocation(collection: ArrayList<V>, entity: V): Int?
            = collection.mapIndexed { i, e -> if (entity === e) i else null }.firstOrNull()
}
