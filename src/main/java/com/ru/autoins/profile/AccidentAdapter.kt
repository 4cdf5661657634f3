/*
 * Shows accidents as a sectioned RecyclerView list and edits it. updateList groups Accident
 * objects into not-sent, sent and draft sections, each led by a header row. Each row reports its
 * own view type, which ViewHolderFactory maps to a layout and holder, and then binds itself to
 * that holder. Deletions remove rows and pass the accidents to AccidentRepository, and batch
 * deletion rebuilds the sections from the rows that remain.
 */
package com.ru.autoins.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R
import com.ru.autoins.adapters.HeaderRowType
import com.ru.autoins.adapters.HeaderViewHolder
import com.ru.autoins.adapters.RowType
import com.ru.autoins.model.Accident
import com.ru.autoins.repository.AccidentRepository

class AccidentAdapter(
    val context: Context, private var accidents: MutableList<RowType>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Turns a view type from getItemViewType into a holder. Any type other than the item and
     * header constants throws, so every row must report one of the two.
     */
    class ViewHolderFactory {
        companion object {
            fun create(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                return when (viewType) {
                    RowType.ITEM_ROW_TYPE -> {
                        val view = inflater.inflate(R.layout.accident_list_item, parent, false)
                        ItemHolder(view)
                    }
                    RowType.HEADER_ROW_TYPE -> {
                        val view = inflater.inflate(R.layout.holder_polices_item_header, parent, false)
                        HeaderViewHolder(view)
                    }
                    else -> throw Exception("Wrong ItemRowType provided: $viewType")
                }
            }
        }

        /**
         * Child views are looked up once, when the holder is built, so binding does not search the
         * layout again.
         */
        class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val viewColor = itemView.findViewById<View>(R.id.viewColor)
            val imageView = itemView.findViewById<ImageView>(R.id.imageView)
            val title = itemView.findViewById<TextView>(R.id.title)
            val dateAndTime = itemView.findViewById<TextView>(R.id.dateAndTime)
            val address = itemView.findViewById<TextView>(R.id.address)

            val container = itemView.findViewById<ConstraintLayout>(R.id.container)
            val checkBox = itemView.findViewById<CheckBox>(R.id.checkBox)
            val card = itemView.findViewById<CardView>(R.id.card)
        }
    }

    /**
     * Создаём viewHolder. в зависимости от типа элемента, вызываем
     * нужный конструктор ItemHolder/HeaderViewHolder
     * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderFactory.create(parent, viewType)
    }

    override fun getItemCount(): Int = accidents.size

    /**
     * Получаем определённый элемент объекта и пользуемся onBindViewHolder() нашего абстрактного класса
     * */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        accidents[position].onBindViewHolder(holder)
    }

    /**
     * При каждом создании нашего viewholder вызываем этот метод, чтоб отрисовать нужный Header/Item
     * */
    override fun getItemViewType(position: Int): Int {
        return accidents[position].getItemViewType()
    }

    /**
     * Replaces all rows. A section is kept only when it has more than its header. With 0 not-sent,
     * 2 sent and 1 draft accident, the section lists have 1, 3 and 2 rows, so the result is 3 + 2
     * = 5 rows. A null isDraft counts as not a draft, and a non-draft whose isSent is null lands
     * in no section.
     */
    fun updateList(_accidents: List<Accident>) {

        // Раздел, в котором есть только заголовок, не показываем
        val sentList = (listOf(HeaderRowType("Отправлено")) +
                _accidents
                    .filter { it.isSent == true && !(it.isDraft ?: false) }
                    .map{ AccidentRowType(context, it) })
                    .let { if (it.size > 1) it else listOf() }

        val notSentList = (listOf(HeaderRowType("Не отправлено")) +
                _accidents
                    .filter { it.isSent == false && !(it.isDraft ?: false) }
                    .map{ AccidentRowType(context, it) })
                    .let { if (it.size > 1) it else listOf() }

        val draftList = (listOf(HeaderRowType("Черновики")) +
                _accidents
                    .filter { it.isDraft ?: false }
                    .map{ AccidentRowType(context, it) })
                    .let { if (it.size > 1) it else listOf() }

        // Sections always come in the order not sent, sent, drafts, and accidents keep their input
        // order within a section.
        accidents = (notSentList + sentList + draftList).toMutableList()
        notifyDataSetChanged()
    }

    /**
     * The position must hold an accident row, because a header there fails the cast. The row
     * leaves the list before the repository call, and only that one position is redrawn.
     */
    fun removeAt(position: Int) {
        val accident = (accidents[position] as AccidentRowType).accident
        accidents.removeAt(position)
        AccidentRepository.deleteAccident(accident!!)
        notifyItemRemoved(position)
    }

    fun getCheckedCount(): Int {
        return accidents.filterIsInstance<AccidentRowType>().filter { it.isChecked }.size
    }

    /**
     * Sets state on every accident row and leaves headers untouched, then redraws the whole list.
     */
    fun updateItemState(_state: Boolean) {
        accidents.filterIsInstance<AccidentRowType>().forEach {
            it.state = _state
        }
        notifyDataSetChanged()
    }

    /**
     * Checked rows are dropped first, and then updateList regroups the remaining accidents so that
     * empty sections lose their headers. The block passed after the repository call redraws the
     * list on the UI thread, but only when context is an AppCompatActivity.
     */
    fun deleteSelectedAccidents() {
        val deletedAccidents:List<AccidentRowType> = accidents
            .filterIsInstance<AccidentRowType>()
            .filter { it.isChecked == true }

        accidents.removeAll(deletedAccidents)
        updateList(
            accidents.filterIsInstance<AccidentRowType>().map { it.accident!! }
        )

        AccidentRepository.deleteAccidents(deletedAccidents.map { it.accident!! }.toMutableList()).run.invoke {
            (context as? AppCompatActivity)?.runOnUiThread { notifyDataSetChanged() }
        }
    }
}
