package com.ru.autoins.accidents

/**
 * Функция для обновления selection при отмене изменения типа ТС второго участника
 */
internal fun PolicesFragment.refreshSecondVehicleTypeSelection() {
    // Restores the selection to the stored type after the user declines the change.
    refreshSecondParticipantVehicleTypeSelection()
}
