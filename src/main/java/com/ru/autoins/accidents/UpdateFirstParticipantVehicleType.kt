/*
 * Changes the first participant's vehicle type, confirming removal of existing damage photos when
 * the type actually changes.
 */
package com.ru.autoins.accidents

import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.repository.AccidentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun PolicesFragment.updateFirstParticipantVehicleType(vehicleType: String) {
    // Called from the dialog callback, which is not a suspend context
    fun setType(type: String) {
        GlobalScope.launch(Dispatchers.Main.immediate) { AccidentRepository.setFirstParticipantVehicleType(type) }
    }

    val current = AccidentRepository.firstParticipantVehicleType
    // Asks only when an earlier type exists, differs and photos exist; a first choice or the same
    // type saves directly.
    if (current != null && current != vehicleType && 
        AccidentRepository.getFirstParticipantDamagePhotosCount() > 0) {
        // Confirming deletes the photos before saving; cancelling only restores the selected type.
        askAboutPhotoRemovalWhenTypeChanged(
            {
                deleteParticipantDamagedPhotos(AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal)
                setType(vehicleType)
                refreshNextStepButton()
            },
            { refreshFirstParticipantVehicleTypeSelection() }
        )
        return
    }
    
    // Direct path awaits the save before refreshing the button.
    AccidentRepository.setFirstParticipantVehicleType(vehicleType)
    refreshNextStepButton()
}
