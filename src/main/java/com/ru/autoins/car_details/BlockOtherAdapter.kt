/*
 * Binds each photo Entity to a block_other_item row, showing the photo or an add icon, an editable
 * comment and a delete button. Click, delete and comment behaviour come from three listener
 * factories the caller sets. Each factory gets the section id and row position and returns the
 * handler for that row. Typed comments are written back into the bound Entity before the caller's
 * callback runs, so mData holds the latest text.
 */
package com.ru.autoins.car_details

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R
import com.ru.autoins.adapters.AbstractListAdapter
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.utility.setRoundedImage

/**
 * The "other" photos of an accident, each with the user's comment; like CarDetailsAdapter, an
 * entity without an image path is the trailing "add photo" slot.
 */
class BlockOtherAdapter(private val inflater: LayoutInflater,
                        private val sectionId: Int,
                        val showsDeleteButton: Boolean
) : AbstractListAdapter<BlockOtherAdapter.Entity, BlockOtherAdapter.ViewHolder>() {

    /**
     * position carries PhotoInfo.indexInSection through from(); bind passes the adapter position,
     * not this field, to the listeners.
     */
    data class Entity(var imagePath: String? = null,
                      var comment: String? = null,
                      var position: Int = 0,
                      var isCommentEditable: Boolean = true) {
        companion object {
            fun empty(): Entity = Entity()

            fun from(photoInfo: PhotoInfo, isCommentEditable: Boolean): Entity =
                Entity(photoInfo.filePath, photoInfo.comment, photoInfo.indexInSection, isCommentEditable)
        }

        fun isEmpty(): Boolean = imagePath == null
    }

    /**
     * Factories are invoked on every bind; a null factory leaves the view with a null click
     * listener.
     */
    var onClickListener: ((sectionId: Int, position: Int, title: String?) -> ((View) -> Unit))? = null

    /**
     * The returned handler receives this adapter as its third argument.
     */
    var onDeleteClickListener: ((sectionId: Int, position: Int, adapter: Any) -> ((View) -> Unit))? = null

    var onCommentChangedListener: ((sectionId: Int, position: Int) -> ((Editable) -> Unit))? = null

    /**
     * When canAdd is true, an empty Entity is appended as the trailing "add photo" slot.
     */
    fun setData(entities: List<Entity>, canAdd: Boolean = true) {
        // The placeholder goes after the given entities, so with canAdd a list of n photos has n +
        // 1 rows.
        super.setData(entities)
        if (canAdd) {
            addEntity(Entity.empty())
        }
    }

    /** The trailing placeholder counts as nothing. */
    val isEmpty: Boolean
        get() = mData.size <= 1

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val context: Context = view.context
        private val imageButton: ImageButton = view.findViewById(R.id.add_button)
        private val commentText: EditText = view.findViewById(R.id.comment)
        private val deleteButton: ImageButton = view.findViewById(R.id.delete_button)
        /**
         * Kept so the previous watcher can be removed on rebind; without that, a recycled EditText
         * would report setText and typing to an old entity and position.
         */
        private var commentWatcher: TextWatcher? = null

        fun bind(entity: Entity, position: Int) {
            if (entity.imagePath == null) {
                imageButton.setImageResource(R.drawable.ic_add_light_gray)
            } else {
                imageButton.setRoundedImage(context, Uri.parse(entity.imagePath), 4f)
            }

            // A comment belongs to a taken photo, so the placeholder has none.
            commentText.removeTextChangedListener(commentWatcher)
            // Runs with no watcher attached, so loading the stored comment does not fire
            // onCommentChangedListener.
            commentText.setText(entity.comment ?: "")
            commentText.visibility = if (entity.isEmpty()) View.GONE else View.VISIBLE
            commentText.isEnabled = entity.isCommentEditable
            commentWatcher = onCommentChangedListener?.invoke(sectionId, position)?.let { listener ->
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // Stored into the entity before the listener runs, so the text survives
                        // rebinding even if the callback ignores it.
                        entity.comment = s.toString()
                        listener(s)
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                }
            }
            commentText.addTextChangedListener(commentWatcher)

            // Shown only for a real photo, and only when the adapter was built with
            // showsDeleteButton.
            deleteButton.visibility = if (!entity.isEmpty() && showsDeleteButton) View.VISIBLE else View.GONE

            // title is always null here.
            imageButton.setOnClickListener(onClickListener?.invoke(sectionId, position, null)?.let {
                View.OnClickListener { view -> it.invoke(view) }
            })
            deleteButton.setOnClickListener(onDeleteClickListener?.invoke(sectionId, position, this@BlockOtherAdapter)?.let {
                View.OnClickListener { view -> it.invoke(view) }
            })
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder =
        ViewHolder(inflater.inflate(R.layout.block_other_item, viewGroup, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(mData[position], position)
    }
}
