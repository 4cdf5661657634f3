/*
 * Opens a photo activity for one slot, given by section and order, when its button is tapped: it
 * checks the photo limit, loads any stored photo, wraps it in a PhotoInfo and starts the activity
 * the fragment picks.
 */
package com.ru.autoins.accidents

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.model.Photo
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.repository.AccidentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotoButtonClickAction (
    private val section: Int,
    private val order: Int,
    private val title: String?,
    private val fragment: PhotoFragment
) : (View) -> Unit{
    override fun invoke(view: View) {
        // Bound to the fragment's view: a lookup still running when the user leaves ends with it.
        fragment.viewLifecycleOwner.lifecycleScope.launch (Dispatchers.Main){
            // General perspective slots skip the limit check; any other section stops silently
            // once canAddPhoto is false.
            if (section != AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal) {
                if (!AccidentRepository.canAddPhoto()) return@launch
            }

            val photo: Photo? = AccidentRepository.getPhotoAsync(section, order)
            // An empty slot gets a fresh PhotoInfo; a filled one is copied from the stored photo.
            val photoInfo = if (photo == null)
                PhotoInfo(section = section, indexInSection = order)
            else PhotoInfo.from(photo)

            photoInfo.buttonId = view.id
            if (title != null && title.isNotEmpty()) photoInfo.photoDetailTitle = title
            // The activity class depends on the section and on whether the slot already has a
            // file.
            val intent = Intent(
                fragment.context,
                fragment.activityClassToStartForSection(section, photoInfo.filePath != null)
            )
            intent.putExtra("PhotoInfo", photoInfo)
            // The result comes back to the fragment under REQUEST_TAKE_PHOTO.
            fragment.startActivityForResult(intent, PhotoFragment.REQUEST_TAKE_PHOTO)
        }
    }
}
