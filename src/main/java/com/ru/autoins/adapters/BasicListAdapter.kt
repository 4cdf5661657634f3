/*
 * List adapter where each entry carries its own layout and the id of the TextView that shows its
 * title. A holder is inflated from the entry's layout and finds that TextView once. bind fills in
 * the title and remembers the entry and position, which the row's click hands to
 * onItemClickListener.
 */
package com.ru.autoins.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BasicListAdapter(
    private val inflater: LayoutInflater
) : AbstractListAdapter<BasicListAdapter.Entity, BasicListAdapter.ViewHolder>() {

    /**
     * The listener is passed into each holder when it is created, so a listener set later does not
     * reach holders that already exist.
     */
    var onItemClickListener: ((BasicListAdapter.Entity, Int) -> Unit)? = null

    /**
     * The view type is used as an index into mData, so this relies on getItemViewType returning
     * the position.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) =
        ViewHolder(inflater.inflate(mData[viewType].layoutId, viewGroup, false),
            mData[viewType].titleViewId, onItemClickListener)

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(mData[position], position)
    }

    /**
     * As a data class, two entries with the same title, layoutId and titleViewId compare equal.
     */
    data class Entity(val title: String,
                 val layoutId: Int,
                 val titleViewId: Int)

    class ViewHolder(view: View,
                     titleViewId: Int,
                     onItemClickListener: ((BasicListAdapter.Entity, Int) -> Unit)? = null)
        : RecyclerView.ViewHolder(view) {

        /**
         * This stays null until bind runs, so a click before the first bind does nothing.
         */
        private var mEntity: BasicListAdapter.Entity? = null
        /**
         * This holds the position from the last bind, and moves or removes that do not rebind
         * leave it unchanged.
         */
        private var mPosition: Int = 0
        /**
         * Throws at creation if the inflated layout has no view with titleViewId.
         */
        private val mTextView: TextView =  view.findViewById(titleViewId)

        init {
            view.setOnClickListener { mEntity?.let { onItemClickListener?.invoke(it, mPosition) } }
        }

        fun bind(entity: BasicListAdapter.Entity, position: Int) {
            mEntity = entity
            mTextView.text = entity.title
            mPosition = position
        }
    }
}
