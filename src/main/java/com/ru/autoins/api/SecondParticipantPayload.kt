/*
 * Request body for the second participant: their policy, vehicle type, photo reference and damaged
 * parts, each part a string map.
 */
package com.ru.autoins.api

import java.util.HashMap

data class SecondParticipantPayload(
    val policy: ParticipantPolicyPayload,
    val vehicleType: String?,
    val photoVINOrLPId: String?,
    val damagedPartList: List<HashMap<String, String>>
)
