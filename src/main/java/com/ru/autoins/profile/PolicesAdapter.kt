/*
 * Feeds a RecyclerView from a list of RowType items; each item supplies its own view type and
 * binds its own holder, while ViewHolderFactory turns a view type into an inflated holder.
 * updateList rebuilds the whole list from policies. removeAt and deleteSelectedPolices drop rows
 * and also delete the matching policies through PolicyRepository. updateItemState pushes one flag
 * to every policy and button row, and the policy rows' checked flags drive the count and the bulk
 * delete.
 */
package com.ru.autoins.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R
import com.ru.autoins.adapters.ButtonRowType
import com.ru.autoins.adapters.HeaderRowType
import com.ru.autoins.adapters.HeaderViewHolder
import com.ru.autoins.adapters.RowType
import com.ru.autoins.model.Policy
import com.ru.autoins.repository.PolicyRepository

/**
 * refresh is handed to every PolicyRowType that updateList creates.
 */
class PolicesAdapter(val context: Context, private var polices: MutableList<RowType>, val refresh: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ViewHolderFactory.create(parent, viewType)

  override fun getItemCount() = polices.size

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = polices[position].onBindViewHolder(holder)

  override fun getItemViewType(position: Int) = polices[position].getItemViewType()

  /**
   * Example: two active policies and one inactive, non-terminated policy give two policy rows, the
   * add button, then the inactive header and its row, five items in all; the terminated group
   * holds only its header, so it is dropped.
   */
  fun updateList(_polices: List<Policy>) {
    // Order is active policies, then one add button, then terminated, then inactive. A header is
    // prepended and the group dropped when it holds only that header, so empty groups never show a
    // lone header. Terminated policies stand in their own group only.
    polices = (_polices.filter { it.isActive() }
      .map { PolicyRowType(context, it, true, false, false, refresh) } + listOf(ButtonRowType(context)))
      .plus(_polices.filter { it.policyState == "TERMINATED" }
        .map { PolicyRowType(context, it, false, false, false, refresh) }
        .run { listOf(HeaderRowType("Досрочно прекращённые полисы")) + this }
        .run { if (this.size <= 1) emptyList() else this })
      .plus(_polices.filter { !it.isActive() && !it.isTerminated() }
        .map { PolicyRowType(context, it, false, false, false, refresh) }
        .run { listOf(HeaderRowType("Не действующие полисы")) + this }
        .run { if (this.size <= 1) emptyList() else this })
      .toMutableList()
    // The list is replaced wholesale, so a full rebind is used instead of per-item notifications.
    notifyDataSetChanged()
  }

  fun removeAt(position: Int) {
    // The position must hold a PolicyRowType; a header or button row there makes this cast throw.
    val policy = (polices[position] as PolicyRowType).policy
    polices.removeAt(position)
    PolicyRepository.deletePolicy(policy!!)
    notifyItemRemoved(position)
  }

  /**
   * Header rows carry no state and are left alone; every policy and button row gets the same
   * value, then all rows rebind.
   */
  fun updateItemState(_state: Boolean) {
    polices.filterIsInstance<PolicyRowType>().forEach {
      it.state = _state
    }
    polices.filterIsInstance<ButtonRowType>().forEach {
      it.state = _state
    }
    notifyDataSetChanged()
  }

  /**
   * Only policy rows can be checked, so headers and the add button never count.
   */
  fun getCheckedCount() = polices.filterIsInstance<PolicyRowType>().filter { it.isChecked }.size

  fun deleteSelectedPolices() {
    // The filter builds a separate list, so removeAll can change polices while that list stays
    // intact for the repository deletes that follow.
    polices.filterIsInstance<PolicyRowType>().filter { it.isChecked }.apply {
      polices.removeAll(this)
      this.forEach { policyRowType -> PolicyRepository.deletePolicy(policyRowType.policy!!) }
    }
    notifyDataSetChanged()
  }

  class ViewHolderFactory {
    companion object {
      /**
       * An unknown view type falls back to the add-button layout rather than throwing.
       */
      fun create(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
          RowType.BUTTON_ROW_TYPE -> AddButtonHolder(
            inflater.inflate(
              R.layout.holder_empty_polices,
              parent,
              false
            )
          )
          RowType.ITEM_ROW_TYPE -> ItemHolder(
            inflater.inflate(
              R.layout.polices_item,
              parent,
              false
            )
          )
          RowType.HEADER_ROW_TYPE -> HeaderViewHolder(
            inflater.inflate(
              R.layout.holder_polices_item_header,
              parent,
              false
            )
          )
          else -> AddButtonHolder(
            inflater.inflate(
              R.layout.holder_empty_polices,
              parent,
              false
            )
          )
        }
      }
    }

    class AddButtonHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val addButton: Button = itemView.findViewById(R.id.addPoliceButton)
    }

    /**
     * Every child view is looked up once when the holder is built, so later binds reuse these
     * references.
     */
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val viewColor: View = itemView.findViewById(R.id.viewColor)
      val carName: EditText = itemView.findViewById(R.id.carName)
      val carDescription: TextView = itemView.findViewById(R.id.carDescription)
      val carInsurerName: TextView = itemView.findViewById(R.id.carInsurerName)
      val carData: TextView = itemView.findViewById(R.id.carData)
      val refreshButton: ImageButton = itemView.findViewById(R.id.refreshButton)
      val lastUpdate: TextView = itemView.findViewById(R.id.lastUpdate)
      val container: ConstraintLayout = itemView.findViewById(R.id.container)
      val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
      val card: CardView = itemView.findViewById(R.id.card)
    }
  }
}
