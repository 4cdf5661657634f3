package com.ru.autoins.car_details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R
import com.ru.autoins.adapters.BasicListAdapter
import com.ru.autoins.adapters.BasicListAdapter.Entity
import com.ru.autoins.utility.Device

internal class CarListFragment : Fragment() {
    internal lateinit var carDetails: List<String>
    internal var listener: ((isSchemeFragment: Boolean, indexes: List<Int>) -> Unit)? = null
    private lateinit var adapter: BasicListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_car_details_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = BasicListAdapter(layoutInflater)
        val recyclerView = this.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter

        if (Device.isTablet()) {
            // Numbering is baked into each title here, because the click handler below recovers
            // the original index by parsing the number before the first "-".
            carDetails = carDetails.mapIndexed { index, s -> "${index+1} - $s" }

            val left = carDetails.subList(0, carDetails.size / 2)
            // Skips the middle element of an odd count; for 7 details, left is 0..2, right is 4..6,
            // and index 3 is appended last. An even count has no middle: for 8, left is 0..3 and
            // right 4..7.
            val right = carDetails.subList((carDetails.size + 1) / 2, carDetails.size)

            // interleave both halves for a two-column grid, the middle item goes last
            val details = left.zip(right)
                .flatMap { (left, right) -> listOf(left, right) }
                .plus(carDetails.subList(carDetails.size / 2, (carDetails.size + 1) / 2))
                .mapIndexed { _, s -> Entity(s, R.layout.car_details_list_item, R.id.textLabel) }

            // Position in the adapter does not match the detail index after interleaving, so the
            // index is parsed from the title: "5 - Door" gives 4.
            adapter.onItemClickListener = { item, _ ->
                val index = item.title.split("-").map { it.trim() }.first().toInt() - 1
                listener?.invoke(false, listOf(index))
            }

            adapter.setData(details)

        } else {

            // Without the interleaving, the adapter position equals the index in carDetails.
            adapter.onItemClickListener = { _, index -> listener?.invoke(false, listOf(index)) }
            // Uses an em dash, unlike the tablet branch, whose parser splits on "-".
            val details = carDetails.mapIndexed { index, s -> Entity("${index+1} — $s", R.layout.car_details_list_item, R.id.textLabel) }
            adapter.setData(details)
        }
    }

    companion object {
        /**
         * The state is passed through fields instead of arguments, so it is lost if the fragment
         * is recreated; CarDetailsActivity then hands it again.
         */
        fun newInstance(
            carDetails: List<String>,
            listener: ((isSchemeFragment: Boolean, indexes: List<Int>) -> Unit)? = null
        ) = CarListFragment().apply {
            arguments = Bundle()
            this.carDetails = carDetails
            this.listener = listener
        }
    }
}
