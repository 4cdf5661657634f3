package com.ru.autoins.accidents

import com.ru.autoins.profile.EditDriverLicenseFragment
import com.ru.autoins.repository.DrivingLicenseRepository
import com.ru.autoins.repository.UserRepository

/**
 * The user may be null; the licence lookup then receives a null user id.
 */
internal suspend fun PolicesFragment.openEditDriverLicense() {
    // Получить текущего пользователя
    val user = UserRepository.getCurrentUserAsync()

    // Получить водительские права пользователя
    val drivingLicense = DrivingLicenseRepository.getDrivingLicenseForUserAsync(user?.userId)

    // Создать фрагмент с передачей данных
    val fragment = EditDriverLicenseFragment.newInstance(drivingLicense)
    // REQUEST_CODE lets this fragment recognise the result returned by the licence editor.
    fragment.setTargetFragment(
        this@openEditDriverLicense,
        PolicesFragment.REQUEST_CODE
    )

    // Shown through the activity's back stack, so back returns here.
    accidentActivity.addFragmentToBackStack(fragment)
}
