/*
 * Request body pairing an optional policy id with the participant's vehicle disagreement flags.
 */
package com.ru.autoins.api

data class ParticipantPolicyPayload(
    val policyId: String?,
    val vehicleWithMarkDisagreement: VehicleDisagreementPayload
)
