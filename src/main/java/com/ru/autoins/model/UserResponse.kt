/*
 * Carries the response status, errors, an optional user id, and a driving license that Gson reads
 * from the drivingLicenseESIA JSON key.
 */
package com.ru.autoins.model

import com.google.gson.annotations.SerializedName

data class UserResponse(
    val statusCode: Int,
    val statusMessage: String,
    val errors: List<ApiError>,
    val userId: String?,
    @SerializedName(value = "drivingLicenseESIA")
    val drivingLicense: DrivingLicense?
)
