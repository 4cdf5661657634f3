/*
 * Nullable flags saying whether the participant disputes the VIN, body number, chassis or licence
 * plate.
 */
package com.ru.autoins.api

data class VehicleDisagreementPayload(
    val isDisagreeWithVIN: Boolean?,
    val isDisagreeWithBodyNumber: Boolean?,
    val isDisagreeWithChassis: Boolean?,
    val isDisagreeWithLicensePlate: Boolean?
)
