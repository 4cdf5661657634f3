/*
 * Accident report sent as the JSON body of Api.registerAccident; userId and witnessInfo may be
 * null.
 */
package com.ru.autoins.api

import java.util.HashMap

data class AccidentPayload(
    val userId: String?,
    val guid: String,
    val dtpInfo: DtpInfoPayload,
    val participant1: FirstParticipantPayload,
    val participant2: SecondParticipantPayload,
    val witnessInfo: WitnessInfoPayload?,
    val otherPhotos: List<HashMap<String, String>>
)
