package com.ru.autoins.accidents

import com.ru.autoins.repository.AccidentRepository
import kotlinx.coroutines.runBlocking

/**
 * Applies the new vehicle type at once when nothing is set yet, the type is unchanged, or no
 * damage photos exist; otherwise asks the user first.
 */
private suspend fun PolicesFragment.updateSecondParticipantVehicleType(type: String) {
    fun setType(s: String) = runBlocking { AccidentRepository.setSecondParticipantVehicleType(s) }

    val oldType = AccidentRepository.secondParticipantVehicleType
    if (oldType == null || oldType == type
        || AccidentRepository.getSecondParticipantDamagePhotosCount() <= 0
    ) {
        AccidentRepository.setSecondParticipantVehicleType(type)
        refreshNextStepButton()
        return
    }
    // Photos already taken belong to the old vehicle type, so the user has to confirm the change
    askAboutPhotoRemovalWhenTypeChanged(
        {
            // Only the confirm action stores the new type; the cancel action just refreshes the
            // button.
            setType(type)
            refreshNextStepButton()
        },
        { refreshNextStepButton() }
    )
}
