package com.ru.autoins.accidents

import com.ru.autoins.repository.AccidentRepository

/**
 * Applies the new vehicle type at once when nothing is set yet, the type is unchanged, or no
 * damage photos exist; otherwise asks the user first.
 */
internal suspend fun PolicesFragment.updateSecondParticipantVehicleType(type: String) {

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
            // Only the confirm action stores the new type, after removing the old type's damage
            // photos; the cancel action puts the old type back on the spinner.
            confirmSecondVehicleTypeChange(type)
            refreshNextStepButton()
        },
        { refreshSecondVehicleTypeSelection() }
    )
}
