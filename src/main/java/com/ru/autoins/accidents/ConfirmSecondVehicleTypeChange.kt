package com.ru.autoins.accidents

import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.repository.AccidentRepository
import kotlinx.coroutines.launch

/**
 * Удаляет фото повреждений второго участника и сохраняет новый тип ТС
 */
internal fun PolicesFragment.confirmSecondVehicleTypeChange(vehicleType: String) {
    // Photos are removed before saving the type, keeping damage photos consistent with the stored
    // vehicle type.
    deleteParticipantDamagedPhotos(AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal)
    invokeSuspendSetType(vehicleType)
}

/**
 * Функция для вызова suspend функции setSecondParticipantVehicleType
 */
private fun invokeSuspendSetType(vehicleType: String) {
    // Вызываем suspend функцию в корутине, не блокируя поток UI
    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main.immediate) {
        // Kept off the screen's scope, so the user's choice is saved even if the screen goes; the
        // type is set at once, only the row's write is waited for.
        AccidentRepository.setSecondParticipantVehicleType(vehicleType)
    }
}
