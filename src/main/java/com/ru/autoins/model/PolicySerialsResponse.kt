/*
 * Carries the response status, errors and optional policy serial keys.
 */
package com.ru.autoins.model

data class PolicySerialsResponse(
    val statusCode: Int,
    val statusMessage: String,
    val errors: List<ApiError>,
    val policySerialKeyList: List<String>?
)
