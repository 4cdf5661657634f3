/*
 * Holds a flat record of optional values with no logic of its own; every field is a nullable
 * String, so even coordinates and the radius travel as text.
 */
package com.ru.autoins.api

data class DtpInfoPayload(
    val trackId: String?,
    val DTPDateManually: String?,
    val DTPDateButtonClick: String?,
    val DTPDateSendDataFromMP: String?,
    val DTPButtonClickGPSLat: String?,
    val DTPButtonClickGPSLon: String?,
    val DTPButtonClickLBSLat: String?,
    val DTPButtonClickLBSLon: String?,
    val DTPButtonClickLBSRadius: String?,
    val positionAddressManually: String?,
    val photoRelativePosition1Id: String?,
    val photoRelativePosition2Id: String?,
    val photoRelativePosition3Id: String?,
    val DTPComment: String?
)
