/*
 * Suspending pass-through that deletes a section's damage photos via AccidentRepository.
 */
package com.ru.autoins.accidents

import com.ru.autoins.repository.AccidentRepository

internal suspend fun deleteDamagedPhotoAsync(section: Int) {
    AccidentRepository.deletePhotoAsync(section)
}
