package com.ru.autoins.accidents

import com.ru.autoins.car_details.CarDetailsAdapter
import com.ru.autoins.repository.AccidentRepository

/**
 * Offers the first participant's damage list one empty slot while the list may still grow.
 */
class AddFirstParticipantPlaceholder (private val fragment: PhotoFragment) {
    /**
     * A null hasPlaceholder counts as having one. The slot is added only when it is known to be
     * false.
     */
    suspend operator fun invoke() {
        // Adds an empty placeholder entry only when none is shown and another photo may still be added
        if (fragment.firstParticipantDetailsAdapter.hasPlaceholder != false) return
        // Stops offering new empty slots once the repository reports the first participant's
        // damage photo limit.
        if (AccidentRepository.canAddFirstParticipantDamagePhoto()) {
            fragment.firstParticipantDetailsAdapter.addEntity(CarDetailsAdapter.Entity.empty())
        }
    }
}
