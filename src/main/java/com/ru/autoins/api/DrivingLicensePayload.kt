/*
 * Driving licence fields tied to a user id, all of them nullable.
 */
package com.ru.autoins.api

data class DrivingLicensePayload(
    val userId: String?,
    val series: String?,
    val number: String?,
    val issueDate: String?,
    val expiryDate: String?
)
