/*
 * Stores a returned photo in the repository and saves it, then marks the fragment stale before
 * refreshIfNeededAsync so the refresh runs.
 */
package com.ru.autoins.accidents

import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.repository.AccidentRepository

class PhotoFragmentActivityResultAction(
    private val photoInfo: PhotoInfo,
    private val fragment: PhotoFragment
) {
    suspend operator fun invoke() {
        AccidentRepository.addPhotoAsync(photoInfo)
        AccidentRepository.saveAsync()
        fragment.needsRefresh = true
        fragment.refreshIfNeededAsync()
    }
}
