/*
 * Carries a status, errors and an optional list of policies.
 */
package com.ru.autoins.model

data class PolicyResponse(
    val statusCode: Int,
    val statusMessage: String,
    val errors: List<ApiError>,
    val policyInfoExtended: List<Policy>?
)
