/*
 * Holds the two optional witness photo ids sent to the API; the factory returns null rather than a
 * payload when both ids are missing.
 */
package com.ru.autoins.api

data class WitnessInfoPayload(
    val photoWitnessVehicleGeneralId: String?,
    val photoWitnessVehicleLPId: String?
) {
    companion object {
        fun create(generalId: String?, vehicleLPId: String?): WitnessInfoPayload? {
            if (generalId == null && vehicleLPId == null) {
                return null
            }

            return WitnessInfoPayload(
                photoWitnessVehicleGeneralId = generalId,
                photoWitnessVehicleLPId = vehicleLPId
            )
        }
    }
}
