/*
 * Groups a user id, nested licence and policy payloads, two optional strings and a damaged-part
 * list.
 */
package com.ru.autoins.api

import java.util.HashMap

/**
 * Each damagedPartList entry is a string-to-string map.
 */
data class FirstParticipantPayload(
    val userId: String,
    val drivingLicenseManually: DrivingLicensePayload,
    val policy: ParticipantPolicyPayload,
    val vehicleType: String?,
    val photoVINOrLPId: String?,
    val damagedPartList: List<HashMap<String, String>>
)
