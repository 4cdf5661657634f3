/*
 * Handles a photo button click for one section and order slot. It loads the accident's stored
 * photos, picks the matching PhotoInfo or makes a new one, and opens CameraActivity. The intent
 * carries that PhotoInfo, the converted coordinates and a hide_retake flag.
 */
package com.ru.autoins.profile

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.ru.autoins.camera.CameraActivity
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.model.utility.PhotoInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotoButtonClickAction(
    private val fragment: AccidentDetailsFragment,
    private val section: Int,
    private val order: Int
) : (View) -> Unit {
    override fun invoke(view: View) = run {
        // Running in the view lifecycle scope ties the work to the fragment's view. Using
        // Dispatchers.Main keeps startActivity on the UI thread.
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // If there is no accident, id 0 is queried.
            val photos = AccidentRepository.getPhotosAsync(fragment.accident?.id ?: 0)
            // Reuse the stored photo for this slot, or start a fresh one
            val photoInfo = photos.filter { it.section == section }
                .map { PhotoInfo.from(it) }
                .firstOrNull {
                    it.indexInSection == order
                } ?: PhotoInfo(section = section, indexInSection = order)
            val intent = Intent(fragment.context, CameraActivity::class.java)
            intent.putExtra("PhotoInfo", photoInfo)
            // The lat and lon extras are passed through the repository's conversion, which also
            // receives a null when there is no accident.
            intent.putExtra("lat", AccidentRepository.rsaLatitude(fragment.accident?.lat))
            intent.putExtra("lon", AccidentRepository.rsaLongitude(fragment.accident?.lon))
            intent.putExtra("hide_retake", true)
            fragment.startActivity(intent)
        }
        // An explicit Unit makes run return Unit, not the launched Job, which matches the (View)
        // -> Unit signature.
        Unit
    }
}
