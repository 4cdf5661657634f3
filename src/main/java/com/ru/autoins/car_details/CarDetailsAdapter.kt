/*
 * Shows a section's detail photos as a RecyclerView list of Entity rows, each with a title, an
 * optional image path, an optional detail icon and a disclaimer. When adding is allowed, the list
 * ends with an empty placeholder row. setData loads the rows, Entity.from turns a PhotoInfo into a
 * row, and onBindViewHolder hands each row and its position to ViewHolder.bind. The two listener
 * factories set on the adapter go to each holder when it is created and are called with the
 * section id and position on every bind to build the click handlers.
 */
package com.ru.autoins.car_details

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.R
import com.ru.autoins.adapters.AbstractListAdapter
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.utility.setRoundedImage

class CarDetailsAdapter(private val inflater: LayoutInflater,
                        private val sectionId: Int,
                        val showsDeleteButton: Boolean
) : AbstractListAdapter<CarDetailsAdapter.Entity, CarDetailsAdapter.ViewHolder>() {
    /**
     * A null imagePath marks the row as a placeholder, and the layout and view ids decide which
     * layout is inflated and which views the holder finds in it.
     */
    data class Entity(val layoutId: Int,
                      val titleLayoutId: Int,
                      val imageButtonLayoutId: Int,
                      val detailImageLayoutId: Int,
                      val deleteButtonLayoutId: Int,
                      var title: String? = null,
                      var imagePath: String? = null,
                      var detailImageId: Int? = null,
                      var position: Int = 0,
                      var photoDisclaimer: String?) {
        companion object {
            /**
             * Builds a placeholder with every optional field left null, position 0 and an empty
             * disclaimer, using the add_detail_photo layout and its ids.
             */
            fun empty(): Entity {
                return Entity(R.layout.add_detail_photo,
                    R.id.text_car_detail,
                    R.id.add_button,
                    R.id.image_car_detail,
                    R.id.delete_button,
                    photoDisclaimer = "")
            }

            /**
             * Copies the selected title, file path, detail index, index in section and detail
             * title from the PhotoInfo onto a fresh placeholder, so the layout ids are always
             * those of empty().
             */
            fun from(photoInfo: PhotoInfo): Entity {
                val entity = empty()
                entity.title = photoInfo.selectedDetailTitle
                entity.imagePath = photoInfo.filePath
                entity.detailImageId = photoInfo.selectedDetailIndex
                entity.position = photoInfo.indexInSection
                entity.photoDisclaimer = photoInfo.photoDetailTitle
                return entity
            }
        }

        fun isEmpty(): Boolean {
            return imagePath == null
        }
    }

    /**
     * Receives the section id, bound position and disclaimer and returns the click handler for the
     * image button; while it is null, the buttons get no handler.
     */
    var onClickListener: ((sectionId: Int, position: Int, photoDisclaimer: String) -> ((View) -> Unit))? = null

    var onDeleteClickListener: ((sectionId: Int, position: Int, adapter: Any) -> ((View) -> Unit))? = null

    /**
     * With canAdd true the placeholder is appended after the given entities, so 3 photos give 4
     * rows.
     */
    fun setData(entities: List<Entity>, canAdd: Boolean = true) {
        super.setData(entities)
        if (canAdd) {
            addEntity(Entity.empty())
        }
    }

    /**
     * The trailing placeholder is counted, so a list holding only the placeholder, or any single
     * row, reads as empty.
     */
    val isEmpty: Boolean
        get() = mData.size <= 1


    /**
     * Null when there are no rows; otherwise true only when the last row has no image path.
     */
    val hasPlaceholder: Boolean?
        get() = mData.lastOrNull()?.isEmpty()

    class ViewHolder(
        val context: Context,
        val adapter: AbstractListAdapter<Entity, ViewHolder>,
        view: View,
        val sectionId: Int,
        titleLayoutId: Int,
        imageButtonLayoutId: Int,
        detailImageLayoutId: Int,
        deleteButtonLayoutId: Int,
        var photoDisclaimer: String,
        var showsDeleteButton: Boolean,
        var onDetailClickListener: ((sectionId: Int, position: Int, photoDisclaimer: String) -> ((View) -> Unit))? = null,
        var onDeleteClickListener: ((sectionId: Int, position: Int, adapter: Any) -> ((View) -> Unit))? = null
    ) : RecyclerView.ViewHolder(view) {
        private var entity: Entity? = null
        private val titleTextView: TextView = view.findViewById(titleLayoutId)
        private val imageButton: ImageButton = view.findViewById(imageButtonLayoutId)
        private val detailImage: ImageView = view.findViewById(detailImageLayoutId)
        private val deleteButton: ImageButton = view.findViewById(deleteButtonLayoutId)

        // Title and detail image stay hidden until a bind finds a value for them.
        init {
            titleTextView.visibility = View.GONE
            detailImage.visibility = View.GONE
        }

        fun bind(entity: Entity, position: Int) {
            this.entity = entity
            // A placeholder shows the add icon, and a photo is loaded from its path parsed as a
            // Uri, with 4f passed as the rounding value.
            if (entity.imagePath == null) {
                imageButton.setImageResource(R.drawable.ic_add_light_gray)
            } else {
                imageButton.setRoundedImage(context, Uri.parse(entity.imagePath), 4f)
            }

            titleTextView.visibility = entity.title?.let {
                View.VISIBLE
            } ?: View.GONE
            titleTextView.text = entity.title

            detailImage.visibility = entity.detailImageId?.let {
                View.VISIBLE
            } ?: View.GONE
            entity.detailImageId?.let { detailImage.setImageResource(it) }

            // The delete button appears only for rows that have an image and only when the adapter
            // was built with showsDeleteButton, so a placeholder never shows it.
            deleteButton.visibility = entity.imagePath?.let {
                if (showsDeleteButton) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } ?: View.GONE

            // The listener factory is invoked on every bind with the bound position, so the click
            // handler always matches the current item; with no factory set, null clears any
            // earlier handler.
            // A recycled holder takes the bound item's disclaimer, as it does the rest above.
            photoDisclaimer = entity.photoDisclaimer ?: ""
            imageButton.setOnClickListener(
                this.onDetailClickListener?.invoke(sectionId, position, photoDisclaimer)?.let {
                    View.OnClickListener { view ->
                        it.invoke(view)
                    }
                }
            )

            // The delete factory gets the adapter itself, typed as Any, along with the section id
            // and position.
            deleteButton.setOnClickListener(
                this.onDeleteClickListener?.invoke(sectionId, position, adapter)?.let {
                    View.OnClickListener { view -> it.invoke(view) }
                }
            )
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val context = inflater.context
        // The layout and view ids come from the entity at this position, and the disclaimer is
        // set into the holder here and again by each bind.
        val view = inflater.inflate(mData[position].layoutId, viewGroup, false)
        return ViewHolder(
            context,
            this,
            view,
            sectionId,
            mData[position].titleLayoutId,
            mData[position].imageButtonLayoutId,
            mData[position].detailImageLayoutId,
            mData[position].deleteButtonLayoutId,
            mData[position].photoDisclaimer ?: "",
            showsDeleteButton,
            onClickListener,
            onDeleteClickListener
        )
    }

    /**
     * The adapter position passed here is the one the listener factories receive in bind.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(mData[position], position)
    }
}
