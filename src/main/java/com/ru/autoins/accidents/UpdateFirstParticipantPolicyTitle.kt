/*
 * Composes the first participant's policy title and stores it in AccidentRepository.
 */
package com.ru.autoins.accidents

import com.ru.autoins.model.Policy
import com.ru.autoins.repository.AccidentRepository

internal suspend fun PolicesFragment.updateFirstParticipantPolicyTitle(activePolicy: Policy) {
    // Null or empty names drop out, so "Name - SERIAL NUMBER" becomes just "SERIAL NUMBER".
    val safeTitle = listOfNotNull(
        activePolicy.policyName?.takeIf { it.isNotEmpty() },
        "${activePolicy.policySerialKey} ${activePolicy.policyNumberKey}"
    ).joinToString(" - ")
    
    AccidentRepository.setFirstParticipantPolicyTitle(safeTitle)
}
